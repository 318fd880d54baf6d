/*
 * Keeps the CPU awake during synthesis with a partial wake lock that expires on its own if it is
 * never closed. The constructor creates and acquires the lock, renew extends it at most every 30
 * seconds, and close releases it, which suits try-with-resources. Failures are logged, not thrown,
 * and if no lock could be created, renew and close do nothing.
 */
package org.peldevia.aisound;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;

public final class SynthesisWakeLock implements AutoCloseable {
    public PowerManager.WakeLock wakeLock;
    public long lastAcquiredMillis;
    public final Context context;

    public SynthesisWakeLock(Context context) {
        this.context = context;
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                this.wakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "SunshineTTS:synthesis");
                // Not reference-counted, so the single release in close undoes any number of
                // acquires.
                this.wakeLock.setReferenceCounted(false);
            }
            renew();
        } catch (RuntimeException error) {
            Diagnostics.logWarning(
                    context, "SunshineTTS", "Cannot acquire synthesis wake lock", error);
        }
    }

    /**
     * Each acquire holds for 60 s, and a held lock is re-acquired only once 30 s have passed since
     * the last acquire. For example, after an acquire at 0 s, a renew at 10 s does nothing, while
     * one at 35 s extends the hold to 95 s.
     */
    public final void renew() {
        PowerManager.WakeLock currentWakeLock = wakeLock;
        if (currentWakeLock == null) return;
        long currentTime = SystemClock.elapsedRealtime();

        try {
            if (!currentWakeLock.isHeld() || currentTime - lastAcquiredMillis >= 30_000L) {
                currentWakeLock.acquire(60_000L);
                lastAcquiredMillis = currentTime;
            }
        } catch (RuntimeException error) {
            Diagnostics.logWarning(
                    context, "SunshineTTS", "Cannot renew synthesis wake lock", error);
        }
    }

    @Override
    public final void close() {
        PowerManager.WakeLock currentWakeLock = wakeLock;
        if (currentWakeLock == null) return;

        try {
            // The 60 s timeout may already have released the lock, so it is released only if still
            // held.
            if (currentWakeLock.isHeld()) {
                currentWakeLock.release();
            }
        } catch (RuntimeException error) {
            Diagnostics.logWarning(
                    context, "SunshineTTS", "Cannot release synthesis wake lock", error);
        }
    }
}
