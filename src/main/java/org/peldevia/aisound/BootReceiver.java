/*
 * Logs every boot and unlock broadcast it receives. Only after a user unlock or a package
 * replacement does it ask the TTS service to start in the foreground with a boot-recovery action.
 * Both boot-completed events, locked or not, are logged and then ignored, so recovery waits for
 * the user-unlocked broadcast.
 */
package org.peldevia.aisound;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.UserManager;
import android.util.Log;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // A null intent is logged as a placeholder action, which then matches none of the checks
        // below and returns at the filter.
        String action = intent == null ? "<null>" : intent.getAction();
        Log.i("SunshineBoot", "event=" + action
                + " sdk=" + Build.VERSION.SDK_INT
                + " package=" + context.getPackageName());

        if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)) {
            Log.i("SunshineBoot", "locked boot: wait for user unlock before loading credential-protected Wine runtime");
            return;
        }
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Log.i("SunshineBoot", "boot completed: defer foreground TTS start until USER_UNLOCKED");
            return;
        }
        if (!Intent.ACTION_USER_UNLOCKED.equals(action) && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return;

        UserManager users = (UserManager) context.getSystemService(Context.USER_SERVICE);
        // A missing UserManager is treated as unlocked, while a user who is still locked defers
        // recovery.
        if (users != null && !users.isUserUnlocked()) {
            Log.w("SunshineBoot", "recovery deferred: user is still locked");
            return;
        }
        // Any RuntimeException from startForegroundService is logged instead of propagating out of
        // onReceive.
        try {
            Intent service = new Intent(context, SunshineTtsService.class).setAction("org.peldevia.aisound.action.BOOT_RECOVERY");
            context.startForegroundService(service);
            Log.i("SunshineBoot", "requested foreground TTS recovery");
        } catch (RuntimeException error) {
            Log.e("SunshineBoot", "cannot start foreground TTS recovery", error);
        }
    }
}
