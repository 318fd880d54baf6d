/*
 * Shows a seek bar's progress plus a base offset in a label, and saves that value as an int
 * preference when the user moves the bar. The binding's valueType selects which preferences object
 * receives the write.
 */
package org.peldevia.aisound;

import android.widget.SeekBar;
import android.widget.TextView;

public final class ProgressPrefListener implements SeekBar.OnSeekBarChangeListener {
    public final ValueHolder binding;
    public final int base;
    public final TextView label;

    public ProgressPrefListener(TextView label, int base, ValueHolder binding) {
        this.label = label;
        this.base = base;
        this.binding = binding;
    }

    @Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
        // For example, progress 0 with base 50 shows and stores 50.
        int value = base + progress;
        label.setText(String.valueOf(value));
        // Changes made by code only update the label, so setting an initial position does not
        // write a preference back.
        if (!user) return;
        switch (binding.valueType) {
            case 0: ((SettingsActivity) binding.value).speechDefaults.preferences.edit().putInt(binding.key, value).apply(); break;
            default: ((Controls) binding.value).preferences.edit().putInt(binding.key, value).apply(); break;
        }
    }
    @Override public final void onStartTrackingTouch(SeekBar seekBar) { }
    @Override public final void onStopTrackingTouch(SeekBar seekBar) { }
}
