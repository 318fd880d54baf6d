/*
 * One-shot layout listener that scrolls a ScrollView to a stored vertical offset after its next
 * layout pass.
 */
package org.peldevia.aisound;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

public final class ScrollRestoreListener implements ViewTreeObserver.OnGlobalLayoutListener {
	public final ScrollView scrollView;
	public final int offset;

	public ScrollRestoreListener(ScrollView scrollView, int offset) {
		this.scrollView = scrollView;
		this.offset = offset;
	}

	@Override
	public void onGlobalLayout() {
		// Removing itself first means this listener never scrolls the view again on later layouts.
		scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		// A hidden view is not scrolled.
		if (scrollView.getVisibility() == View.VISIBLE) scrollView.scrollTo(0, offset);
	}
}
