package org.peldevia.aisound;

import android.app.Activity;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

/** SKELETON: to be written (issue 5). */
public final class SettingsActivity extends Activity {
    public TextToSpeech textToSpeech;
    public volatile boolean destroyed;
    public EditText previewInput;
    public Button previewButton;
    public Spinner voiceSpinner;
    public int currentTab;
    public final ScrollView[] tabPages = new ScrollView[3];
    public final int[] tabScrollPositions = new int[3];
    public final RadioButton[] tabButtons = new RadioButton[3];
    public CompoundButton launcherSwitch;
    public boolean updatingLauncherSwitch;
    public CompoundButton overviewSwitch;
    public boolean updatingOverviewSwitch;
    public SharedPreferences preferences;
    public SpeechDefaults speechDefaults;
    public TextView performanceCurrentText;
    public TextView performanceAverageText;

    public void showStatus(String text) {
    }

    public void setStatusText(String text) {
    }

    public void showMessage(String text) {
    }

    public int dp(int value) {
        return value;
    }

    public void updateControls() {
    }

    public void onVoiceChanged() {
    }

    public void refreshPerformanceTab() {
    }

    public void setHideOverview(boolean hide) {
    }

    public static String formatValue(double value, String suffix) {
        return value + suffix;
    }

    public static String formatDuration(long durationMs) {
        return String.valueOf(durationMs);
    }

    public static String speechPercent(double value) {
        return value + "%";
    }
}
