/*
 * Stores a switch's state as 1 or 0 under VolumeEnabled and enables the given seek bar exactly
 * while the switch is on.
 */
package org.peldevia.aisound;

import android.widget.CompoundButton;
import android.widget.SeekBar;

public final class VolumeToggleListener implements CompoundButton.OnCheckedChangeListener {
	public final SettingsActivity activity;
	public final SeekBar seekBar;

	public VolumeToggleListener(SettingsActivity activity, SeekBar seekBar) {
		this.activity = activity;
		this.seekBar = seekBar;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean value) {
		activity.speechDefaults.preferences.edit().putInt("VolumeEnabled", value ? 1 : 0).apply();
		seekBar.setEnabled(value);
	}
}
