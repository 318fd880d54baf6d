/*
 * Finishes startup work that had to wait until the user unlocks. On ACTION_USER_UNLOCKED the front
 * service rebuilds its SpeechDefaults, enters the foreground and acquires the performance monitor.
 * A channel service instead moves its "speech-channels" preference listener from its
 * storageContext to the application context and applies a pending switch. Every other action is
 * ignored.
 */
package org.peldevia.aisound;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * ACTION_USER_UNLOCKED for a service that started before the first unlock. Kind 0 is the front
 * service, any other kind a channel service.
 */
public final class UserUnlockReceiver extends BroadcastReceiver {
    public final Object owner;
    public final int kind;

    public UserUnlockReceiver(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_USER_UNLOCKED.equals(intent.getAction())) return;
        if (kind == 0) {
            SunshineTtsService service = (SunshineTtsService) owner;
            // Nothing to switch when the service started unlocked.
            if (service.foregroundAcquired) return;
            service.defaults = new SpeechDefaults(service);
            service.enterForeground();
            PerformanceMonitor.get(service).acquire(service, null);
            // This is set last, so a repeated unlock broadcast stops at the check above instead of
            // entering the foreground twice.
            service.foregroundAcquired = true;
            return;
        }
        SunshineTtsServiceBase channel = (SunshineTtsServiceBase) owner;
        synchronized (channel.lock) {
            Context unlocked = channel.getApplicationContext();
            // The service is already on the application context, either because it started
            // unlocked or because it switched earlier, so there is nothing to move.
            if (channel.storageContext == unlocked) return;
            channel.storageContext.getSharedPreferences("speech-channels", Context.MODE_PRIVATE)
                    .unregisterOnSharedPreferenceChangeListener(channel);
            channel.storageContext = unlocked;
            unlocked.getSharedPreferences("speech-channels", Context.MODE_PRIVATE)
                    .registerOnSharedPreferenceChangeListener(channel);
            // The switch is flagged and applied at once, still under the channel lock, so it
            // cannot interleave with other holders of that lock.
            channel.idleSwitchPending = true;
            channel.applyPendingSwitch();
        }
        Diagnostics.logLifecycle(channel, "SpeechChannel-" + channel.getChannelIndex(), "user-unlocked");
    }
}
