/*
 * Robolectric tests that drive the front binder the way apps do. Each test installs the channel
 * services through TestHost, binds the front, and calls it under a chosen uid, so routing, speech,
 * stop, language queries, idle release, stored defaults, boot and unlock handling, and file
 * synthesis are checked end to end. Results arrive through TestHost.Recorder, whose event list,
 * PCM buffer and ended latch the helpers below wait on.
 */
package org.peldevia.aisound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.UserManager;
import android.speech.tts.ITextToSpeechService;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The binder bindFront returns is the TtsBinder itself, so this cast reaches the service's
     * routing tables directly.
     */
    private static SunshineTtsService serviceOf(ITextToSpeechService front) {
        return ((TtsBinder) front).service;
    }

    /** Enough free memory for selectChannel to give each uid its own channel. */
    private void plentyOfMemory() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // This reports 1 GiB available against a 100 MiB threshold.
        info.availMem = 1L << 30;
        info.threshold = 100L << 20;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    private static <T> T as(int uid, Callable<T> call) throws Exception {
        // The uid is set inside the same lambda, just before the call, so TtsBinder.connection
        // reads it from Binder.getCallingUid.
        return TestHost.call(() -> {
            ShadowBinder.setCallingUid(uid);
            return call.call();
        });
    }

    private static TestHost.Recorder speak(ITextToSpeechService front, int uid, IBinder caller, String text,
                                           String voice, int rate) throws Exception {
        TestHost.Recorder recorder = new TestHost.Recorder();
        Bundle params = new Bundle();
        params.putString("voiceName", voice);
        params.putInt("rate", rate);
        assertEquals(TextToSpeech.SUCCESS, (int) as(uid, () -> {
            // setCallback goes first so the recorder is registered before any event; it also
            // routes the caller onto its channel.
            front.setCallback(caller, recorder);
            return front.speak(caller, text, TextToSpeech.QUEUE_ADD, params, "u");
        }));
        return recorder;
    }

    private static void assertSucceeded(TestHost.Recorder recorder) throws Exception {
        assertTrue(recorder.ended.await(30, TimeUnit.SECONDS));
        assertTrue(recorder.events.toString(), recorder.events.contains("begin 16000 2 1"));
        // The request must end in success, not stop or error.
        assertEquals("success", recorder.events.get(recorder.events.size() - 1));
    }

    private static void awaitIdle(SunshineTtsServiceBase channel) throws Exception {
        // busy is cleared and the idle check scheduled in one locked block after the request.
        while (true) {
            synchronized (channel.lock) {
                if (!channel.busy) return;
            }
            // This polls because nothing signals when busy clears.
            Thread.sleep(10);
        }
    }

    @Test
    public void speakDeliversSpeechForMandarinCantoneseAndEnglish() throws Exception {
        TestHost.install();
        ITextToSpeechService front = TestHost.bindFront();
        IBinder caller = new Binder();
        String[][] cases = {{"sunshine.xiaoyan", "今天天气很好"}, {"sunshine.xiaomei", "你好"},
                {"sunshine.catherine", "Hello there"}};
        for (String[] c : cases) {
            TestHost.Recorder recorder = speak(front, 10001, caller, c[1], c[0], 100);
            assertSucceeded(recorder);
            byte[] pcm = recorder.pcm.toByteArray();
            int loudest = 0;
            for (int i = 0; i + 1 < pcm.length; i += 2) {
                // Samples are read as little-endian signed 16-bit values: the low byte is masked
                // and the high byte keeps its sign. A peak above 1000 shows real speech rather
                // than silence.
                loudest = Math.max(loudest, Math.abs((short) ((pcm[i] & 0xff) | pcm[i + 1] << 8)));
            }
            assertTrue(c[0] + " " + loudest, loudest > 1000);
        }
    }

    @Test
    public void stopEndsALongTextAndTheNextSpeakWorks() throws Exception {
        TestHost.install();
        ITextToSpeechService front = TestHost.bindFront();
        IBinder caller = new Binder();
        TestHost.Recorder running = speak(front, 10001, caller, "这是一段很长的文字，用来测试停止。".repeat(30),
                "sunshine.xiaoyan", 100);
        while (running.pcm.size() == 0 && running.ended.getCount() > 0) Thread.sleep(10);
        // Stop is sent once audio has begun or the request has already ended. The last event must
        // then be stop, and a fresh speak on the same caller must still succeed.
        assertEquals(TextToSpeech.SUCCESS, (int) as(10001, () -> front.stop(caller)));
        assertTrue(running.ended.await(10, TimeUnit.SECONDS));
        assertEquals("stop", running.events.get(running.events.size() - 1));
        assertSucceeded(speak(front, 10001, caller, "你好", "sunshine.xiaoyan", 100));
    }

    @Test
    public void languageAndVoiceCallsAnswerAsTheChannelDecides() throws Exception {
        TestHost.install();
        ITextToSpeechService front = TestHost.bindFront();
        // These answers come from the fallback channel, because TtsBinder sends language and voice
        // queries to slot 0.
        assertEquals(TextToSpeech.LANG_COUNTRY_AVAILABLE,
                (int) TestHost.call(() -> front.isLanguageAvailable("eng", "USA", "")));
        assertEquals(TextToSpeech.LANG_NOT_SUPPORTED,
                (int) TestHost.call(() -> front.isLanguageAvailable("fra", "FRA", "")));
        List<String> names = new ArrayList<>();
        for (Voice voice : TestHost.call(front::getVoices)) names.add(voice.getName());
        assertEquals(List.of(SunshineTtsServiceBase.voiceNames), names);
        assertEquals("sunshine.xiaomei", TestHost.call(() -> front.getDefaultVoiceNameFor("zho", "HKG", "")));
        IBinder caller = new Binder();
        // A new binder with no connection yet is routed by this call; an unknown voice name
        // answers ERROR.
        assertEquals(TextToSpeech.ERROR, (int) TestHost.call(() -> front.loadVoice(caller, "nobody")));
        assertEquals(TextToSpeech.SUCCESS, (int) TestHost.call(() -> front.loadVoice(caller, "sunshine.catherine")));
    }

    @Test
    public void callersAreRoutedByUidAndReleasedOnce() throws Exception {
        plentyOfMemory();
        SunshineTtsServiceBase[] channels = TestHost.install();
        ITextToSpeechService front = TestHost.bindFront();
        SunshineTtsService service = serviceOf(front);
        IBinder a1 = new Binder(), a2 = new Binder(), b = new Binder();
        as(10001, () -> front.loadLanguage(a1, "zho", "CHN", ""));
        as(10002, () -> front.loadLanguage(b, "zho", "CHN", ""));
        as(10001, () -> front.loadLanguage(a2, "zho", "CHN", ""));
        ClientConnection first = service.connectionsByBinder.get(a1);
        ClientConnection second = service.connectionsByBinder.get(a2);
        ClientConnection other = service.connectionsByBinder.get(b);
        // With plenty of memory, uid 10001 gets channel 0 and uid 10002 gets channel 1. a1 and a2
        // share 10001's record, so that channel holds one reference.
        assertSame(service.channels[0], first.channel);
        assertSame(first.channel, second.channel);
        assertSame(service.channels[1], other.channel);
        assertEquals(1, first.channel.refCount);
        // The front answers for every bound channel: A's channel 0 is idle while B's channel 1 speaks.
        TestHost.Recorder longText = speak(front, 10002, b, "这是一段很长的文字。".repeat(30), "sunshine.xiaoyan", 100);
        while (longText.pcm.size() == 0 && longText.ended.getCount() > 0) Thread.sleep(10);
        assertTrue(TestHost.call(front::isSpeaking));
        assertSucceeded(longText);
        // The test waits for channel 1 to leave busy, so isSpeaking is asked only after its
        // request has fully finished.
        awaitIdle(channels[1]);
        assertFalse(TestHost.call(front::isSpeaking));

        // B's only binder dies. Channel 1 is retired and its slot cleared, whereas channel 0 below
        // stays in slot 0 even at refCount 0.
        other.binderDied();
        assertTrue(other.channel.retired);
        assertNull(service.channels[1]);
        // A second death of one of two binders of a uid keeps the uid's channel reference.
        second.binderDied();
        second.binderDied();
        assertEquals(1, first.clientRecord.connectionCount);
        assertEquals(1, first.channel.refCount);
        // The null callback is the shutdown that releases a1, the last connection of uid 10001.
        TestHost.call(() -> { front.setCallback(a1, null); return null; });
        assertEquals(0, first.channel.refCount);
        assertFalse(first.channel.retired);
        assertSame(first.channel, service.channels[0]);
        assertTrue(service.connectionsByBinder.isEmpty() && service.connectionsByUid.isEmpty());
    }

    @Test
    public void secondChannelReleasesItsBackendWhenIdle() throws Exception {
        plentyOfMemory();
        SunshineTtsServiceBase[] channels = TestHost.install();
        ITextToSpeechService front = TestHost.bindFront();
        as(10001, () -> front.loadLanguage(new Binder(), "zho", "CHN", ""));
        IBinder caller = new Binder();
        SunshineTtsServiceBase second = channels[1];
        // The loop runs once with keep-all-channels-warm off, then on. After 19 s of main-looper
        // time the backend is still held; after 21 s in total it is gone unless warm is set.
        for (boolean warm : new boolean[] {false, true}) {
            app.getSharedPreferences("speech-channels", Context.MODE_PRIVATE).edit()
                    .putBoolean("keep-all-channels-warm", warm).commit();
            // A single space is blank text, so this succeeds with no audio but still starts
            // channel 1's backend for uid 10002.
            assertSucceeded(speak(front, 10002, caller, " ", null, 100));
            awaitIdle(second);
            assertNotNull(second.backend);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
            assertNotNull(second.backend);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(warm, second.backend != null);
        }
        // Low memory releases the backend at once, even though warm is still true from the last
        // pass.
        second.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertNull(second.backend);
    }

    @Test
    public void storedDefaultsWinOnlyWhenForcedAndBlankTextSucceedsSilently() throws Exception {
        // Logging is turned on so the blank-request line and the channel's start line reach
        // ShadowLog.
        app.getSharedPreferences("diagnostics", 0).edit().putBoolean("logging-enabled", true).commit();
        SharedPreferences defaults = app.getSharedPreferences("speech-defaults", 0);
        defaults.edit().putInt("Voice", 2).putInt("Rate", 10).commit();
        SunshineTtsServiceBase channel = TestHost.install()[0];
        ITextToSpeechService front = TestHost.bindFront();
        IBinder caller = new Binder();
        // Zero-width spaces and a byte order mark are blank too.
        String[][] cases = {{"0", "sunshine.xiaomei", "voice=1 rate=50", " "},
                {"0", "nobody", "voice=2 rate=50", " "}, {"1", "sunshine.xiaomei", "voice=2 rate=10", "\u200B\u200B\uFEFF"}};
        // Each case holds ForceDefaults, the requested voice, the expected fragment of the start
        // line, and the text. Unforced, xiaomei gives voice=1 and an unknown name falls back to
        // the stored Voice 2. Forced, the stored Voice 2 and Rate 10 replace the request. The
        // requested rate 200 shows up as 50 when not forced.
        for (String[] c : cases) {
            defaults.edit().putInt("ForceDefaults", Integer.parseInt(c[0])).commit();
            ShadowLog.clear();
            TestHost.Recorder recorder = speak(front, 10001, caller, c[3], c[1], 200);
            assertSucceeded(recorder);
            // Blank text succeeds without producing any PCM.
            assertEquals(0, recorder.pcm.size());
            awaitIdle(channel);
            assertTrue(ShadowLog.getLogsForTag("SunshineTTS").stream()
                    .anyMatch(item -> item.msg.startsWith("Completed blank request")));
            String started = null;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SunshineChannel")) {
                // The last matching start line is kept.
                if (item.msg.startsWith("start channel=")) started = item.msg;
            }
            assertTrue(started, started.contains(c[2]));
        }
    }

    @Test
    public void bootStartsRecoveryOnlyWhenUnlockedAndServiceEntersForeground() throws Exception {
        String[] actions = {Intent.ACTION_LOCKED_BOOT_COMPLETED, Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_USER_UNLOCKED, Intent.ACTION_MY_PACKAGE_REPLACED};
        for (String action : actions) {
            new BootReceiver().onReceive(app, new Intent(action));
            Intent started = shadowOf(app).getNextStartedService();
            // Only ACTION_USER_UNLOCKED and ACTION_MY_PACKAGE_REPLACED start the recovery service;
            // the locked and ordinary boot actions start nothing.
            boolean expected = action.equals(Intent.ACTION_USER_UNLOCKED)
                    || action.equals(Intent.ACTION_MY_PACKAGE_REPLACED);
            assertEquals(action, expected, started != null);
            if (started == null) continue;
            assertEquals("org.peldevia.aisound.action.BOOT_RECOVERY", started.getAction());
            assertEquals(SunshineTtsService.class.getName(), started.getComponent().getClassName());
        }
        SunshineTtsService service = serviceOf(TestHost.bindFront());
        // A front service started while unlocked enters the foreground at once, with this
        // notification id and channel.
        assertEquals(19398, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("sunshine-tts-runtime", shadowOf(service).getLastForegroundNotification().getChannelId());

        // Started before the first unlock: the foreground waits for ACTION_USER_UNLOCKED.
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).setUserUnlocked(false);
        SunshineTtsServiceBase channel = TestHost.install()[1];
        SunshineTtsService locked = Robolectric.setupService(SunshineTtsService.class);
        // Zero means no foreground notification yet: a locked start defers it, and the channel
        // still has a storage context other than the application.
        assertEquals(0, shadowOf(locked).getLastForegroundNotificationId());
        assertFalse(channel.storageContext == app);
        shadowOf((UserManager) app.getSystemService(Context.USER_SERVICE)).setUserUnlocked(true);
        // Idling the main looper delivers the broadcast to the receivers both services registered;
        // after that the front is in the foreground and the channel uses the application context.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(19398, shadowOf(locked).getLastForegroundNotificationId());
        assertTrue(locked.foregroundAcquired);
        assertSame(app, channel.storageContext);
    }

    @Test
    public void channelThatNeverBindsAnswersErrorAfterTimeout() throws Exception {
        // No TestHost.install here, so no channel service ever binds.
        ITextToSpeechService front = TestHost.bindFront();
        long start = System.nanoTime();
        assertEquals(TextToSpeech.ERROR, (int) TestHost.call(() -> front.speak(
                new Binder(), "你好", TextToSpeech.QUEUE_ADD, new Bundle(), "lost")));
        // The call blocks for at least 4.5 seconds before answering.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(4500));
    }

    /** Robolectric lacks detachFd/adoptFd, which TextToSpeechService uses to take over the caller's file. */
    @Implements(ParcelFileDescriptor.class)
    public static class FdHandOver extends ShadowParcelFileDescriptor {
        private static final Map<Integer, ParcelFileDescriptor> detached = new ConcurrentHashMap<>();
        @RealObject private ParcelFileDescriptor real;

        @Implementation
        protected int detachFd() {
            // Handles start at 1000 and rise with the map's size. Each detached descriptor is kept
            // under its handle until adoptFd removes it.
            int handle = 1000 + detached.size();
            detached.put(handle, real);
            return handle;
        }

        @Implementation
        protected static ParcelFileDescriptor adoptFd(int handle) {
            // Returns the very descriptor that was detached, so the service writes into the test's
            // own file.
            return detached.remove(handle);
        }
    }

    @Test
    @Config(shadows = FdHandOver.class)
    public void synthesizeToFileWritesSpeech() throws Exception {
        TestHost.install();
        ITextToSpeechService front = TestHost.bindFront();
        IBinder caller = new Binder();
        TestHost.Recorder recorder = new TestHost.Recorder();
        File wav = new File(app.getCacheDir(), "speech.wav");
        ParcelFileDescriptor file = ParcelFileDescriptor.open(wav, ParcelFileDescriptor.MODE_WRITE_ONLY
                | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
        assertEquals(TextToSpeech.SUCCESS, (int) TestHost.call(() -> {
            front.setCallback(caller, recorder);
            return front.synthesizeToFileDescriptor(caller, "今天天气很好", file, new Bundle(), "f");
        }));
        assertSucceeded(recorder);
        // A 44-byte WAV header, then the PCM.
        assertTrue(String.valueOf(wav.length()), wav.length() > 44 + 16000);
    }
}
