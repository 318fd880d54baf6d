package org.peldevia.aisound;

import android.content.Context;

/** SKELETON: to be written (issue 6). */
public final class PerformanceMonitor {
    public interface Listener {
        void changed(Snapshot snapshot);
    }

    public static final class Snapshot {
        public double memoryMiB;
        public double cpuPercent;
        public double averageMemoryMiB;
        public double averageCpuPercent;
        public String day;
        public long durationMs;
    }

    public static PerformanceMonitor get(Context context) {
        return new PerformanceMonitor();
    }

    public void acquire(Object owner, Listener listener) {
    }

    public void release(Object owner) {
    }

    public void setSamplingEnabled(boolean enabled) {
    }

    public static void sampleTick(PerformanceMonitor monitor) {
    }

    public static void dispatchSnapshot(PerformanceMonitor monitor, Snapshot snapshot) {
    }
}
