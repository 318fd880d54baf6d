/*
 * Spinner whose accessibility node describes it as its label, then the selected item, then the
 * hint when the hint is non-empty, joined with Chinese punctuation.
 */
package org.peldevia.aisound;

import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Spinner;

public final class DescribedSpinner extends Spinner {
	public final String label;
	public final String hint;

	public DescribedSpinner(SettingsActivity activity, String label, String hint) {
		super(activity);
		this.label = label;
		this.hint = hint;
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo node) {
		super.onInitializeAccessibilityNodeInfo(node);
		node.setContentDescription(label + "，" + getSelectedItem() + (hint.isEmpty() ? "" : "。" + hint));
		// Clearing the node's text leaves the description as the only spoken content.
		node.setText(null);
	}
}
