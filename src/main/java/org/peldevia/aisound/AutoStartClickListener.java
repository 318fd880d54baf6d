/*
 * Handles a dialog button press. When built with the auto-start flag, it first tries a
 * package-specific auto-start settings screen. Otherwise, or when that screen cannot be opened, it
 * opens the app's settings through Diagnostics.
 */
package org.peldevia.aisound;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

public final class AutoStartClickListener implements DialogInterface.OnClickListener {
    public final boolean autoStartSettings;
    public final Activity activity;

    public AutoStartClickListener(boolean useAutoStartSettings, Activity activity) {
        autoStartSettings = useAutoStartSettings;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (!autoStartSettings) {
            Diagnostics.openAppSettings(activity);
            return;
        }

        Intent intent = new Intent("miui.intent.action.OP_AUTO_START")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage("com.miui.securitycenter");
        // ActivityNotFoundException covers devices without that package or action, and
        // SecurityException covers a screen that refuses outside callers; both fall through to the
        // app settings below.
        try {
            activity.startActivity(intent);
            return;
        } catch (ActivityNotFoundException | SecurityException error) {
            // fallback
        }

        Diagnostics.openAppSettings(activity);
    }
}
