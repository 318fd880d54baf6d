/*
 * Exercises RuntimeInstaller and SpeechBackend with a shell script named libxzdec.so, placed in
 * the nativeLibraryDir, that runs xz to unpack the runtime, and with the worker that TestHost
 * installs. The tests check that concurrent prepare calls share one directory, that an archive
 * with trailing bytes is rejected and leaves nothing behind, and that an older runtime is deleted
 * only once a worker answers. They also check that synthesis results and errors arrive through a
 * SynthesisCallback that records them.
 */
package org.peldevia.aisound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.TextToSpeech;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RuntimeInstallerTest {
    @Rule public final TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void runtimeUnpacksOnceAndIsReused() throws Exception {
        // The settings screen and a channel may prepare at once, both while a slow decoder runs.
        app.getApplicationInfo().nativeLibraryDir = decoder("sleep 0.3; exec xz -dc").getPath();
        // The second prepare runs on its own thread; other.get() waits for it and must return the
        // same directory.
        FutureTask<File> other = new FutureTask<>(() -> RuntimeInstaller.prepare(app));
        new Thread(other).start();
        File runtime = RuntimeInstaller.prepare(app);
        assertEquals(runtime, other.get());
        // The runtime directory sits directly in the device-protected files directory.
        assertEquals(app.createDeviceProtectedStorageContext().getFilesDir(), runtime.getParentFile());
        assertTrue(runtime.getName().matches("runtime-[0-9a-f]{16}"));
        // The unpacked files must match the ones under stubs/runtime byte for byte.
        for (String name : new String[] {"guest/AiSoundStreamWorker.exe", "voices/voices.tsv"}) {
            assertArrayEquals(Files.readAllBytes(new File("stubs/runtime", name).toPath()),
                    Files.readAllBytes(new File(runtime, name).toPath()));
        }
        // The marker survives a later prepare, which shows the directory was reused rather than
        // unpacked again.
        File marker = new File(runtime, "marker");
        assertTrue(marker.createNewFile());
        assertEquals(runtime, RuntimeInstaller.prepare(app));
        assertTrue(marker.exists());
        // Exactly one entry in the files directory shows that the two concurrent prepares left no
        // second runtime.
        assertEquals(1, runtime.getParentFile().list().length);
    }

    @Test
    public void archiveWithTrailingBytesFails() throws Exception {
        // The script writes one extra byte after a valid decoded stream.
        app.getApplicationInfo().nativeLibraryDir = decoder("xz -dc; printf x").getPath();
        try {
            RuntimeInstaller.prepare(app);
            fail();
        } catch (IOException expected) {
            assertEquals("运行库归档含多余数据", expected.getMessage());
        }
        // A failed unpack must leave no runtime- directory in place.
        File[] left = app.createDeviceProtectedStorageContext().getFilesDir().listFiles(
                file -> file.getName().matches("runtime-[0-9a-f]{16}"));
        assertEquals(0, left.length);
    }

    @Test
    public void oldRuntimeIsDeletedOnceWorkerIsReady() throws Exception {
        File old = new File(app.createDeviceProtectedStorageContext().getFilesDir(),
                "runtime-0123456789abcdef");
        assertTrue(new File(old, "voices").mkdirs());
        // A decoder but no worker: the runtime unpacks, no worker answers, the old one stays.
        app.getApplicationInfo().nativeLibraryDir = decoder("exec xz -dc").getPath();
        SpeechBackend backend = new SpeechBackend(app);
        backend.warmUp();
        // warmUp with no worker leaves the old runtime alone.
        assertTrue(old.exists());
        TestHost.install();
        backend.warmUp();
        // Once a worker is ready, the old runtime is removed, and the new runtime directory holds
        // the voice list.
        assertFalse(old.exists());
        assertTrue(new File(backend.runtimeDir, "voices/voices.tsv").isFile());
        backend.close();
    }

    @Test
    public void synthesisGivesSpeechThatGrowsWithText() throws Exception {
        TestHost.install();
        SpeechBackend backend = new SpeechBackend(app);
        // Pairs a short and a longer text for voice 0 and for voice 2, so that each pair can be
        // compared by size.
        Callback[] speech = {
            speak(backend, "你好", 0, 100), speak(backend, "你好，今天天气很好。", 0, 100),
            speak(backend, "hello", 2, 100), speak(backend, "hello, the weather is fine today.", 2, 100)
        };
        for (Callback callback : speech) {
            assertEquals(16000, callback.rate);
            // A peak above 1000 on the 16-bit samples shows the PCM is not near silence.
            assertTrue(peak(callback) > 1000);
        }
        assertTrue(speech[1].pcm.size() > speech[0].pcm.size());
        assertTrue(speech[3].pcm.size() > speech[2].pcm.size());
        // Volume 0 still produces PCM, but every sample is zero.
        Callback quiet = speak(backend, "hello", 2, 0);
        assertTrue(quiet.pcm.size() > 0);
        assertEquals(0, peak(quiet));
        backend.close();
    }

    @Test
    public void engineControlReachesRunningWorker() throws Exception {
        TestHost.install();
        SpeechBackend backend = new SpeechBackend(app);
        int plain = speak(backend, "one two three four five", 2, 100).pcm.size();
        // commit writes synchronously, so the changed WordGap is in place before the next request
        // reaches the running worker.
        app.getSharedPreferences("speech", 0).edit().putInt("WordGap", 20).commit();
        int gapped = speak(backend, "one two three four five", 2, 100).pcm.size();
        // 16000 bytes of 16-bit PCM is 8000 samples, half a second at 16000 Hz, so the gaps must
        // add more than that.
        assertTrue(gapped > plain + 16000);
        backend.close();
    }

    @Test
    public void failuresEndInTheCallbacksError() throws Exception {
        // No runtime and no worker: the decoder fails on the first attempt and on its one retry.
        File broken = decoder("echo run >> \"$0.log\"; exit 1");
        app.getApplicationInfo().nativeLibraryDir = broken.getPath();
        SpeechBackend backend = new SpeechBackend(app);
        assertEquals(TextToSpeech.ERROR_SYNTHESIS, speak(backend, "你好", 0, 100).error);
        // Two log lines are the first attempt plus the single retry.
        assertEquals(2, Files.readAllLines(new File(broken, "libxzdec.so.log").toPath()).size());
        TestHost.install();
        // A 1 MiB text fails with an error and delivers no audio at all.
        Callback tooLong = speak(backend, "a".repeat(1024 * 1024), 2, 100);
        assertEquals(TextToSpeech.ERROR_SYNTHESIS, tooLong.error);
        assertEquals(0, tooLong.pcm.size());
        backend.close();
    }

    /**
     * Returns the folder, not the script, because nativeLibraryDir names a directory.
     */
    private File decoder(String script) throws IOException {
        File dir = temp.newFolder();
        File decoder = new File(dir, "libxzdec.so");
        Files.writeString(decoder.toPath(), "#!/bin/sh\n" + script + "\n");
        assertTrue(decoder.setExecutable(true));
        return dir;
    }

    private static Callback speak(SpeechBackend backend, String text, int voice, int volume) {
        Callback callback = new Callback();
        backend.synthesize(text, voice, 25, 50, volume, callback);
        return callback;
    }

    private static int peak(Callback callback) {
        // Reads the collected bytes as little-endian 16-bit samples; the short is widened before
        // Math.abs, so -32768 yields 32768.
        ShortBuffer samples = ByteBuffer.wrap(callback.pcm.toByteArray())
                .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int peak = 0;
        while (samples.hasRemaining()) {
            peak = Math.max(peak, Math.abs(samples.get()));
        }
        return peak;
    }

    /** The framework's side of one request: records the rate, the PCM and an error. */
    static final class Callback implements SynthesisCallback {
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        int rate;
        int error;

        /**
         * Fixed buffer size reported to the backend.
         */
        @Override public int getMaxBufferSize() { return 8192; }
        @Override public int start(int sampleRate, int format, int channels) {
            rate = sampleRate;
            return TextToSpeech.SUCCESS;
        }
        @Override public int audioAvailable(byte[] buffer, int offset, int length) {
            pcm.write(buffer, offset, length);
            return TextToSpeech.SUCCESS;
        }
        @Override public int done() { return TextToSpeech.SUCCESS; }
        @Override public void error() { error(TextToSpeech.ERROR_SYNTHESIS); }
        @Override public void error(int code) { error = code; }
        /**
         * Started once start() has recorded a non-zero rate.
         */
        @Override public boolean hasStarted() { return rate != 0; }
        /**
         * Never reports finished, so the backend never sees a request as already complete.
         */
        @Override public boolean hasFinished() { return false; }
    }
}
