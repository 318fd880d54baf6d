/*
 * Handles the tap that starts a diagnostics export. It disables the button, shows a status
 * message, and hands the work to a background thread that runs UiTask with mode 2.
 */
package org.peldevia.aisound;

import android.view.View;
import android.widget.Button;

public final class DiagnosticsExportClickListener implements View.OnClickListener {
    public final SettingsActivity activity;
    public final Button button;

    public DiagnosticsExportClickListener(SettingsActivity activity, Button button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        // Disabling the button first stops further taps on it from starting more export threads
        // until something enables it again.
        button.setEnabled(false);
        activity.showStatus("正在整理诊断日志…");
        new Thread(new UiTask(activity, button, 2),
                "diagnostics-export").start();
    }
}
