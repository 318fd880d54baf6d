/*
 * Array adapter of char sequences that hides each row view, with all its descendants, from
 * accessibility services, so a screen reader skips every row this adapter returns.
 */
package org.peldevia.aisound;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public final class NonAccessibleArrayAdapter extends ArrayAdapter<CharSequence> {
	public NonAccessibleArrayAdapter(Context context, int layout, List<CharSequence> values) {
		super(context, layout, values);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// This is set on every call because both recycled and new rows pass through here.
		view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
		return view;
	}
}
