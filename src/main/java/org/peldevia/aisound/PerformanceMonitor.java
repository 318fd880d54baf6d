/*
 * Keeps one process-wide monitor that owners start with acquire and stop with release. A tick
 * posted on the main handler hands a WorkerTask to a single-thread executor, so /proc is read off
 * the main thread. sampleTick gathers the figures without the lock and then, under the monitor's
 * lock, turns them into a Snapshot, posts a UiTask and books the next tick. dispatchSnapshot
 * passes a snapshot to the attached listeners only while monitoring still runs. The day's
 * time-weighted averages live in fields guarded by the instance, and are written to preferences
 * every minute and on stop.
 */
package org.peldevia.aisound;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Samples the memory (PSS) and CPU share of this process and the native speech processes while at
 * least one owner holds the monitor and background sampling is on, and keeps the day's averages,
 * weighted by the time really sampled, in preferences.
 */
public final class PerformanceMonitor {
    /**
     * Called by dispatchSnapshot after the monitor's lock is released, on the thread that calls
     * dispatchSnapshot.
     */
    public interface Listener {
        void changed(Snapshot snapshot);
    }

    /**
     * Built fresh by record for each sample: the sample's own figures, the day's averages so far,
     * the day key and the milliseconds those averages cover.
     */
    public static final class Snapshot {
        public double memoryMiB;
        public double cpuPercent;
        public double averageMemoryMiB;
        public double averageCpuPercent;
        public String day;
        public long durationMs;
    }

    // 页面可见时约 2 秒一次，后台约 30 秒一次；统计每分钟保存一次。
    private static final long LISTENER_INTERVAL_MS = 2000L;
    private static final long BACKGROUND_INTERVAL_MS = 30000L;
    private static final long SAVE_INTERVAL_MS = 60000L;

    /**
     * Guarded by the class lock that get synchronizes on.
     */
    private static PerformanceMonitor instance;

    private final Context context;
    private final SharedPreferences store;
    /**
     * Ticks and UI tasks go to the main looper, whichever thread schedules them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so samples never overlap and each one sees the jiffies the previous one
     * left.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // Posted on the main handler when a sample is due; the sample itself runs on the executor.
    private final Runnable tick = () -> executor.execute(new WorkerTask(this, 0));
    // Every owner with its listener (null when it has none). The fields below are guarded by this.
    private final Map<Object, Listener> owners = new IdentityHashMap<>();
    /**
     * Starts from the same "appearance" preference the settings screen writes; later changes
     * arrive only through setSamplingEnabled.
     */
    private boolean samplingEnabled;
    /**
     * True from start to stop; sampleTick and dispatchSnapshot drop their work when it is false.
     */
    private boolean running;
    // The previous sample of the running period: its time (-1 before the first), the CPU jiffies
    // per process ("self" or a pid) and of all CPUs together.
    private long lastSampleAt = -1;
    private Map<String, Long> lastJiffies = new HashMap<>();
    private long lastTotalJiffies;
    /**
     * Uptime of the last save; record saves again once 60 000 ms have passed since it.
     */
    private long lastSavedAt;
    private String day;
    private long durationMs;
    private double averageMemoryMiB;
    private double averageCpuPercent;

    /**
     * The stored averages come back as floats, so a restart loses the digits past float precision.
     */
    private PerformanceMonitor(Context context) {
        this.context = context;
        store = context.getSharedPreferences("performance-stats", Context.MODE_PRIVATE);
        samplingEnabled = context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .getBoolean("background-performance-sampling", true);
        day = store.getString("day", "");
        durationMs = store.getLong("duration-ms", 0L);
        averageMemoryMiB = store.getFloat("average-memory-mib", 0f);
        averageCpuPercent = store.getFloat("average-cpu-percent", 0f);
    }

    /** One monitor per process, that is per application context. */
    public static synchronized PerformanceMonitor get(Context context) {
        Context application = context.getApplicationContext();
        // A different application context gets a fresh monitor loaded from preferences.
        if (instance == null || instance.context != application) {
            instance = new PerformanceMonitor(application);
        }
        return instance;
    }

