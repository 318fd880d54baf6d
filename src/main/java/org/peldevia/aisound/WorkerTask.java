/*
 * Background Runnable chosen by kind: 0 takes one performance sample, 1 feeds the runtime archive
 * into the decoder process for RuntimeUnpacker, 2 releases the TTS backend when it is idle, and
 * any other kind unbinds a channel binding.
 */
package org.peldevia.aisound;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 按 kind 分派的后台任务。
 */
public final class WorkerTask implements Runnable {
    public final int kind;
    public final Object target;

    public WorkerTask(final Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                final PerformanceMonitor monitor = (PerformanceMonitor) target;
                PerformanceMonitor.sampleTick(monitor);
                return;
            }
            case 1: {
                final RuntimeUnpacker unpacker = (RuntimeUnpacker) target;
                // 把归档资源写入解压进程的标准输入，写完后关闭两端。
                try (InputStream sourceStream = unpacker.assetStream;
                     OutputStream destinationStream = unpacker.process.getOutputStream()) {
                    final byte[] buffer = new byte[65536];
                    for (int len; (len = sourceStream.read(buffer)) != -1; ) {
                        destinationStream.write(buffer, 0, len);
                    }
                } catch (final IOException ex) {
                    unpacker.readError = ex;
                }
                return;
            }
            case 2: {
                final SunshineTtsServiceBase service = (SunshineTtsServiceBase) target;
                // busy is checked while holding service.lock, so the backend is not released while
                // it is marked busy.
                synchronized (service.lock) {
                    if (!service.busy) {
                        service.releaseBackend();
                    }
                }
                return;
            }
            default: {
                final ChannelBinding binding = (ChannelBinding) target;
                try {
                    // A binding that is already unbound makes unbindService throw
                    // IllegalArgumentException.
                    binding.service.unbindService(binding);
                } catch (final IllegalArgumentException alreadyUnbound) {
                    // 已经解绑时忽略。
                }
            }
        }
    }
}
