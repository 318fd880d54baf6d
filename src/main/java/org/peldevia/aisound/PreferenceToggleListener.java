/*
 * Stores a switch's state as an int preference under its key, with 1 for on and 0 for off.
 */
package org.peldevia.aisound;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;

public final class PreferenceToggleListener implements CompoundButton.OnCheckedChangeListener {
	public final Controls controls;
	public final String key;
	public final View[] views;

	public PreferenceToggleListener(Controls controls, String key, View[] views) {
		this.controls = controls;
		this.key = key;
		this.views = views;
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean checked) {
		SharedPreferences.Editor editor = controls.preferences.edit();
		editor.putInt(key, checked ? 1 : 0).apply();
		// Only the LoudVolume switch has a dependent control. Its first view is enabled exactly
		// while the switch is on, and a null entry is skipped.
		if (key.equals("LoudVolume")) {
			View control = views[0];
			if (control != null) control.setEnabled(checked);
		}
	}
}
