/*
 * Checks how often PerformanceMonitor samples while Robolectric's main looper is paused: every 30
 * s with the service alive and the switch on, every 2 s while a screen listener is attached, and
 * never with the switch off. It also checks the duration-weighted daily averages kept in the
 * "performance-stats" preferences, including when a new monitor is built from a fresh application
 * context. The last test checks that one sample counts worker memory and a CPU share. The helpers
 * run the looper and return the delay of the next scheduled task, so each asserted delay fixes the
 * current pace.
 */
package org.peldevia.aisound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PerformanceMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences appearance = app.getSharedPreferences("appearance", Context.MODE_PRIVATE);
    private final SharedPreferences stats = app.getSharedPreferences("performance-stats", Context.MODE_PRIVATE);
    /**
     * Collects every snapshot sent to the screen listener, in arrival order; screenVisit clears it
     * first, so its indexes start at 0.
     */
    private final List<PerformanceMonitor.Snapshot> seen = new ArrayList<>();
    /**
     * One listener instance is passed as both acquire arguments and as the release argument, so
     * all three calls name the same object.
     */
    private final PerformanceMonitor.Listener screen = seen::add;

    /** Runs the main looper until the worker has scheduled the next sample: its delay in ms, 0 if none. */
    private static long nextSample() throws InterruptedException {
        // The worker thread posts its next sample asynchronously, so this polls up to 2000 times
        // with 5 ms sleeps, about 10 s, before giving up with 0.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The delay is read on the paused clock. For example, a task due at uptime 32000 when
            // uptime is 2000 gives 30000. An empty queue reports zero, which gives a non-positive
            // value and keeps the loop polling.
            long delay = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
            if (delay > 0) return delay;
            Thread.sleep(5);
        }
        return 0;
    }

    private static long after(long ms) throws InterruptedException {
        // Advancing the clock runs the sample that falls due, and nextSample then reports the
        // delay to the sample after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return nextSample();
    }

    /** With sampling off nothing is in flight: nothing may be scheduled. */
    private static void assertStopped() {
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric reports Duration.ZERO for the next task time only when the main looper queue
        // is empty.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /** As SettingToggleListener 0 does. */
    private void toggle(boolean on) {
        // The stored switch is written before the monitor is told, so the monitor sees the new
        // value if it reads the preference.
        appearance.edit().putBoolean("background-performance-sampling", on).apply();
        PerformanceMonitor.get(app).setSamplingEnabled(on);
    }

    /** A new process's application: get() keeps one monitor per application context. */
    private Context newProcess() {
        return new ContextWrapper(app) {
            // Returning the wrapper itself gives get() a new application context, so it builds a
            // new monitor that must reload its state from the preferences.
            @Override public Context getApplicationContext() { return this; }
        };
    }

    /** The screen attaches, one sample at once and one 2 s later, the screen leaves: the later snapshot. */
    private PerformanceMonitor.Snapshot screenVisit(PerformanceMonitor monitor) throws Exception {
        seen.clear();
        // Acquiring takes one sample at once and schedules the next for 2000 ms later. After that
        // second sample, release leaves exactly two snapshots, and index 1 is the later one.
        monitor.acquire(screen, screen);
        assertEquals(2000, nextSample());
        assertEquals(2000, after(2000));
        monitor.release(screen);
        assertEquals(2, seen.size());
        return seen.get(1);
    }

    @Test
    public void paceFollowsScreenServiceAndSwitch() throws Exception {
        // The switch is off before the service is created, so creating it must schedule nothing.
        appearance.edit().putBoolean("background-performance-sampling", false).apply();
        ServiceController<SunshineTtsService> service = Robolectric.buildService(SunshineTtsService.class).create();
        assertStopped();
        toggle(true);
        // With the service alive and the switch on, samples come every 30000 ms.
        assertEquals(30000, nextSample());
        assertEquals(30000, after(30000));
        // Nothing is stored after the first 30 s step; after the second step the stored duration
        // is 60000.
        assertFalse(stats.contains("duration-ms"));
        assertEquals(30000, after(30000));
        assertEquals(60000, stats.getLong("duration-ms", 0));

        PerformanceMonitor monitor = PerformanceMonitor.get(app);
        monitor.acquire(screen, screen);
        assertEquals(2000, nextSample());
        assertEquals(2000, after(2000));
        monitor.release(screen);
        // The 2 s tick already scheduled still runs after release; only then does the pace fall
        // back to 30000.
        assertEquals(30000, after(2000));
        assertEquals(2, seen.size());

        toggle(false);
        assertStopped();
        // 64000 is 60000 plus the two 2000 ms steps taken while the screen was attached.
        assertEquals(64000, stats.getLong("duration-ms", 0));
        // With the switch off, even an attached screen schedules nothing, and a minute passes
        // without a new snapshot.
        monitor.acquire(screen, screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertStopped();
        assertEquals(2, seen.size());
        // Destroying the service ends it so that it does not carry over into later tests.
        service.destroy();
    }

    @Test
    public void dayAverageIsWeightedKeptAndStartsAfreshNextDay() throws Exception {
        // LocalDate's ISO form is what the stored "day" key is compared against.
        String today = LocalDate.now().toString();
        // Seeds 60 s of today's history that averages 90 MiB and 30 % CPU.
        stats.edit().putString("day", today).putLong("duration-ms", 60000)
                .putFloat("average-memory-mib", 90).putFloat("average-cpu-percent", 30).apply();
        PerformanceMonitor.Snapshot last = screenVisit(PerformanceMonitor.get(app));
        // The snapshot taken at attach reports the stored history unchanged.
        assertEquals(60000, seen.get(0).durationMs);
        assertEquals(90, seen.get(0).averageMemoryMiB, 1e-9);
        assertEquals(62000, last.durationMs);
        // The average is weighted by duration: 60 s at 90 plus 2 s at the new reading, divided by
        // 62000.
        assertEquals((90 * 60000 + last.memoryMiB * 2000) / 62000, last.averageMemoryMiB, 1e-9);
        assertEquals((30 * 60000 + last.cpuPercent * 2000) / 62000, last.averageCpuPercent, 1e-9);

        // The new monitor reloads its history from preferences; the averages there are floats,
        // hence the wider 1e-4 tolerance.
        PerformanceMonitor restarted = PerformanceMonitor.get(newProcess());
        restarted.acquire(screen, screen);
        nextSample();
        assertEquals(62000, seen.get(2).durationMs);
        assertEquals(last.averageMemoryMiB, seen.get(2).averageMemoryMiB, 1e-4);
        assertEquals(last.averageCpuPercent, seen.get(2).averageCpuPercent, 1e-4);
        restarted.release(screen);

        // A stored day other than today makes the next visit start over, so its duration is one 2
        // s step and its averages equal its own readings.
        stats.edit().putString("day", "2000-01-01").apply();
        last = screenVisit(PerformanceMonitor.get(newProcess()));
        assertEquals(today, last.day);
        assertEquals(2000, last.durationMs);
        assertEquals(last.memoryMiB, last.averageMemoryMiB, 1e-9);
        assertEquals(last.cpuPercent, last.averageCpuPercent, 1e-9);
    }

    @Test
    public void sampleCountsWorkerMemoryAndMachineCpuShare() throws Exception {
        SunshineTtsServiceBase[] channels = TestHost.install();
        // The registry is static: wait for this test's own worker, not one left by another test.
        for (int i = 0; i < 2000 && !workerStarted(channels[0]); i++) Thread.sleep(5);
        PerformanceMonitor monitor = PerformanceMonitor.get(app);
        monitor.acquire(screen, screen);
        nextSample();
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        // Burns 200 ms of this thread's CPU time between the two samples, so the second one
        // measures a positive CPU share.
        long busyUntil = threads.getCurrentThreadCpuTime() + 200_000_000L;
        while (threads.getCurrentThreadCpuTime() < busyUntil) { }
        after(2000);
        monitor.release(screen);
        channels[0].onDestroy();
        PerformanceMonitor.Snapshot last = seen.get(1);
        // Robolectric's Debug.getPss() is 0: the memory is the worker's.
        assertTrue(last.memoryMiB > 0);
        // The CPU figure is a share of the whole machine, so it must stay at or below 100.
        assertTrue(last.cpuPercent > 0 && last.cpuPercent <= 100);
    }

    private static boolean workerStarted(SunshineTtsServiceBase channel) {
        // processRegistry is read under SpeechBackend.instanceLock.
        synchronized (SpeechBackend.instanceLock) {
            return SpeechBackend.processRegistry.containsKey(channel.backend);
        }
    }
}
