/*
 * Runnable that warms the backend up when mode is 0 and closes it for any other mode, so either
 * step can run on its own thread.
 */
package org.peldevia.aisound;

public final class BackendTask implements Runnable {
    public final SpeechBackend backend;
    public final int mode;

    public BackendTask(SpeechBackend backend, int mode) {
        this.mode = mode;
        this.backend = backend;
    }

    @Override
    public final void run() {
        if (mode == 0) backend.warmUp();
        else backend.close();
    }
}
