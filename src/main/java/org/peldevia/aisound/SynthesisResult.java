package org.peldevia.aisound;

import java.io.IOException;

/**
 * Holds either a code with length and data, or an error. error is non-null only in the failure
 * form.
 */
public final class SynthesisResult {
    public final IOException error;
    public final int code;
    public final int length;
    public final byte[] data;

    public SynthesisResult(int code, int length, byte[] data) {
        this.code = code;
        this.length = length;
        this.data = data;
        this.error = null;
    }

    public SynthesisResult(IOException error) {
        this.length = 0;
        this.code = 0;
        this.data = null;
        this.error = error;
    }
}
