/*
 * Switches the visible settings tab when its radio button becomes checked. It saves the old page's
 * scroll offset, shows only the new page, and restores that page's saved offset on a later layout
 * pass. The performance tab is then refreshed, while other tabs take focus and the keyboard away
 * from the preview input.
 */
package org.peldevia.aisound;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ScrollView;

public final class TabSelectListener implements CompoundButton.OnCheckedChangeListener {
    public final SettingsActivity activity;
    public final int tabIndex;

    public TabSelectListener(SettingsActivity activity, int tabIndex) {
        this.activity = activity;
        this.tabIndex = tabIndex;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // Unchecking also fires this callback as the previous button clears, and only the newly
        // checked button acts.
        if (!checked) {
            return;
        }
        int old = activity.currentTab;
        ScrollView[] scrollViews = activity.tabPages;
        int[] tabScrollPositions = activity.tabScrollPositions;
        // Only a visible page's scroll position is read, so a hidden page keeps its earlier saved
        // value.
        if (scrollViews[old] != null && scrollViews[old].getVisibility() == View.VISIBLE) {
            tabScrollPositions[old] = scrollViews[old].getScrollY();
        }
        activity.currentTab = tabIndex;
        for (int counter = 0; counter < scrollViews.length; counter++) {
            ScrollView currentScrollView = scrollViews[counter];
            if (currentScrollView != null) {
                currentScrollView.setVisibility(counter == tabIndex ? View.VISIBLE : View.GONE);
            }
        }
        ScrollView current = scrollViews[tabIndex];
        if (current != null) {
            // Restoring is deferred to a global layout pass, which runs after the newly visible
            // page has been laid out.
            current.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ScrollRestoreListener(current, tabScrollPositions[tabIndex]));
        }
        // Tab 2 returns here, so the focus and keyboard handling below runs only for the other
        // tabs.
        if (tabIndex == 2) {
            activity.refreshPerformanceTab();
            return;
        }
        if (activity.previewInput == null || !activity.previewInput.hasFocus()) {
            return;
        }
        activity.previewInput.clearFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(activity.previewInput.getWindowToken(), 0);
        }
    }
}
