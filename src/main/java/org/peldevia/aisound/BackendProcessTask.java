/*
 * Runnable that sends a shutdown to the given backend and process when mode is 0, and the config
 * for any other mode, through SpeechBackend's static helpers.
 */
package org.peldevia.aisound;

public final class BackendProcessTask implements Runnable {
    public final SpeechBackend backend;
    public final Process process;
    public final int mode;

    public BackendProcessTask(SpeechBackend backend, Process process, int mode) {
        this.mode = mode;
        this.backend = backend;
        this.process = process;
    }

    @Override
    public final void run() {
        if (mode == 0) SpeechBackend.sendShutdown(backend, process);
        else SpeechBackend.sendConfig(backend, process);
    }
}
