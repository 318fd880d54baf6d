/*
 * Saves the chosen voice's spinner position under the Voice preference, then lets the activity
 * react through onVoiceChanged.
 */
package org.peldevia.aisound;

import android.view.View;
import android.widget.AdapterView;

public final class VoiceSpinnerListener implements AdapterView.OnItemSelectedListener {
	public final SettingsActivity activity;

	public VoiceSpinnerListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// This is written before the callback, so the stored voice is already current when the
		// activity reacts.
		activity.speechDefaults.preferences.edit().putInt("Voice", position).apply();
		activity.onVoiceChanged();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
