/*
 * Saves a spinner choice as an int preference by mapping the selected position through a JSON
 * array. The preference therefore holds the mapped value, not the position.
 */
package org.peldevia.aisound;

import android.view.View;
import android.widget.AdapterView;

import org.json.JSONArray;
import org.json.JSONException;

public final class SpinnerPreferenceListener implements AdapterView.OnItemSelectedListener {
	public final int index;
	public final Controls controls;
	public final String key;
	public final JSONArray values;

	public SpinnerPreferenceListener(Controls controls, String key, JSONArray values, int index) {
		this.index = index;
		this.controls = controls;
		this.key = key;
		this.values = values;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// For example, with values [8, 16, 22] and position 1, the value 16 is stored. If there is
		// no int at that position, JSONException is thrown and nothing is written.
		try {
			controls.preferences.edit().putInt(key, values.getInt(position)).apply();
		} catch (JSONException exception) {
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
