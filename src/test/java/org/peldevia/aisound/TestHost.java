/*
 * Builds under Robolectric the host side the TTS app relies on: application info, service binding
 * and binder threads. install runs first, so that later bindService calls for each channel's
 * intent resolve to live channel instances. bindFront then gives the front service's binder as an
 * app would see it. call drives a binder method from a worker thread while pumping the main
 * looper, and Recorder gathers the callbacks that come back.
 */
package org.peldevia.aisound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.ITextToSpeechCallback;
import android.speech.tts.ITextToSpeechService;
import android.speech.tts.TextToSpeech;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part under Robolectric: what Android's installer and binder do for this app. */
final class TestHost {
    /** Where the stand-ins lie: the host's nativeLibraryDir. */
    static final String STUBS = new File("stubs").getAbsolutePath();

    private TestHost() {}

    /** Points nativeLibraryDir at stubs/ and answers the channel binds with the real channel services. */
    static SunshineTtsServiceBase[] install() {
        Application app = RuntimeEnvironment.getApplication();
        // Set before any channel is created, so every service built below already sees stubs/ in
        // its application info.
        app.getApplicationInfo().nativeLibraryDir = STUBS;
        // Slots follow the order of SunshineTtsService.channelClasses, so channelCount must not
        // exceed that array's length.
        SunshineTtsServiceBase[] channels = new SunshineTtsServiceBase[SunshineTtsService.channelCount];
        for (int i = 0; i < channels.length; i++) {
            Class<? extends SunshineTtsServiceBase> type = SunshineTtsService.channelClasses[i];
            Intent intent = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE).setClass(app, type);
            channels[i] = Robolectric.buildService(type, intent).create().get();
            // Registers this instance's own binder, so a later bindService with an equal intent
            // connects to it rather than to a new service.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(app, type), channels[i].onBind(intent));
        }
        return channels;
    }

    /** The front binder, as an app's TextToSpeech gets it from bindService. */
    static ITextToSpeechService bindFront() {
        Intent intent = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
        SunshineTtsService service = Robolectric.buildService(SunshineTtsService.class, intent).create().get();
        // asInterface over a local binder gives the service object in process, so calls skip
        // parcelling.
        return ITextToSpeechService.Stub.asInterface(service.onBind(intent));
    }

    /** Runs call on another thread, as the system's binder threads do, while the main looper runs. */
    static <T> T call(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "binder-call").start();
        // Idling the main looper on each pass lets work that the call posts to the main thread
        // run; without it a call waiting on that work would never finish.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Rethrows any exception from the callable, wrapped in ExecutionException.
        return task.get();
    }

    /** A client's callback: records the events and the PCM it is sent. */
    static final class Recorder extends ITextToSpeechCallback.Stub {
        /**
         * Synchronized because callbacks can arrive on threads other than the test's.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        /**
         * The count of one is released by the first success, stop or error, so a test can wait for
         * the end of an utterance.
         */
        final CountDownLatch ended = new CountDownLatch(1);

        @Override public void onStart(String id) { events.add("start"); }
        @Override public void onSuccess(String id) { events.add("success"); ended.countDown(); }
        @Override public void onStop(String id, boolean interrupted) { events.add("stop"); ended.countDown(); }
        @Override public void onError(String id, int code) { events.add("error " + code); ended.countDown(); }
        @Override public void onBeginSynthesis(String id, int rate, int format, int channels) {
            // For example, rate 16000, format 2 and one channel record "begin 16000 2 1".
            events.add("begin " + rate + " " + format + " " + channels);
        }
        @Override public void onAudioAvailable(String id, byte[] audio) {
            // Chunks are appended in arrival order under the pcm lock, so a reader can take the
            // same lock for a consistent snapshot.
            synchronized (pcm) { pcm.write(audio, 0, audio.length); }
        }
        /**
         * Range events are ignored, so they never show up in events.
         */
        @Override public void onRangeStart(String id, int start, int end, int frame) { }
    }
}
