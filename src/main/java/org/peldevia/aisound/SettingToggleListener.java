/*
 * Persists and applies one settings switch, and the mode given at construction picks which one.
 * Modes 0, 1 and 3 write a preference; mode 1 then asks the activity to refresh its controls. Mode
 * 2 writes the diagnostics logging flag to whichever storage is writable, mode 4 enables or
 * disables the launcher component, and any other mode toggles the overview setting. The launcher
 * and overview branches share a protocol with the activity: on failure they raise an updating
 * flag, reset the switch to the real state and lower the flag, so the callback caused by that
 * reset is ignored.
 */
package org.peldevia.aisound;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.UserManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

public final class SettingToggleListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Selects the branch in onCheckedChanged; any value above 4 falls to the overview default.
     */
    public final int mode;
    public final SettingsActivity activity;

    public SettingToggleListener(SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        switch (mode) {
        case 0:
            activity.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("background-performance-sampling", checked)
                .apply();
            // The running monitor is switched as well, not just the stored flag.
            PerformanceMonitor.get(activity).setSamplingEnabled(checked);
            activity.performanceCurrentText.setVisibility(checked ? View.VISIBLE : View.GONE);
            activity.performanceAverageText.setVisibility(checked ? View.VISIBLE : View.GONE);
            // When sampling is turned off, both labels are reset to a fixed text that replaces the
            // last figures.
            if (!checked) {
                activity.performanceCurrentText.setText("性能采样已关闭");
                activity.performanceAverageText.setText("性能采样已关闭");
            }
            break;
        case 1:
            // ForceDefaults is stored as an int, 1 or 0, not as a boolean, in the speech defaults'
            // preferences.
            activity.speechDefaults.preferences.edit()
                .putInt("ForceDefaults", checked ? 1 : 0)
                .apply();
            activity.updateControls();
            break;
        case 2:
            UserManager userManager = (UserManager) activity.getSystemService(Context.USER_SERVICE);
            // Before the user unlocks the device only device-protected storage is writable.
            Context storage = userManager == null || userManager.isUserUnlocked() ? activity
                    : activity.createDeviceProtectedStorageContext();
            storage.getSharedPreferences("diagnostics", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("logging-enabled", checked)
                .apply();
            break;
        case 3:
            activity.getSharedPreferences("speech-channels", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("keep-all-channels-warm", checked)
                .apply();
            break;
        case 4:
            // Ignore changes made while the switch is being reset programmatically.
            if (activity.updatingLauncherSwitch) break;
            PackageManager packageManager = activity.getPackageManager();
            // The launcher entry is the component named by the package name plus .Launcher.
            // DONT_KILL_APP lets its state change without the app process being killed.
            ComponentName launcher = new ComponentName(activity,
                    activity.getPackageName() + ".Launcher");
            try {
                packageManager.setComponentEnabledSetting(launcher,
                        checked ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            } catch (RuntimeException failure) {
                // On failure the switch is set back to the component's actual state, and DEFAULT
                // counts as enabled alongside ENABLED.
                CompoundButton visibilityControl = activity.launcherSwitch;
                if (visibilityControl != null) {
                    // The flag is raised before setChecked so that the callback this triggers hits
                    // the early break at the top of case 4. The finally block lowers the flag even
                    // if reading the state throws.
                    activity.updatingLauncherSwitch = true;
                    try {
                        int current = packageManager.getComponentEnabledSetting(launcher);
                        visibilityControl.setChecked(
                                current == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                                        || current == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
                    } finally {
                        activity.updatingLauncherSwitch = false;
                    }
                }
                Toast.makeText(activity, "无法更改桌面图标，请重试。", Toast.LENGTH_LONG).show();
            }
            break;
        default:
            // This is the same guard as in the launcher branch, here for programmatic resets of
            // the overview switch.
            if (activity.updatingOverviewSwitch) break;
            try {
                // setHideOverview runs before the preference is written, so if it throws the
                // stored value stays unchanged and the catch can read it back.
                activity.setHideOverview(checked);
                activity.preferences.edit()
                    .putBoolean("hide-overview", checked)
                    .apply();
            } catch (RuntimeException e) {
                // The stored value is the last one applied without error, so the switch is reset
                // to it; it falls back to false if nothing has been stored.
                boolean current = activity.preferences.getBoolean("hide-overview", false);
                activity.updatingOverviewSwitch = true;
                try {
                    activity.overviewSwitch.setChecked(current);
                } finally {
                    activity.updatingOverviewSwitch = false;
                }
                Toast.makeText(activity, "无法更改概览显示，请重试。", Toast.LENGTH_LONG).show();
            }
            break;
        }
    }
}
