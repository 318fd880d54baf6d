/*
 * Manages one binding to a speech channel service and lets worker threads wait for its binder.
 * bindIfNeeded posts a UiTask to the main handler to start a bind, and the ServiceConnection
 * callbacks then set or clear the binder and count down the current latch. Each bind attempt gets
 * a fresh CountDownLatch, so a reset carrying an older latch is ignored. The object's monitor
 * guards bound, bindRequested and latch, while binder and retired are volatile so awaitBinder can
 * read them without the lock.
 */
package org.peldevia.aisound;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class ChannelBinding implements ServiceConnection {
    public final int channelIndex;
    public final Class serviceClass;
    public final SunshineTtsService service;
    public volatile IBinder binder;
    public boolean bound;
    public boolean bindRequested;
    /**
     * Number of client records using this channel; releaseConnection decrements it under the
     * service's connectionsByBinder lock.
     */
    public int refCount;
    public CountDownLatch latch;
    /**
     * Set once the channel is dropped from the service's slot table; it stops new binds and makes
     * awaitBinder throw.
     */
    public volatile boolean retired;

    public ChannelBinding(SunshineTtsService service, int channelIndex, Class clazz) {
        this.service = service;
        this.latch = new CountDownLatch(1);
        this.channelIndex = channelIndex;
        this.serviceClass = clazz;
    }

    /**
     * Acts only if latch is still the current generation, so a late callback or waiter holding an
     * older latch cannot wipe a newer bind. Counting down wakes awaitBinder threads, and clearing
     * bindRequested lets the next bindIfNeeded start a new bind.
     */
    public final void resetBinding(CountDownLatch latch, String reason) {
        boolean shouldDispatchDisconnect;
        synchronized (this) {
            if (this.latch != latch) {
                return;
            }
            this.binder = null;
            shouldDispatchDisconnect = bound;
            bound = false;
            bindRequested = false;
            latch.countDown();
        }
        // Posted only when the channel had actually been bound, not after a bind that never
        // connected.
        if (shouldDispatchDisconnect) {
            service.handler.post(new WorkerTask(this, 3));
        }
        String message = "channel=" + this.channelIndex + " binding-reset reason=" + reason;
        if (Diagnostics.isDiagnosticsEnabled(this.service)) {
            Log.w(SunshineTtsService.ROUTING_LOG_TAG, message);
        }
    }

    /**
     * Waits up to 5 seconds in total, in slices of at most 250 ms. After a slice with no live
     * binder it resets the binding, which clears bindRequested, so the next loop posts a fresh
     * bind. A service that never connects therefore gets a new bind request about every 250 ms
     * until the deadline. A retired channel leaves the loop and throws.
     */
    public final IBinder awaitBinder() throws RemoteException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (!retired) {
            bindIfNeeded();
            CountDownLatch activeLatch;
            synchronized (this) {
                activeLatch = this.latch;
            }
            long remainingBudget = deadline - System.nanoTime();
            if (remainingBudget <= 0L) {
                throw new RemoteException("TTS channel binding timed out");
            }
            try {
                activeLatch.await(Math.min(remainingBudget, TimeUnit.MILLISECONDS.toNanos(250L)), TimeUnit.NANOSECONDS);
            }
            catch (InterruptedException interrupted) {
                // Restores the interrupt flag before turning the interruption into a
                // RemoteException for the binder caller.
                Thread.currentThread().interrupt();
                throw new RemoteException("TTS channel binding interrupted");
            }
            IBinder current = this.binder;
            // isBinderAlive rejects a binder whose remote process has died before its disconnect
            // callback has arrived.
            if (current != null && current.isBinderAlive() && !retired) {
                return current;
            }
            resetBinding(activeLatch, "dead-binder");
            if (System.nanoTime() < deadline) continue;
            throw new RemoteException("TTS channel unavailable");
        }
        throw new RemoteException("TTS channel retired");
    }

    /**
     * Starts at most one bind at a time: bindRequested stays true until resetBinding clears it,
     * and the new latch is the one that callbacks and waiters then use.
     */
    public final synchronized void bindIfNeeded() {
        if (!retired && binder == null) {
            if (!bindRequested) {
                bindRequested = true;
                latch = new CountDownLatch(1);
                service.handler.post(new UiTask(this, latch, 4));
            }
        }
    }

    @Override
    public final synchronized void onBindingDied(ComponentName componentName) {
        resetBinding(latch, "binding-died");
    }

    @Override
    public final synchronized void onNullBinding(ComponentName componentName) {
        resetBinding(latch, "null-binding");
    }

    @Override
    public final synchronized void onServiceConnected(ComponentName componentName, IBinder binder) {
        // A connection that arrives after retirement is not kept; the countdown only wakes
        // waiters, which then see retired and throw.
        if (retired) {
            latch.countDown();
            return;
        }
        this.binder = binder;
        bound = true;
        bindRequested = true;
        latch.countDown();
        Diagnostics.logInfo(this.service, SunshineTtsService.ROUTING_LOG_TAG, "ready channel=" + this.channelIndex);
    }

    @Override
    public final synchronized void onServiceDisconnected(ComponentName componentName) {
        resetBinding(latch, "disconnected");
    }
}
