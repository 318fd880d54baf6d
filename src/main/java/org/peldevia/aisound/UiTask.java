/*
 * Runnable that does one of several small jobs chosen by kind, casting owner and payload to the
 * types that case expects. Kind 0 hands a performance snapshot to its monitor, and kind 1 shows a
 * voice-preparation failure on the settings screen. Kind 2 writes the diagnostics report to a
 * cache file and posts the outcome to the UI thread as an ActionTask. Kind 3 unbinds a channel
 * binding and wakes its waiters, and any other kind starts binding a channel to its TTS service
 * class.
 */
package org.peldevia.aisound;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/**
 * 按 kind 分派的任务，带一个所有者和一个附加参数。
 */
public final class UiTask implements Runnable {
    /**
     * Selects the case in run; kinds 0 to 3 have their own branch and every other value falls to
     * the channel-bind branch.
     */
    public final int kind;
    /**
     * Its type depends on kind: monitor, settings activity, TTS service or channel binding.
     */
    public final Object owner;
    public final Object payload;

    public UiTask(final Object owner, final Object payload, final int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                final PerformanceMonitor monitor = (PerformanceMonitor) owner;
                final PerformanceMonitor.Snapshot snapshot = (PerformanceMonitor.Snapshot) payload;
                PerformanceMonitor.dispatchSnapshot(monitor, snapshot);
                return;
            }
            case 1: {
                final SettingsActivity activity = (SettingsActivity) owner;
                // payload must be an Exception here; its message, which may be null, follows the
                // fixed prefix.
                activity.showStatus("语音准备失败：" + ((Exception) payload).getMessage());
                return;
            }
            case 2: {
                final SettingsActivity activity = (SettingsActivity) owner;
                final Button button = (Button) payload;
                final Uri fileUri;
                // buildReport runs logcat and reads up to several megabytes, and this case does
                // that work itself before posting results with runOnUiThread.
                try {
                    final File outputFile = new File(activity.getCacheDir(), "sunshine-diagnostics.log");
                    // 覆盖旧文件，写入全新的诊断报告。
                    try (FileOutputStream outputStream
                                 = new FileOutputStream(outputFile, false)) {
                        outputStream.write(Diagnostics.buildReport(activity)
                                .getBytes(StandardCharsets.UTF_8));
                    }
                    // The URI carries only the file name; the provider under DIAGNOSTICS_AUTHORITY
                    // resolves it.
                    fileUri = Uri.parse(
                            "content://" + DIAGNOSTICS_AUTHORITY + "/" + outputFile.getName());
                } catch (final IOException ex) {
                    // ActionTask kind 1 receives the button and the IOException.
                    activity.runOnUiThread(new ActionTask(activity, button, ex, 1));
                    return;
                }
                // On success ActionTask kind 2 receives the button and the content URI.
                activity.runOnUiThread(new ActionTask(activity, button, fileUri, 2));
                return;
            }
            case 3: {
                final SunshineTtsService service = (SunshineTtsService) owner;
                final ChannelBinding binding = (ChannelBinding) payload;
                // Unbinding an already-unbound connection throws IllegalArgumentException, which
                // is ignored; bound is cleared either way, so a second run skips the unbind.
                if (binding.bound) {
                    try {
                        service.unbindService(binding);
                    } catch (final IllegalArgumentException ignored) {
                    }
                    binding.bound = false;
                }
                binding.binder = null;
                // 唤醒等待该通道的线程。
                binding.latch.countDown();
                return;
            }
            default: {
                final ChannelBinding binding = (ChannelBinding) owner;
                final CountDownLatch unavailable = (CountDownLatch) payload;
                // A destroyed service or retired binding releases the waiter at once without
                // attempting to bind.
                if (binding.service.destroyed || binding.retired) {
                    unavailable.countDown();
                    return;
                }
                boolean bindAccepted = false;
                try {
                    // An explicit intent with the TTS service action targets the binding's own
                    // service class; BIND_AUTO_CREATE creates that service if it is not running.
                    bindAccepted = binding.service.bindService(
                            new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE)
                                    .setClass(binding.service, binding.serviceClass),
                            binding, Context.BIND_AUTO_CREATE);
                } catch (final RuntimeException ex) {
                    Diagnostics.logError(binding.service, SunshineTtsService.ROUTING_LOG_TAG,
                            "Cannot bind channel=" + binding.channelIndex, ex);
                }
                // A refused bind and a thrown RuntimeException, which is logged only when
                // diagnostics are on, both reset the binding with reason bind-failed.
                if (!bindAccepted) {
                    binding.resetBinding(unavailable, "bind-failed");
                }
            }
        }
    }

    // 共享诊断日志所用内容提供者的 authority。
    private static final String DIAGNOSTICS_AUTHORITY = "org.peldevia.aisound.diagnostics";
}
