/*
 * Drives startup in two modes of one class. Mode 0 prepares the runtime and then posts mode 1 to
 * the UI thread, or posts a UiTask with mode 1 if preparation throws. Mode 1 creates the
 * activity's TextToSpeech bound to this app's own engine, with TtsInitListener receiving the
 * result.
 */
package org.peldevia.aisound;

import android.speech.tts.TextToSpeech;

public final class StartupRunnable implements Runnable {
    public final int mode;
    public final SettingsActivity activity;

    public StartupRunnable(SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0:
            try {
                RuntimeInstaller.prepare(activity);
                activity.runOnUiThread(new StartupRunnable(activity, 1));
            } catch (Exception e) {
                activity.runOnUiThread(new UiTask(activity, e, 1));
            }
            break;
        default:
            // The destroyed check skips creating an engine for an activity that closed while
            // preparation ran.
            if (!activity.destroyed)
                activity.textToSpeech = new TextToSpeech(activity, new TtsInitListener(activity), activity.getPackageName());
        }
    }
}
