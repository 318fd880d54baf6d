/*
 * Pads the settings layout so its content clears the system bars: each edge gets that side's
 * window inset plus a fixed margin.
 */
package org.peldevia.aisound;

import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    public final SettingsActivity activity;
    public final LinearLayout layout;

    public InsetsPaddingListener(SettingsActivity activity, LinearLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // Left and right get 12 dp, top 8 dp and bottom nothing beyond the inset. For example,
        // with a 24 px top inset at a density where dp(8) is 16 px, the top padding is 40 px.
        layout.setPadding(activity.dp(12) + insets.getSystemWindowInsetLeft(),
                activity.dp(8) + insets.getSystemWindowInsetTop(),
                activity.dp(12) + insets.getSystemWindowInsetRight(),
                insets.getSystemWindowInsetBottom());
        // The insets are returned as received, not consumed.
        return insets;
    }
}
