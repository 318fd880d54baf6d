package org.peldevia.aisound;

import android.content.IntentFilter;

/** The front service's filter for screen state broadcasts; the service adds the actions. */
public final class TtsIntentFilter extends IntentFilter {
}
