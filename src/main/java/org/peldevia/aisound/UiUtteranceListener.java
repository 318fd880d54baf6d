/*
 * Forwards each utterance event to the settings activity as a status code. It posts a
 * StatusMessageTask through runOnUiThread so the status text is always set on the UI thread.
 */
package org.peldevia.aisound;

import android.speech.tts.UtteranceProgressListener;

public final class UiUtteranceListener extends UtteranceProgressListener {
    public final SettingsActivity activity;

    public UiUtteranceListener(SettingsActivity activity) { this.activity = activity; }
    // Status codes: 0 stopped, 1 done, 2 started, 3 error.
    @Override public final void onStart(String utteranceId) { activity.runOnUiThread(new StatusMessageTask(this, 2)); }
    @Override public final void onDone(String utteranceId) { activity.runOnUiThread(new StatusMessageTask(this, 1)); }
    @Override public final void onStop(String utteranceId, boolean interrupted) { activity.runOnUiThread(new StatusMessageTask(this, 0)); }
    @Override public final void onError(String utteranceId) { activity.runOnUiThread(new StatusMessageTask(this, 3)); }
}
