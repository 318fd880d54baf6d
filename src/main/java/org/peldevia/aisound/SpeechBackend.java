/*
 * Runs speech requests against an external worker process started from the app's native library
 * directory, and talks to it over the process's stdin and stdout using 16-byte little-endian
 * framed messages. startProcess, reached through warmUp or ensureStarted and limited by a shared
 * two-permit semaphore, does several things in turn: it prepares the runtime, spawns the process,
 * starts a reader thread that fills a bounded frame queue, and checks a handshake. runSynthesis
 * sends one request frame and drains that queue, passing PCM chunks to the platform
 * SynthesisCallback, and retries once if the worker fails before any audio is delivered. stop and
 * preference changes hand their frame sends to a single-thread executor. A static registry of live
 * processes across instances decides when the server kill is run.
 */
package org.peldevia.aisound;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.os.SystemClock;
import android.os.UserManager;
import android.speech.tts.SynthesisCallback;
import android.speech.tts.TextToSpeech;
import android.system.ErrnoException;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

/** Owns one generated native runtime and one Wine stream-worker process. */
final class SpeechBackend implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Named message codes; the other codes in this class are written as literals at their call
     * sites.
     */
    private static final int MSG_CONFIG = 4;
    private static final int MSG_SHUTDOWN = 11;
    /**
     * Guards processRegistry, including the start-and-register step in startProcess.
     */
    public static final Object instanceLock = new Object();
    /**
     * Keyed by reference identity, so each backend instance has at most one entry, replaced on
     * every start.
     */
    public static final IdentityHashMap<SpeechBackend, Process> processRegistry =
            new IdentityHashMap<>();

    /**
     * Allows at most two process starts at once across all instances; the fair flag serves waiters
     * in arrival order.
     */
    public static final Semaphore startPermits = new Semaphore(2, true);

    /**
     * Serializes every write to stdin so frames from the synthesis thread, executor tasks and the
     * handshake never interleave.
     */
    public final Object processLock = new Object();
    /**
     * Starts at 1 because 0 is reserved in currentRequestId to mean no request in flight.
     */
    public final AtomicInteger requestCounter = new AtomicInteger(1);
    /**
     * Set by stop and cleared at the start of warmUp and runSynthesis; every wait loop polls it.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public final Context context;
    public final Controls controls;
    /**
     * Runs config, shutdown and cancel sends off the caller's thread in submission order; after
     * close, execute is rejected and those rejections are swallowed.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public volatile OutputStream stdin;
    /**
     * Replaced by a fresh queue on every start; with capacity 64, the reader blocks on put when
     * the consumer falls behind.
     */
    private volatile BlockingQueue<SynthesisResult> frames;
    /**
     * Set only by close; once true, no new process is started.
     */
    public volatile boolean stopped;
    /**
     * Holds the id of the in-flight request, or 0 when idle; stop reads it to address the cancel
     * frame.
     */
    public volatile int currentRequestId = 0;
    private volatile Process process;
    public File runtimeDir;
    public Thread readerThread;

    /**
     * While the user has not unlocked the device, switches to device-protected storage so
     * preferences and files stay reachable; otherwise uses the application context. Registers
     * itself as a preference listener, and close removes it.
     */
    public SpeechBackend(Context requestContext) throws IOException, JSONException {
        boolean protectedScope = false;
        UserManager userManager = requestContext.getSystemService(UserManager.class);
        if (userManager != null && !userManager.isUserUnlocked()) {
            protectedScope = true;
        }
        context = protectedScope ? requestContext.createDeviceProtectedStorageContext()
                : requestContext.getApplicationContext();
        controls = new Controls(context);
        controls.preferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Starts the worker ahead of a request. A failure is only logged, and any partly started
     * process is torn down, with a server kill if no other instance still has a process.
     */
    public final synchronized void warmUp() {
        if (stopped || process != null) {
            return;
        }
        // A stop() left over from an earlier request must not cancel this start.
        cancelled.set(false);
        try {
            ensureStarted();
        } catch (Exception failure) {
            terminateProcess(true);
            Diagnostics.logWarning(context, "SunshineTTS", "Warm-up deferred", failure);
        }
    }

    /**
     * Sets stopped first so a start loop running concurrently gives up, then cancels, kills,
     * unregisters and shuts the executor. Because it is synchronized, it waits for a running
     * synthesize to return.
     */
    public final synchronized void close() {
        stopped = true;
        stop();
        terminateProcess(false);
        controls.preferences.unregisterOnSharedPreferenceChangeListener(this);
        executor.shutdownNow();
    }

    /**
     * Callers are expected to hold a startPermits permit, as ensureStarted does. Any earlier
     * process is killed first, without a server kill.
     */
    public final void startProcess()
            throws ErrnoException, IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        terminateProcess(false);
        runtimeDir = RuntimeInstaller.prepare(context);
        // Host paths are passed as Z: drive paths with backslashes, e.g.
        // /a/b/guest/AiSoundStreamWorker.exe becomes Z:\a\b\guest\AiSoundStreamWorker.exe.
        String driveWorker =
                "Z:" + new File(runtimeDir, "guest/AiSoundStreamWorker.exe")
                        .getAbsolutePath().replace('/', '\\');
        String driveVoices = "Z:" + new File(runtimeDir, "voices")
                .getAbsolutePath().replace('/', '\\');
        ProcessBuilder builder = new ProcessBuilder(
                context.getApplicationInfo().nativeLibraryDir + "/libwine.so",
                driveWorker, driveVoices);
        builder.environment().putAll(RuntimeInstaller.environment(context, runtimeDir));
        builder.directory(runtimeDir);
        File engineLog = new File(context.getFilesDir(), "engine.log");
        if (Diagnostics.isDiagnosticsEnabled(context)) {
            // Truncates the log once it exceeds 4,194,304 bytes; the check runs only at start, so
            // the log can grow past that during one run.
            if (engineLog.length() > 4L * 1024L * 1024L) {
                new FileOutputStream(engineLog).close();
            }
            builder.redirectError(ProcessBuilder.Redirect.appendTo(engineLog));
        } else {
            // Discards stderr when diagnostics are off.
            builder.redirectError(ProcessBuilder.Redirect.to(new File("/dev/null")));
        }
        Process started;
        // Starting and registering under one lock means another instance's terminateProcess never
        // sees an empty registry while this process is coming up, so it cannot kill the server
        // under it.
        synchronized (instanceLock) {
            started = builder.start();
            process = started;
            processRegistry.put(this, started);
        }
        stdin = started.getOutputStream();
        BlockingQueue<SynthesisResult> queue = new ArrayBlockingQueue<>(64);
        frames = queue;
        // The reader must be running before the handshake, because awaitFrame reads from the queue
        // it fills.
        readerThread = new Thread(new ActionTask(this, started, queue, 0), "speech-pcm");
        readerThread.start();

        // The handshake payload is 68 bytes: int 2 followed by the ASCII schema hash, with any
        // unused tail left zero. The worker must echo these exact bytes with code 2 and then send
        // code 10. Both waits share one 5-second deadline.
        byte[] schemaHash = ByteBuffer.allocate(68)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(2)
                .put(controls.schemaHash.getBytes(StandardCharsets.US_ASCII))
                .array();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        sendFrame(1, 0, schemaHash);
        SynthesisResult hello = awaitFrame(deadline);
        if (hello.code != 2 || !Arrays.equals(hello.data, schemaHash)) {
            throw new IOException("朗读控制版本不匹配");
        }
        SynthesisResult ready = awaitFrame(deadline);
        if (ready.code != 10) {
            throw new IOException("语音初始化失败");
        }
        // After a successful start, deletes every other directory named runtime- plus 16 hex
        // digits under the device-protected files directory, skipping the one in use; a failed
        // delete is only logged.
        Context storageContext = context.createDeviceProtectedStorageContext();
        File currentRuntime = runtimeDir;
        File[] runtimeRoots = storageContext.getFilesDir().listFiles();
        if (runtimeRoots != null) {
            for (File candidate : runtimeRoots) {
                if (candidate.equals(currentRuntime)
                        || !candidate.getName().matches("runtime-[0-9a-f]{16}")) {
                    continue;
                }
                try {
                    Files.walkFileTree(candidate.toPath(), new DeleteVisitor());
                } catch (IOException failure) {
                    Diagnostics.logWarning(
                            context, "SunshineTTS", "Cannot remove old generated runtime",
                            failure);
                }
            }
        }
    }

    /**
     * Clears the shared fields before killing, so senders see stdin as null and fail fast; then
     * interrupts the reader, force-kills the process and closes its input pipe.
     */
    public final void terminateProcess(boolean stopServer) {
        Process running = process;
        process = null;
        stdin = null;
        Thread reader = readerThread;
        if (reader != null) {
            reader.interrupt();
            readerThread = null;
        }
        if (running != null) {
            running.destroyForcibly();
            try {
                running.getOutputStream().close();
            } catch (IOException ignored) {
            }
        }
        synchronized (instanceLock) {
            processRegistry.remove(this);
            // Entries matched by ProcessExitedPredicate are dropped so they do not count toward
            // the emptiness check below.
            processRegistry.values().removeIf(new ProcessExitedPredicate());
            // The server kill runs only when asked for, when a runtime directory exists and when
            // no backend still has a registered process.
            if (stopServer && runtimeDir != null && processRegistry.isEmpty()) {
                try {
                    ProcessBuilder builder = new ProcessBuilder(
                            context.getApplicationInfo().nativeLibraryDir + "/libwineserver.so", "-k");
                    builder.environment().putAll(RuntimeInstaller.environment(context, runtimeDir));
                    Process server = builder.start();
                    // Waits up to 2 seconds for the kill command, then force-kills it; every
                    // failure here is ignored.
                    if (!server.waitFor(2, TimeUnit.SECONDS)) {
                        server.destroyForcibly();
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Polls in 100 ms slices, so a stop is noticed within about that time. Error results queued by
     * the reader are rethrown here; running out of time throws an IOException.
     */
    public final SynthesisResult awaitFrame(long deadline) throws IOException, InterruptedException {
        while (System.nanoTime() < deadline) {
            if (cancelled.get()) {
                throw new IOException("已停止初始化");
            }
            SynthesisResult result = frames.poll(100, TimeUnit.MILLISECONDS);
            if (result == null) {
                continue;
            }
            if (result.error != null) {
                throw result.error;
            }
            return result;
        }
        throw new IOException("语音响应超时");
    }

    /**
     * Queues a BackendProcessTask with argument 0 for the current process; does nothing when there
     * is no process, or once the executor is shut down.
     */
    public final void scheduleProcessTask() {
        Process running = process;
        if (running != null) {
            try {
                executor.execute(new BackendProcessTask(this, running, 0));
            } catch (RejectedExecutionException ignored) {
            }
        }
    }

    /**
     * Sends only if the backend still owns the given process, so a task queued for a process that
     * has since been replaced does nothing; send errors are ignored.
     */
    public static void sendShutdown(SpeechBackend backend, Process running) {
        synchronized (backend.processLock) {
            if (backend.process != running) {
                return;
            }
            try {
                backend.sendFrame(MSG_SHUTDOWN, 0, new byte[0]);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Uses the same ownership guard and pushes the current serialized controls; any failure,
     * including serialization, is ignored.
     */
    public static void sendConfig(SpeechBackend backend, Process running) {
        synchronized (backend.processLock) {
            if (backend.process != running) {
                return;
            }
            try {
                backend.sendFrame(MSG_CONFIG, 0, backend.controls.serialize());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Fails with an IOException when no process is running or it was terminated. The monitor is
     * reentrant, so the static senders can call this while already holding processLock.
     */
    public final void sendFrame(int code, int requestId, byte[] payload) throws IOException {
        synchronized (processLock) {
            OutputStream output = stdin;
            if (output == null) {
                throw new IOException("语音进程未就绪");
            }
            // Frame header: magic, message code, request id, payload length.
            output.write(
                    ByteBuffer.allocate(16)
                            .order(ByteOrder.LITTLE_ENDIAN)
                            .putInt(0x32535453)
                            .putInt(code)
                            .putInt(requestId)
                            .putInt(payload.length)
                            .array());
            // The header and payload are written under one lock and flushed together, so the
            // worker always sees a whole frame.
            output.write(payload);
            output.flush();
        }
    }

    /**
     * Fast path when the process is alive. Otherwise waits for a permit in 100 ms slices, checking
     * for cancellation between them so a stopped request is not stuck behind other starts. The
     * loop repeats only on a timeout and returns after one start attempt.
     */
    public final void ensureStarted()
            throws ErrnoException, IOException, InterruptedException, NoSuchAlgorithmException, JSONException {
        if (process != null && process.isAlive()) {
            return;
        }
        while (true) {
            if (!startPermits.tryAcquire(100, TimeUnit.MILLISECONDS)) {
                if (cancelled.get() || stopped) {
                    throw new IOException("语音启动已取消");
                }
                continue;
            }
            try {
                // Rechecks after acquiring, because a stop may have arrived while waiting.
                if (cancelled.get() || stopped) {
                    throw new IOException("语音启动已取消");
                }
                startProcess();
            } finally {
                // Released even when startProcess throws, so a failed start never leaks a permit.
                startPermits.release();
            }
            return;
        }
    }

    /**
     * Reads frames until the stream fails, looping over short reads for both the header and the
     * payload. Lengths outside 0 to 1,048,576 and a wrong magic value are treated as a protocol
     * error.
     */
    final void readFrames(Process running, BlockingQueue<SynthesisResult> queue) {
        try (InputStream input = running.getInputStream()) {
            byte[] header = new byte[16];
            while (true) {
                int headerRead = 0;
                while (headerRead < header.length) {
                    int read = input.read(header, headerRead, header.length - headerRead);
                    if (read < 0) {
                        throw new EOFException("语音进程已退出");
                    }
                    headerRead += read;
                }
                ByteBuffer frame = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int magic = frame.getInt();
                int code = frame.getInt();
                int requestId = frame.getInt();
                int length = frame.getInt();
                if (magic != 0x32535453 || length < 0 || length > 1024 * 1024) {
                    throw new IOException("语音协议错误");
                }
                byte[] payload = new byte[length];
                int bytesRead = 0;
                while (bytesRead < length) {
                    int read = input.read(payload, bytesRead, length - bytesRead);
                    if (read < 0) {
                        throw new EOFException("语音进程已退出");
                    }
                    bytesRead += read;
                }
                // A blocking put applies back-pressure to the worker when the queue is full.
                queue.put(new SynthesisResult(code, requestId, payload));
            }
        } catch (InterruptedException interrupted) {
            // An interrupt comes from terminateProcess; only the flag is restored, and no error is
            // queued.
            Thread.currentThread().interrupt();
        } catch (Exception failure) {
            try {
                // On end of stream or a protocol error, waits up to 1 second for the process to
                // exit so the log can show a real exit code.
                running.waitFor(1, TimeUnit.SECONDS);
                Object exitCode = running.isAlive() ? "running" : running.exitValue();
                // The exit counts as expected when the backend was closed or this process is no
                // longer the current one.
                boolean expected = stopped || process != running;
                Diagnostics.logWarning(context, "SunshineWorker",
                        "process-exit code=" + exitCode + " expected=" + expected, failure);
                IOException exit = new IOException(
                        "语音进程退出，code=" + exitCode, failure);
                // Queues the failure so any thread waiting in awaitFrame or runSynthesis receives
                // it as an IOException.
                queue.put(new SynthesisResult(exit));
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public final void runSynthesis(
            String text,
            int baseVoice,
            int rate,
            int pitch,
            int volume,
            SynthesisCallback speechCallback,
            SynthesisWakeLock wakeLock) {
        cancelled.set(false);
        // Text containing '|' must produce audio; a completion reply with nothing delivered is
        // then treated as an engine failure.
        boolean singing = text.codePoints().anyMatch(code -> code == '|');
        // allMatch is true on an empty stream, so empty text is also treated as blank and finished
        // without contacting the worker.
        boolean blank = text.codePoints().allMatch(new CharClassPredicate(0));
        long requestTime = SystemClock.elapsedRealtime();
        boolean callbackStarted = false;
        boolean delivered = false;
        // At most two attempts; the second runs only when the first failed before any audio was
        // delivered and nothing was cancelled.
        for (int attempt = 0; attempt < 2; attempt++) {
            // Each attempt gets a fresh id, and the reply check below rejects any frame that
            // carries a different one.
            int requestId = requestCounter.getAndIncrement();
            currentRequestId = requestId;
            Diagnostics.logInfo(
                    context, "SunshineStage",
                    "id=" + requestId + " stage=enter attempt=" + attempt
                            + " voice=" + baseVoice + " chars=" + text.length());
            try {
                if (stopped) {
                    throw new IOException("语音服务已关闭");
                }
                // The callback is started only once across attempts, in 16 kHz mono 16-bit format,
                // the same format every PCM frame is checked against. If start fails, the request
                // is cancelled without calling done.
                if (!callbackStarted) {
                    long callbackStart = SystemClock.elapsedRealtime();
                    callbackStarted = true;
                    if (speechCallback.start(16000, AudioFormat.ENCODING_PCM_16BIT, 1)
                            != TextToSpeech.SUCCESS) {
                        stop();
                        return;
                    }
                    Diagnostics.logInfo(
                            context, "SunshineStage",
                            "id=" + requestId + " stage=callback-start elapsedMs="
                                    + (SystemClock.elapsedRealtime() - requestTime)
                                    + " callbackMs=" + (SystemClock.elapsedRealtime() - callbackStart));
                }
                if (cancelled.get()) {
                    return;
                }
                if (blank) {
                    speechCallback.done();
                    Diagnostics.logInfo(
                            context, "SunshineTTS",
                            "Completed blank request id=" + requestId + " chars=" + text.length());
                    return;
                }
                byte[] serializedControls = controls.serialize();
                byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
                // Voice 3 is sent as voice 0 with an extra 16-byte block, making the header 32
                // bytes instead of 16.
                boolean joinRequest = baseVoice == 3;
                int synthVoice = joinRequest ? 0 : baseVoice;
                boolean workerReused = process != null && process.isAlive();
                long guestTime = SystemClock.elapsedRealtime();
                ensureStarted();
                Diagnostics.logInfo(
                        context, "SunshineStage",
                        "id=" + requestId + " stage=guest-ready elapsedMs="
                                + (SystemClock.elapsedRealtime() - requestTime)
                                + " guestStartMs=" + (SystemClock.elapsedRealtime() - guestTime)
                                + " reused=" + workerReused);
                if (cancelled.get()) {
                    return;
                }
                int headerSize = 16 + (joinRequest ? 16 : 0);
                // Keeps the request within 1,048,576 bytes, the same bound readFrames applies to
                // incoming frames; e.g. 32 + 200 + 1,048,400 = 1,048,632 is rejected.
                if (textBytes.length + serializedControls.length + headerSize > 1024 * 1024) {
                    throw new IOException("朗读文本过长");
                }
                // Layout: voice, rate, pitch and volume as little-endian ints, the optional extra
                // block, the serialized controls, then the UTF-8 text.
                ByteBuffer payload = ByteBuffer.allocate(headerSize + serializedControls.length + textBytes.length)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(synthVoice)
                        .putInt(rate)
                        .putInt(pitch)
                        .putInt(volume);
                if (joinRequest) {
                    // Extra header block carried only by join requests.
                    payload.putInt(0x314C5942).putInt(1).putInt(0).putInt(2);
                }
                payload.put(serializedControls).put(textBytes);
                byte[] request = payload.array();
                // Last cancellation check before sending; once the frame is out, cancellation is
                // settled through the worker's replies.
                if (cancelled.get()) {
                    return;
                }
                sendFrame(3, requestId, request);
                Diagnostics.logInfo(
                        context, "SunshineStage",
                        "id=" + requestId + " stage=request-sent elapsedMs="
                                + (SystemClock.elapsedRealtime() - requestTime)
                                + " payloadBytes=" + request.length);
                // Allows 5 seconds until the first frame; each PCM frame moves the deadline to 15
                // seconds from then, and a cancellation adds its own 2-second limit from when it
                // is first seen.
                long generationDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
                long cancellationDeadline = 0L;
                boolean firstFrame = false;
                boolean firstAudioCallback = false;
                while (true) {
                    // Renewed on every pass, roughly every 100 ms, for as long as frames are
                    // awaited.
                    wakeLock.renew();
                    boolean cancellationActivated = cancelled.get();
                    if (cancellationActivated && cancellationDeadline == 0L) {
                        cancellationDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
                    }
                    long readNow = System.nanoTime();
                    if (readNow > generationDeadline
                            || cancellationDeadline != 0L && readNow > cancellationDeadline) {
                        throw new IOException("语音音频等待超时");
                    }
                    SynthesisResult result = frames.poll(100, TimeUnit.MILLISECONDS);
                    if (result == null) {
                        continue;
                    }
                    if (result.error != null) {
                        throw result.error;
                    }
                    // A frame for any other request is fatal and takes the retry or error path
                    // below.
                    if (result.requestId != requestId) {
                        throw new IOException("语音请求序号错误");
                    }
                    if (result.code == 6) {
                        if (!firstFrame) {
                            Diagnostics.logInfo(
                                    context, "SunshineStage",
                                    "id=" + requestId + " stage=first-pcm-frame elapsedMs="
                                            + (SystemClock.elapsedRealtime() - requestTime)
                                            + " frameBytes=" + result.data.length);
                            firstFrame = true;
                        }
                        // PCM frames start with sample rate, channel count and bit depth.
                        ByteBuffer pcm = ByteBuffer.wrap(result.data).order(ByteOrder.LITTLE_ENDIAN);
                        // The short-circuit order reads the 12-byte header only after its length
                        // is checked, and an even remainder means whole samples; e.g. 12 + 3,200
                        // bytes is 100 ms at 32,000 bytes per second.
                        if (pcm.remaining() < 12
                                || pcm.getInt() != 16000
                                || pcm.getInt() != 1
                                || pcm.getInt() != 16
                                || (pcm.remaining() & 1) != 0) {
                            throw new IOException("语音音频格式错误");
                        }
                        // After a cancel, frames are still drained but dropped while the
                        // completion reply is awaited.
                        if (cancelled.get()) {
                            continue;
                        }
                        // Rounded down to even so no chunk splits a sample, e.g. 4,097 becomes
                        // 4,096.
                        int maxChunk = speechCallback.getMaxBufferSize() & ~1;
                        if (maxChunk < 2) {
                            throw new IOException("系统音频缓冲区无效");
                        }
                        // Starts after the 12-byte header; e.g. a frame of 8,204 bytes with a
                        // limit of 4,096 goes out as two chunks of 4,096.
                        for (int offset = 12; offset < result.data.length && !cancelled.get(); ) {
                            int chunk = Math.min(maxChunk, result.data.length - offset);
                            // Set before the call, so a failure after even partial delivery is
                            // never retried.
                            delivered = true;
                            if (!firstAudioCallback) {
                                Diagnostics.logInfo(
                                        context, "SunshineStage",
                                        "id=" + requestId + " stage=first-audio-callback elapsedMs="
                                                + (SystemClock.elapsedRealtime() - requestTime)
                                                + " bytes=" + chunk);
                                firstAudioCallback = true;
                            }
                            if (speechCallback.audioAvailable(result.data, offset, chunk)
                                    != TextToSpeech.SUCCESS) {
                                // stop sets cancelled, which ends this loop and queues a cancel
                                // frame for the worker.
                                stop();
                            }
                            offset += chunk;
                        }
                        generationDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
                    } else if (result.code == 7 || result.code == 9) {
                        // Codes 7 and 9 end the request. When it was cancelled, done is not
                        // called; otherwise code 9, or silent text containing '|', is an error.
                        boolean stopIssued = cancelled.get();
                        if (!stopIssued) {
                            if (result.code == 9 || singing && !delivered) {
                                throw new IOException("引擎未完成朗读");
                            }
                            speechCallback.done();
                        }
                        Diagnostics.logInfo(
                                context, "SunshineStage",
                                "id=" + requestId + " stage=complete elapsedMs="
                                        + (SystemClock.elapsedRealtime() - requestTime)
                                        + " audioDelivered=" + delivered);
                        return;
                    } else if (result.code == 8) {
                        // Code 8 carries the worker's error message as UTF-8 text in its payload.
                        throw new IOException(new String(result.data, StandardCharsets.UTF_8));
                    } else {
                        throw new IOException("未知语音响应");
                    }
                }
            } catch (Exception failure) {
                // Every failure kills the process and may kill the server. The request is retried
                // only on the first attempt with no audio and no cancellation; otherwise it is
                // reported as ERROR_SYNTHESIS followed by done, unless it was cancelled.
                Diagnostics.logWarning(
                        context, "SunshineStage",
                        "id=" + requestId + " stage=error elapsedMs="
                                + (SystemClock.elapsedRealtime() - requestTime)
                                + " attempt=" + attempt + " audioDelivered=" + delivered, failure);
                terminateProcess(true);
                if (cancelled.get() || delivered || attempt != 0) {
                    Diagnostics.logError(context, "SunshineTTS", "Synthesis failed", failure);
                    if (!cancelled.get()) {
                        speechCallback.error(TextToSpeech.ERROR_SYNTHESIS);
                        speechCallback.done();
                    }
                    return;
                }
                Diagnostics.logWarning(context, "SunshineTTS", "Retrying before first PCM", failure);
            } finally {
                // Cleared on every exit from an attempt, so a later stop cannot send a cancel
                // frame for a finished request.
                currentRequestId = 0;
            }
        }
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences changedPreferences, String key) {
        Process running = process;
        if (running == null) {
            return;
        }
        try {
            executor.execute(new BackendProcessTask(this, running, 1));
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Not synchronized, so it can run while synthesize holds the monitor. The flag takes effect
     * within one 100 ms poll. The cancel frame, code 5, is sent from the executor after checking
     * under processLock that the same process and request are still current.
     */
    public final void stop() {
        cancelled.set(true);
        int requestId = currentRequestId;
        Process running = process;
        if (requestId != 0 && running != null) {
            try {
                executor.execute(() -> {
                    synchronized (processLock) {
                        if (process != running || currentRequestId != requestId) {
                            return;
                        }
                        try {
                            sendFrame(5, requestId, new byte[0]);
                        } catch (IOException ignored) {
                        }
                    }
                });
            } catch (RejectedExecutionException ignored) {
            }
        }
    }

    /**
     * Uses a volume of 100.
     */
    public final synchronized void synthesize(
            String text,
            int voice,
            int rate,
            int pitch,
            SynthesisCallback callback) {
        synthesize(text, voice, rate, pitch, 100, callback);
    }

    /**
     * The monitor allows one synthesis at a time per backend, and try-with-resources releases the
     * wake lock even if runSynthesis throws.
     */
    public final synchronized void synthesize(
            String text,
            int voice,
            int rate,
            int pitch,
            int volume,
            SynthesisCallback callback) {
        try (SynthesisWakeLock wakeLock = new SynthesisWakeLock(context)) {
            runSynthesis(text, voice, rate, pitch, volume, callback, wakeLock);
        }
    }

}
