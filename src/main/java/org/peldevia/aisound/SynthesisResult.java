package org.peldevia.aisound;

import java.io.IOException;

/**
 * Holds either a code with request id and data, or an error. error is non-null only in the failure
 * form.
 */
public final class SynthesisResult {
    public final IOException error;
    public final int code;
    public final int requestId;
    public final byte[] data;

    public SynthesisResult(int code, int requestId, byte[] data) {
        this.code = code;
        this.requestId = requestId;
        this.data = data;
        this.error = null;
    }

    public SynthesisResult(IOException error) {
        this.requestId = 0;
        this.code = 0;
        this.data = null;
        this.error = error;
    }
}
