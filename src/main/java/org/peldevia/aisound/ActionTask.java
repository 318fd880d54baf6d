/*
 * Wraps a deferred action and three untyped arguments in a Runnable, and picks the branch by an
 * integer code. Code 0 hands a process and a queue to a SpeechBackend to read frames. Code 1
 * reports a failed log export, and any other code shares an exported log. The three Object fields
 * must hold the types that the chosen branch casts to, or run throws ClassCastException.
 */
package org.peldevia.aisound;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

public final class ActionTask implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int action;

    public ActionTask(Object first, Object second, Object third, int action) {
        this.action = action;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (action) {
        // readFrames runs on whichever thread executes this task.
        case 0: ((SpeechBackend) first).readFrames((Process) second, (ArrayBlockingQueue) third); break;
        case 1:
            SettingsActivity activity = (SettingsActivity) first;
            Button button = (Button) second;
            // Both UI branches re-enable the button first, so the user can try again after a
            // failure or after the activity is gone.
            button.setEnabled(true);
            IOException exception = (IOException) third;
            activity.showStatus("导出诊断日志失败：" + exception.getMessage());
            break;
        default:
            activity = (SettingsActivity) first;
            button = (Button) second;
            button.setEnabled(true);
            Uri uri = (Uri) third;
            // A destroyed activity gets no chooser, but its button has already been re-enabled
            // above.
            if (activity.destroyed) break;
            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the stream URI without
            // holding its own permission.
            Intent share = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, "阳光语音诊断日志")
                    .putExtra(Intent.EXTRA_TEXT, "阳光语音诊断日志文件")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // If no app can handle the chooser, the ActivityNotFoundException message is shown as
            // the status instead of escaping run.
            try {
                activity.startActivity(Intent.createChooser(share, "分享诊断日志"));
                activity.showStatus("已打开分享面板。");
            } catch (ActivityNotFoundException error) {
                activity.showStatus("系统没有可用的分享应用。\n" + error.getMessage());
            }
            break;
        }
    }
}
