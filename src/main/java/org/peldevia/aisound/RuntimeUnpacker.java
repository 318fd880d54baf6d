/*
 * Streams the packaged runtime-data.xz asset through the bundled native decoder process. A
 * WorkerTask of kind 1, started in the constructor, copies the asset into the decoder's stdin
 * while the caller reads decoded bytes from processOutput. After reading the expected output, the
 * caller calls verifyUnpacked, which checks that the output has ended, the decoder exited with
 * status 0 and the feeder thread finished without error. close stops the decoder, closes every
 * stream and interrupts the feeder.
 */
package org.peldevia.aisound;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public final class RuntimeUnpacker implements AutoCloseable {
    public final InputStream assetStream;
    public final InputStream processOutput;
    public final Process process;
    public final Thread unpackThread;

    /**
     * Written by the feeder thread when copying fails and rethrown by verifyUnpacked.
     */
    public volatile IOException readError;

    public RuntimeUnpacker(final Context context) throws IOException {
        assetStream = context.getAssets().open("runtime-data.xz");
        try {
            process = new ProcessBuilder(context.getApplicationInfo().nativeLibraryDir
                    + "/libxzdec.so").start();
        } catch (final IOException ex) {
            assetStream.close();
            throw ex;
        }
        processOutput = process.getInputStream();
        unpackThread = new Thread(new WorkerTask(this, 1), "runtime-unpack");
        unpackThread.start();
    }

    public void verifyUnpacked() throws IOException, InterruptedException {
        // Any byte left after the caller's reads means the archive decoded to more data than
        // expected.
        if (processOutput.read() != -1) {
            throw new IOException("运行库归档含多余数据");
        }
        if (!process.waitFor(5, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IOException("运行库解压失败");
        }
        unpackThread.join(5000L);
        if (unpackThread.isAlive()) {
            throw new IOException("运行库读取未结束");
        }
        if (readError != null) {
            throw readError;
        }
    }

    @Override
    public void close() {
        // Forcibly stops a decoder that is still running; the closes below ignore their failures
        // so each stream still gets closed.
        if (process.isAlive()) {
            process.destroyForcibly();
        }
        try {
            assetStream.close();
        } catch (final IOException ignored) {
        }
        try {
            processOutput.close();
        } catch (final IOException ignored) {
        }
        try {
            process.getOutputStream().close();
        } catch (final IOException ignored) {
        }
        unpackThread.interrupt();
    }
}
