/*
 * Opens one license text in a scrollable, selectable dialog when an entry in the license list
 * dialog is tapped. The tapped position picks the asset file under licenses/.
 */
package org.peldevia.aisound;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ScrollView;
import android.widget.TextView;

public final class LicenseDialogListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;

    public LicenseDialogListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // This order must match the item list shown by SettingsClickHandler mode 3, because which
        // indexes this array directly.
        String[] licenses = {"NOTICE.txt", "COPYING.LIB", "Box64-LICENSE", "XZ-Embedded-COPYING"};
        try {
            // A which outside 0..3 throws here and is reported through the catch, the same as a
            // read failure.
            String name = licenses[which];
            TextView view = new TextView(activity);
            view.setText(Controls.read(activity, "licenses/" + name));
            view.setTextIsSelectable(true);
            int padding = activity.dp(16);
            view.setPadding(padding, padding, padding, padding);
            ScrollView scrollView = new ScrollView(activity);
            scrollView.addView(view);
            new AlertDialog.Builder(activity)
                    .setTitle("开源许可").setView(scrollView)
                    .setPositiveButton("关闭", null)
                    .show();
        } catch (Exception e) {
            // Any failure, including an unreadable asset, shows a status message instead of a
            // dialog.
            activity.showStatus("无法读取许可说明。");
        }
    }
}
