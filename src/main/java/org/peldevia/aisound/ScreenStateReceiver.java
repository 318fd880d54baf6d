/*
 * Writes one lifecycle line tagged SunshineTtsService for each broadcast received, holding only
 * the intent's action.
 */
package org.peldevia.aisound;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Writes a lifecycle line for screen off, screen on and user present. */
public final class ScreenStateReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Diagnostics.logLifecycle(context, "SunshineTtsService", "screen action=" + intent.getAction());
    }
}