    /**
     * Adding an owner that is already present only replaces its listener. While sampling is off
     * the owner is still kept, so a later setSamplingEnabled(true) starts sampling for it.
     */
    public synchronized void acquire(Object owner, Listener listener) {
        owners.put(owner, listener);
        if (!samplingEnabled) return;
        if (!running) {
            start();
        } else if (listener != null) {
            // A screen that attaches gets figures at once.
            schedule(0);
        }
    }

    /**
     * Removing an unknown owner changes nothing; stop itself does nothing when not running.
     */
    public synchronized void release(Object owner) {
        owners.remove(owner);
        if (owners.isEmpty()) stop();
    }

    /**
     * Changes only the in-memory flag; the preference that the constructor reads is not written
     * here.
     */
    public synchronized void setSamplingEnabled(boolean enabled) {
        samplingEnabled = enabled;
        if (!enabled) {
            stop();
        } else if (!running && !owners.isEmpty()) {
            start();
        }
    }

    public static void sampleTick(PerformanceMonitor monitor) {
        // The figures are read outside the lock, so the main thread never waits for /proc.
        long now = SystemClock.uptimeMillis();
        long pssKiB = Debug.getPss();
        Map<String, Long> jiffies = new HashMap<>();
        putJiffies(jiffies, "self");
        List<Process> processes;
        // The registry is copied under SpeechBackend's lock, so the loop below does not touch it
        // while processes are added or removed.
        synchronized (SpeechBackend.instanceLock) {
            processes = new ArrayList<>(SpeechBackend.processRegistry.values());
        }
        for (Process process : processes) {
            String pid = String.valueOf(process.pid());
            // Debug.getPss gives this process in KiB, and each speech process adds the Pss from
            // its smaps_rollup; a process that cannot be read adds 0.
            pssKiB += processPssKiB(pid);
            putJiffies(jiffies, pid);
        }
        long totalJiffies = totalJiffies();
        // SimpleDateFormat is not thread-safe, so a new one is made per sample; the day follows
        // the default time zone.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        synchronized (monitor) {
            // Monitoring stopped while this sample was read.
            if (!monitor.running) return;
            // KiB to MiB: 204 800 KiB gives 200.0.
            Snapshot snapshot = monitor.record(now, pssKiB / 1024.0, jiffies, totalJiffies, today);
            monitor.handler.post(new UiTask(monitor, snapshot, 0));
            // With only null listeners, or none, the next sample comes after 30 s; with a listener
            // attached, after 2 s.
            monitor.schedule(monitor.listeners().isEmpty()
                    ? BACKGROUND_INTERVAL_MS : LISTENER_INTERVAL_MS);
        }
    }

    public static void dispatchSnapshot(PerformanceMonitor monitor, Snapshot snapshot) {
        List<Listener> listeners;
        // Listeners are called after the lock is released, so the executor's next record never
        // waits on the screen's work.
        synchronized (monitor) {
            // Sampling was switched off after this sample: the screen keeps its "off" wording.
            if (!monitor.running) return;
            listeners = monitor.listeners();
        }
        for (Listener listener : listeners) {
            listener.changed(snapshot);
        }
    }

    /**
     * Resetting lastSampleAt keeps the time spent stopped out of the averages; resetting
     * lastSavedAt puts the first save 60 s after the start.
     */
    private void start() {
        running = true;
        lastSampleAt = -1;
        lastSavedAt = SystemClock.uptimeMillis();
        schedule(0);
    }

    /**
     * The averages gathered since the last save are written here; a sample still being read finds
     * running false and is dropped.
     */
    private void stop() {
        if (!running) return;
        running = false;
        handler.removeCallbacks(tick);
        save();
    }

    /**
     * Removing first keeps at most one tick pending: an acquire with a listener replaces a pending
     * 30 s tick with an immediate one.
     */
    private void schedule(long delayMs) {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, delayMs);
    }

    /**
     * Owners that passed null keep sampling alive but get no callbacks.
     */
    private List<Listener> listeners() {
        List<Listener> listeners = new ArrayList<>();
        for (Listener listener : owners.values()) {
            if (listener != null) listeners.add(listener);
        }
        return listeners;
    }

    /**
     * CPU is the share of all CPUs' jiffies: 30 jiffies used out of 400 passed gives 7.5. Averages
     * are weighted by elapsed time: 100 MiB over 60 000 ms, then 130 MiB over 30 000 ms, gives
     * (100·60 000 + 130·30 000) / 90 000 = 110 MiB.
     */
    private Snapshot record(long now, double memoryMiB, Map<String, Long> jiffies,
            long totalJiffies, String today) {
        double cpuPercent = 0;
        // The first sample of a period only sets the starting point and adds no time.
        long elapsed = lastSampleAt < 0 ? 0 : now - lastSampleAt;
        // If /proc/stat could not be read (total 0) or did not advance, this sample's CPU stays 0,
        // yet its time still counts below.
        if (elapsed > 0 && totalJiffies > lastTotalJiffies) {
            long used = 0;
            for (Map.Entry<String, Long> entry : jiffies.entrySet()) {
                // A process started since the previous sample counts from its start.
                Long before = lastJiffies.get(entry.getKey());
                // A process that has exited since the previous sample is missing from jiffies and
                // simply drops out of the sum.
                used += entry.getValue() - (before == null ? 0 : before);
            }
            cpuPercent = 100.0 * used / (totalJiffies - lastTotalJiffies);
        }
        // 跨天后重新统计，之前的平均值不带入当天。
        if (!today.equals(day)) {
            // The whole elapsed span of the sample that crosses midnight counts toward the new
            // day.
            day = today;
            durationMs = 0;
            averageMemoryMiB = 0;
            averageCpuPercent = 0;
        }
        if (elapsed > 0) {
            long total = durationMs + elapsed;
            averageMemoryMiB = (averageMemoryMiB * durationMs + memoryMiB * elapsed) / total;
            averageCpuPercent = (averageCpuPercent * durationMs + cpuPercent * elapsed) / total;
            durationMs = total;
        }
        // Even the first sample of a period sets these, so the next one has a base to subtract
        // from.
        lastSampleAt = now;
        lastJiffies = jiffies;
        lastTotalJiffies = totalJiffies;
        if (now - lastSavedAt >= SAVE_INTERVAL_MS) save();
        Snapshot snapshot = new Snapshot();
        snapshot.memoryMiB = memoryMiB;
        snapshot.cpuPercent = cpuPercent;
        snapshot.averageMemoryMiB = averageMemoryMiB;
        snapshot.averageCpuPercent = averageCpuPercent;
        snapshot.day = day;
        snapshot.durationMs = durationMs;
        return snapshot;
    }

    /**
     * apply writes in the background; the doubles are narrowed to floats for storage.
     */
    private void save() {
        store.edit()
                .putString("day", day)
                .putLong("duration-ms", durationMs)
                .putFloat("average-memory-mib", (float) averageMemoryMiB)
                .putFloat("average-cpu-percent", (float) averageCpuPercent)
                .apply();
        lastSavedAt = SystemClock.uptimeMillis();
    }

    private static String read(String path) {
        try {
            // The whole file is read as ASCII, and any IOException becomes null for the caller to
            // skip.
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.US_ASCII);
        } catch (IOException unreadable) {
            // The process has exited, or the file is not readable here.
            return null;
        }
    }

    /** utime + stime of one process; a process whose stat cannot be read is left out. */
    private static void putJiffies(Map<String, Long> jiffies, String pid) {
        String stat = read("/proc/" + pid + "/stat");
        if (stat == null) return;
        // After the command name (which may hold spaces) the state is the first field, utime the
        // 12th and stime the 13th.
        String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
        jiffies.put(pid, Long.parseLong(fields[11]) + Long.parseLong(fields[12]));
    }

    /**
     * Takes the first "Pss:" line: "Pss:   20480 kB" gives 20480. An unreadable file or one
     * without that line gives 0.
     */
    private static long processPssKiB(String pid) {
        String rollup = read("/proc/" + pid + "/smaps_rollup");
        if (rollup == null) return 0;
        for (String line : rollup.split("\n")) {
            if (line.startsWith("Pss:")) {
                return Long.parseLong(line.substring(4).trim().split(" ")[0]);
            }
        }
        return 0;
    }

    /** All CPUs' jiffies: user, nice, system, idle, iowait, irq, softirq, steal. */
    private static long totalJiffies() {
        String stat = read("/proc/stat");
        if (stat == null) return 0;
        String[] fields = stat.substring(0, stat.indexOf('\n')).trim().split("\\s+");
        long total = 0;
        for (int index = 1; index <= 8 && index < fields.length; index++) {
            total += Long.parseLong(fields[index]);
        }
        return total;
    }
}
