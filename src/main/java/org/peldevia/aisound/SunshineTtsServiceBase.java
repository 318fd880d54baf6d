/*
 * Implements the Android TTS engine callbacks on top of a lazily created SpeechBackend, with
 * channels told apart by getChannelIndex. Channel 0 creates and warms its backend in onCreate.
 * Other channels create one on their first request and, after each request, schedule an idle
 * shutdown 20 seconds later unless keep-all-channels-warm is set. The fields backend, busy,
 * shuttingDown and idleSwitchPending change under lock. A pending switch waits until no request is
 * busy, and memory trims leave a busy backend alone.
 */
package org.peldevia.aisound;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserManager;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.SynthesisRequest;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeechService;
import android.speech.tts.Voice;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class SunshineTtsServiceBase extends TextToSpeechService implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * These counters are static, so all channel instances in the process share them.
     * requestCounter numbers each synthesis, and activeRequests counts the ones in progress. In
     * this class both only feed log lines.
     */
    public static final AtomicInteger requestCounter = new AtomicInteger();
    public static final AtomicInteger activeRequests = new AtomicInteger();
    /**
     * These arrays run in parallel: voiceNames[i] is offered with locales[i], so both must keep
     * the same length and order. The last voice reuses the simplified Chinese locale.
     */
    public static final String[] voiceNames = {
            "sunshine.xiaoyan", "sunshine.xiaomei", "sunshine.catherine", "sunshine.bilingual",
    };
    public static final Locale[] locales = {
            Locale.SIMPLIFIED_CHINESE, Locale.forLanguageTag("zh-HK"), Locale.US, Locale.SIMPLIFIED_CHINESE,
    };

    /**
     * Guards backend, busy, shuttingDown and idleSwitchPending. backend is also volatile because
     * onStop reads it without taking the lock.
     */
    public final Object lock = new Object();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final UserUnlockReceiver unlockReceiver = new UserUnlockReceiver(this, 1);
    /**
     * This is the delayed task posted by scheduleIdleCheck. Every posting path removes it first,
     * so at most one copy is queued.
     */
    public final WorkerTask idleShutdownTask = new WorkerTask(this, 2);
    public Context storageContext;
    /**
     * The engine-wide voice, set by onLoadVoice and onLoadLanguage and used when a request names
     * no known voice. It is read and written outside lock.
     */
    public volatile String voiceName = voiceNames[0];
    public volatile SpeechBackend backend;
    /**
     * busy is true from the moment onSynthesizeText obtains a backend until its finally block.
     * While it is set, pending switches, memory trims and preference-driven idle scheduling leave
     * the backend in place.
     */
    public boolean busy;
    public boolean shuttingDown;
    public boolean idleSwitchPending;

    /**
     * Each concrete service returns its channel number. Channel 0 builds its backend at creation
     * and is never idled out.
     */
    public abstract int getChannelIndex();

    @Override
    public final void onCreate() {
        super.onCreate();
        UserManager users = (UserManager) getSystemService(Context.USER_SERVICE);
        // Before the user unlocks, preferences come from device-protected storage. The context is
        // chosen once here and kept for the service's lifetime.
        storageContext = users == null || users.isUserUnlocked()
                ? getApplicationContext() : createDeviceProtectedStorageContext();
        Diagnostics.logLifecycle(this, "SpeechChannel-" + getChannelIndex(), "create");
        // Registering the listener lets a change to keep-all-channels-warm cancel or start the
        // idle timer right away.
        storageContext.getSharedPreferences(
                "speech-channels", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(this);
        registerReceiver(unlockReceiver, new IntentFilter(Intent.ACTION_USER_UNLOCKED));
        // Only channel 0 builds a backend eagerly, with warm-up on a new thread. A failure is
        // logged and leaves backend null, and the next request tries again.
        if (getChannelIndex() != 0) return;
        synchronized (lock) {
            try {
                backend = new SpeechBackend(this);
                new Thread(new BackendTask(backend, 0), "speech-warmup").start();
            } catch (Exception error) {
                Diagnostics.logError(this, "SunshineTTS", "Cannot initialize", error);
            }
        }
    }

    @Override
    public final void onDestroy() {
        Diagnostics.logLifecycle(this, "SpeechChannel-" + getChannelIndex(), "destroy");
        storageContext.getSharedPreferences(
                "speech-channels", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(this);
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. Ignoring it lets the rest of the teardown run.
            unregisterReceiver(unlockReceiver);
        } catch (IllegalArgumentException ignored) {
            // Receiver was not registered.
        }
        synchronized (lock) {
            // Setting shuttingDown under the lock stops onSynthesizeText and applyPendingSwitch
            // from building a new backend after this release.
            shuttingDown = true;
            mainHandler.removeCallbacks(idleShutdownTask);
            releaseBackend();
        }
        super.onDestroy();
    }

    /**
     * Every call in this class is made under lock. The field is cleared first so no later request
     * picks up the old backend. stop runs on the calling thread and close on a new thread, and
     * with no backend nothing happens.
     */
    public final void releaseBackend() {
        SpeechBackend current = backend;
        backend = null;
        if (current == null) return;
        current.stop();
        new Thread(new BackendTask(current, 1), "speech-shutdown-" + getChannelIndex()).start();
        Diagnostics.logInfo(this, "SunshineChannel", "release channel=" + getChannelIndex());
    }

    /**
     * Restarts the 20-second idle timer by first removing any pending shutdown. Nothing is posted
     * for channel 0, during shutdown, or while keep-all-channels-warm is true.
     */
    public final void scheduleIdleCheck() {
        mainHandler.removeCallbacks(idleShutdownTask);
        if (shuttingDown || getChannelIndex() == 0) return;
        SharedPreferences preferences = storageContext.getSharedPreferences(
                "speech-channels", Context.MODE_PRIVATE);
        if (preferences.getBoolean(
                "keep-all-channels-warm",
                false)) return;
        mainHandler.postDelayed(idleShutdownTask, 20_000L);
    }

    /**
     * Applied only while no request is running, so a backend is never released mid-synthesis.
     * Channel 0 rebuilds at once unless shutting down; other channels rebuild on their next
     * request.
     */
    public final void applyPendingSwitch() {
        if (idleSwitchPending && !busy) {
            idleSwitchPending = false;
            releaseBackend();
            if (getChannelIndex() == 0 && !shuttingDown) {
                try {
                    backend = new SpeechBackend(this);
                    new Thread(new BackendTask(backend, 0), "speech-warmup").start();
                } catch (Exception error) {
                    Diagnostics.logError(this, "SunshineTTS", "Cannot switch to unlocked preferences", error);
                }
            }
            Diagnostics.logLifecycle(this, "SpeechChannel-" + getChannelIndex(), "preferences-switched-after-idle");
        }
    }

    @Override public final String[] onGetLanguage() {
        // An unknown voiceName gives -1, which falls back to index 0, so the index is always
        // valid. For example, sunshine.catherine yields eng and USA.
        int index = Math.max(0, indexOfVoice(voiceName));
        Locale locale = locales[index];
        return new String[] {locale.getISO3Language(), locale.getISO3Country(), ""};
    }
    @Override public final int onIsLanguageAvailable(String language, String country, String variant) {
        // Both three-letter codes for Chinese and the two-letter code are accepted. For a
        // supported language, no country gives LANG_AVAILABLE and a listed country gives
        // LANG_COUNTRY_AVAILABLE. Any other country still gives LANG_AVAILABLE, so eng with GBR is
        // LANG_AVAILABLE.
        boolean chinese = language.equals("zho") || language.equals("chi") || language.equals("zh");
        boolean english = language.equals("eng") || language.equals("en");
        if (!chinese && !english) return TextToSpeech.LANG_NOT_SUPPORTED;
        if (country == null || country.isEmpty()) return TextToSpeech.LANG_AVAILABLE;
        return (chinese && (country.equals("CHN") || country.equals("CN")
                || country.equals("HKG") || country.equals("HK")))
                || (english && (country.equals("USA") || country.equals("US")))
                ? TextToSpeech.LANG_COUNTRY_AVAILABLE : TextToSpeech.LANG_AVAILABLE;
    }
    @Override public final int onLoadLanguage(String language, String country, String variant) {
        int support = onIsLanguageAvailable(language, country, variant);
        // Any supported result also switches voiceName to the default voice for that language and
        // country.
        if (support >= TextToSpeech.LANG_AVAILABLE) voiceName = onGetDefaultVoiceNameFor(language, country, variant);
        return support;
    }
    @Override public final List<Voice> onGetVoices() {
        ArrayList<Voice> voices = new ArrayList<>();
        // All four voices are listed at normal quality and latency, none needing a network
        // connection and none with extra features.
        for (int i = 0; i < voiceNames.length; i++) voices.add(
                new Voice(voiceNames[i], locales[i], Voice.QUALITY_NORMAL,
                        Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        return voices;
    }
    @Override public final int onIsValidVoiceName(String voiceName) {
        return indexOfVoice(voiceName) >= 0 ? TextToSpeech.SUCCESS : TextToSpeech.ERROR;
    }
    @Override public final int onLoadVoice(String voiceName) {
        if (indexOfVoice(voiceName) < 0) return TextToSpeech.ERROR;
        this.voiceName = voiceName;
        return TextToSpeech.SUCCESS;
    }
    /**
     * English always gets the third voice. Otherwise, whatever the language, a Hong Kong country
     * gets the second voice and any other country the first.
     */
    @Override public final String onGetDefaultVoiceNameFor(String language, String country, String variant) {
        if (language.equals("eng") || language.equals("en")) return voiceNames[2];
        return country != null && (country.equals("HKG") || country.equals("HK")) ? voiceNames[1] : voiceNames[0];
    }

    @Override
    public final void onSynthesizeText(SynthesisRequest request, SynthesisCallback callback) {
        SpeechBackend speech;
        // Under the lock, the method cancels the idle shutdown, applies any waiting switch, and
        // creates a backend if none exists and the service is not shutting down. busy is set only
        // when a backend was obtained.
        synchronized (lock) {
            mainHandler.removeCallbacks(idleShutdownTask);
            if (idleSwitchPending && !busy) applyPendingSwitch();
            try {
                if (!shuttingDown && backend == null) backend = new SpeechBackend(this);
            } catch (Exception error) {
                Diagnostics.logError(this, "SunshineTTS", "Cannot initialize", error);
            }
            speech = backend;
            busy = speech != null;
        }
        // Without a backend, the request fails with ERROR_SERVICE and done is still called to end
        // it.
        if (speech == null) {
            callback.error(TextToSpeech.ERROR_SERVICE);
            callback.done();
            return;
        }
        int voice = indexOfVoice(request.getVoiceName());
        // A request voice that is not in the list falls back to the engine voice, and then to
        // index 0.
        if (voice < 0) voice = Math.max(0, indexOfVoice(voiceName));
        // Scale the framework's rate and pitch into the backend's 0..100 range.
        int rate = Math.max(0, Math.min(100, Math.round(request.getSpeechRate() / 4f)));
        // For example, the framework's normal rate 100 becomes round(25) = 25 and its normal pitch
        // 100 becomes 50, while a rate of 600 clamps to 100.
        int pitch = Math.max(0, Math.min(100, Math.round(request.getPitch() / 2f)));
        // Volume comes from a custom request parameter, which defaults to 100 when absent and is
        // clamped to 0..100.
        int nativeVolume = Math.max(0, Math.min(100, request.getParams().getInt(SunshineTtsService.VOLUME_PARAMETER, 100)));
        int requestId = requestCounter.incrementAndGet();
        int activeCount = activeRequests.incrementAndGet();
        long startedAt = SystemClock.elapsedRealtime();
        Diagnostics.logInfo(this, "SunshineChannel", "start channel=" + getChannelIndex()
                + " request=" + requestId + " uid=" + request.getCallerUid()
                + " voice=" + voice + " rate=" + rate + " pitch=" + pitch
                + " volume=" + nativeVolume + " active=" + activeCount);
        // The finally block runs even if synthesize throws. It decrements the active count, clears
        // busy, runs any switch deferred during this request and restarts the idle timer.
        try {
            speech.synthesize(request.getCharSequenceText().toString(), voice, rate, pitch, nativeVolume, callback);
        } finally {
            long elapsedMs = SystemClock.elapsedRealtime() - startedAt;
            int stillActive = activeRequests.decrementAndGet();
            Diagnostics.logInfo(this, "SunshineChannel", "end channel=" + getChannelIndex()
                    + " request=" + requestId + " elapsedMs=" + elapsedMs + " active=" + stillActive);
            synchronized (lock) {
                busy = false;
                applyPendingSwitch();
                scheduleIdleCheck();
            }
        }
    }

    @Override
    public final void onStop() {
        Diagnostics.logInfo(this, "SunshineChannel", "stop channel=" + getChannelIndex());
        // Reads the volatile field once without the lock and stops that backend, or does nothing
        // when there is none.
        SpeechBackend speech = backend;
        if (speech != null) speech.stop();
    }
    @Override public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Only keep-all-channels-warm is handled. Turning it on cancels a pending idle shutdown,
        // and turning it off starts the idle timer unless a request is running.
        if (!"keep-all-channels-warm".equals(key)) return;
        synchronized (lock) {
            if (storageContext.getSharedPreferences("speech-channels", Context.MODE_PRIVATE).getBoolean(
                    "keep-all-channels-warm",
                    false)) {
                mainHandler.removeCallbacks(idleShutdownTask);
            } else if (!busy) scheduleIdleCheck();
        }
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Diagnostics.logLifecycle(this, "SpeechChannel-" + getChannelIndex(), "trim-memory=" + level);
        String component = "channel=" + getChannelIndex();
        // Memory figures are logged only when diagnostics are enabled, and the Debug.getPss value
        // is in kilobytes.
        if (Diagnostics.isDiagnosticsEnabled(this)) {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                Log.w("SunshineMemory", "trim component=" + component + " level=" + level
                        + " pssKiB=" + Debug.getPss() + " availMem=" + memoryInfo.availMem
                        + " threshold=" + memoryInfo.threshold + " lowMemory=" + memoryInfo.lowMemory);
            }
        }
        // TRIM_MEMORY_UI_HIDDEN triggers neither branch, but higher levels such as
        // TRIM_MEMORY_BACKGROUND release an idle backend. At RUNNING_MODERATE, an idle backend
        // only gets scheduleProcessTask. A busy channel is left untouched at every level.
        if (level >= TRIM_MEMORY_RUNNING_LOW && level != TRIM_MEMORY_UI_HIDDEN) {
            synchronized (lock) {
                if (!busy) {
                    mainHandler.removeCallbacks(idleShutdownTask);
                    releaseBackend();
                }
            }
        } else if (level >= TRIM_MEMORY_RUNNING_MODERATE && level != TRIM_MEMORY_UI_HIDDEN) {
            synchronized (lock) { if (!busy && backend != null) backend.scheduleProcessTask(); }
        }
    }

    /**
     * Searches for an exact name match, and a null or unknown name gives -1.
     */
    public static int indexOfVoice(String wanted) {
        for (int i = 0; i < voiceNames.length; i++) if (voiceNames[i].equals(wanted)) return i;
        return -1;
    }

}
