/*
 * Finishes engine startup. On success it shows a ready status, enables the preview button and
 * attaches the utterance listener; on any other status it shows a failure message.
 */
package org.peldevia.aisound;

import android.speech.tts.TextToSpeech;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final SettingsActivity activity;

    public TtsInitListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onInit(int status) {
        // An init result that arrives after the activity was destroyed is ignored.
        if (activity.destroyed) return;
        if (status == TextToSpeech.SUCCESS) {
            activity.showStatus("离线语音已就绪。");
            activity.previewButton.setEnabled(true);
            activity.textToSpeech.setOnUtteranceProgressListener(new UiUtteranceListener(activity));
            return;
        }
        activity.showStatus("语音服务连接失败，请重新打开。");
    }
}
