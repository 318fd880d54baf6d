/*
 * Turns performance monitor snapshots into text for two views of the settings activity. One view
 * shows current memory and CPU. The other shows daily averages, the day and the monitored
 * duration. The visible text and the spoken content descriptions are built separately, and the
 * descriptions use speechPercent and different separators.
 */
package org.peldevia.aisound;

public final class PerformanceStatusListener implements PerformanceMonitor.Listener {
	public final SettingsActivity activity;

	public PerformanceStatusListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void changed(PerformanceMonitor.Snapshot snapshot) {
		// Text is only refreshed while the view is not focused by the screen reader
		if (!activity.performanceCurrentText.isAccessibilityFocused()) {
			activity.performanceCurrentText.setText("内存 " + SettingsActivity.formatValue(snapshot.memoryMiB, " MiB") + " · CPU " + SettingsActivity.formatValue(snapshot.cpuPercent, "%"));
		}
		if (!activity.performanceAverageText.isAccessibilityFocused()) {
			activity.performanceAverageText.setText("平均内存 " + SettingsActivity.formatValue(snapshot.averageMemoryMiB, " MiB") + " · CPU " + SettingsActivity.formatValue(snapshot.averageCpuPercent, "%") + '\n' + snapshot.day + " · 已统计 " + SettingsActivity.formatDuration(snapshot.durationMs) + "\n仅计实际监测时段，包含原生语音进程。");
		}
		// Descriptions are updated even while a view holds accessibility focus, so spoken values
		// stay current while the visible text stays fixed.
		activity.performanceCurrentText.setContentDescription("内存 " + SettingsActivity.formatValue(snapshot.memoryMiB, " MiB") + "；CPU " + SettingsActivity.speechPercent(snapshot.cpuPercent));
		activity.performanceAverageText.setContentDescription("平均内存 " + SettingsActivity.formatValue(snapshot.averageMemoryMiB, " MiB") + "；CPU " + SettingsActivity.speechPercent(snapshot.averageCpuPercent) + "。" + snapshot.day + "，已统计 " + SettingsActivity.formatDuration(snapshot.durationMs) + "。仅计实际监测时段，包含原生语音进程。");
	}
}
