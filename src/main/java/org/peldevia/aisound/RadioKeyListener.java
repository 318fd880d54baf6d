package org.peldevia.aisound;

import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;

public final class RadioKeyListener implements View.OnKeyListener {
    public final SettingsActivity activity;
    public final int index;

    public RadioKeyListener(SettingsActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only left/right key-down is handled, and everything else passes on.
        if (event.getAction() != KeyEvent.ACTION_DOWN
                || keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
            return false;
        }
        // Moving left by one equals moving right by two among the three tabs.
        int offset = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : 2;
        // This wraps around: right from tab 2 goes to 0, and left from 0 goes to 2. It assumes
        // exactly three tab buttons.
        int next = (index + offset) % 3;
        RadioButton[] tabButtons = activity.tabButtons;
        tabButtons[next].setChecked(true);
        tabButtons[next].requestFocus();
        return true;
    }
}
