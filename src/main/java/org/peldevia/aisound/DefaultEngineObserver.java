/*
 * Writes one lifecycle entry through Diagnostics for each content change it is told about.
 * onChange runs on the Handler given to the constructor and ignores selfChange.
 */
package org.peldevia.aisound;

import android.database.ContentObserver;
import android.os.Handler;

/** Writes a lifecycle line when the system's default TTS engine changes. */
public final class DefaultEngineObserver extends ContentObserver {
    public final SunshineTtsService service;

    public DefaultEngineObserver(SunshineTtsService service, Handler handler) {
        super(handler);
        this.service = service;
    }

    @Override
    public final void onChange(boolean selfChange) {
        Diagnostics.logLifecycle(service, "SunshineTtsService", "default-engine-changed");
    }
}
