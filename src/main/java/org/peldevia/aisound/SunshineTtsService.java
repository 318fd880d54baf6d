/*
 * Text-to-speech engine service that spreads clients over up to five speech channel services, each
 * reached through a ChannelBinding. Channels live in a fixed slot table. selectChannel sizes the
 * usable part of that table from current memory and picks a free or least-used slot.
 * releaseConnection undoes this per connection and retires unused channels other than slot 0. The
 * connectionsByBinder monitor guards both connection maps and the table. onCreate registers
 * receivers, enters the foreground when the user is unlocked and pre-binds channel 0; onDestroy
 * releases every connection and unbinds the channels.
 */
package org.peldevia.aisound;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.UserManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class SunshineTtsService extends Service {
    static final String VOLUME_PARAMETER = "org.peldevia.aisound.nativeVolume";
    static final String RUNTIME_CHANNEL = "sunshine-tts-runtime";
    static final String ROUTING_LOG_TAG = "SunshineRoute";
    static final String LIFECYCLE_LOG_TAG = "SunshineLifecycle";
    static final String[] VOICE_NAMES = SunshineTtsServiceBase.voiceNames;
    /**
     * Slot i of channels always binds channelClasses[i], and channelCount caps capacity.
     */
    public static final Class[] channelClasses = {SpeechChannelService.Primary.class, SpeechChannelService.Secondary.class, SpeechChannelService.Third.class, SpeechChannelService.Fourth.class, SpeechChannelService.Fifth.class};
    public static final int channelCount = channelClasses.length;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Its monitor is also the lock for connectionsByUid, channels and channel reference counts.
     */
    public final HashMap<IBinder, ClientConnection> connectionsByBinder = new HashMap<>();
    public final HashMap<Integer, ClientRecord> connectionsByUid = new HashMap<>();
    /**
     * A null entry is an empty slot; releaseConnection nulls the slot of a retired channel.
     */
    public final ChannelBinding[] channels = new ChannelBinding[channelClasses.length];
    /**
     * Number of leading slots selectChannel may use; onCreate sets a starting value, and every
     * selectChannel call recomputes it.
     */
    public int capacity = 1;
    public int connectionCount;
    public boolean foregroundAcquired;
    public SpeechDefaults defaults;
    public volatile boolean destroyed;
    public final ScreenStateReceiver screenReceiver = new ScreenStateReceiver();
    public final DefaultEngineObserver defaultEngineObserver = new DefaultEngineObserver(this, this.handler);
    public final UserUnlockReceiver userUnlockReceiver = new UserUnlockReceiver(this, 0);
    /**
     * Decides in onCreate whether the starting capacity is memory-based or a single channel.
     */
    public final boolean legacyCapacityPolicy = Build.VERSION.SDK_INT <= 37;
    public final TtsBinder binder = new TtsBinder(this);

    /**
     * Takes the first empty or unreferenced slot within capacity and, among referenced channels,
     * the one with the fewest references (the lower index wins a tie). A free slot wins unless
     * memory is short, in which case an existing channel is shared. Slots at or above a shrunken
     * capacity are not scanned, so their channels keep their current clients but get no new ones.
     */
    public final ChannelBinding selectChannel() {
        int previousCapacity = this.capacity;
        int updatedCapacity = computeCapacity();
        if (previousCapacity != updatedCapacity) {
            this.capacity = updatedCapacity;
            Diagnostics.logInfo(this, ROUTING_LOG_TAG, "capacity-adjusted from=" + previousCapacity + " to=" + updatedCapacity);
        }
        ChannelBinding leastUsed = null;
        int freeSlot = -1;
        for (int i = 0; i < this.capacity; i++) {
            ChannelBinding candidate = this.channels[i];
            if (candidate == null || candidate.refCount == 0) {
                if (freeSlot < 0) {
                    freeSlot = i;
                }
            } else if (leastUsed == null || candidate.refCount < leastUsed.refCount) {
                leastUsed = candidate;
            }
        }
        if (freeSlot >= 0) {
            if (leastUsed != null) {
                ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager == null) {
                    return leastUsed;
                }
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                // 134217728 bytes is 128 MiB. With 100 MiB available and a 90 MiB threshold the
                // limit is 128 MiB, so the least-used channel is reused instead of opening
                // another.
                if (memoryInfo.lowMemory || memoryInfo.availMem < Math.max(memoryInfo.threshold, 134217728L)) {
                    return leastUsed;
                }
            }
            // An unreferenced slot may still hold a channel (slot 0 is never retired), and that
            // channel is reused with its existing binding.
            if (this.channels[freeSlot] == null) {
                this.channels[freeSlot] = new ChannelBinding(this, freeSlot, channelClasses[freeSlot]);
            }
            return this.channels[freeSlot];
        }
        return leastUsed == null ? fallbackChannel() : leastUsed;
    }

    /**
     * Allows one channel plus one per 160 MiB (167772160 bytes) above the low-memory threshold,
     * never fewer than 2 or more than channelCount. For example, 800 MiB usable gives 1 + 5 = 6,
     * capped to 5, while 250 MiB usable gives 1 + 1 = 2.
     */
    public final int computeCapacity() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return 2;
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        if (memoryInfo.lowMemory) {
            return 2;
        }
        long usableMemory = Math.max(0L, memoryInfo.availMem - memoryInfo.threshold);
        return Math.min(channelCount, Math.max(2, 1 + (int) (usableMemory / 167772160L)));
    }

    /**
     * Creates slot 0 lazily under the lock; onCreate uses it to pre-bind this channel, and
     * releaseConnection never retires it.
     */
    public final ChannelBinding fallbackChannel() {
        synchronized (this.connectionsByBinder) {
            if (this.channels[0] == null) {
                this.channels[0] = new ChannelBinding(this, 0, channelClasses[0]);
            }
            return this.channels[0];
        }
    }

    /**
     * The identity check makes a repeat release, or a release of a connection no longer in the
     * map, a no-op, so binder death and service destruction can both call this. refCount counts
     * client records, so it drops only when a uid's last connection goes. At zero, a channel other
     * than slot 0 is marked retired before its slot is cleared, so waiters stop, and a UiTask is
     * posted to the main handler.
     */
    public final void releaseConnection(ClientConnection clientConnection, String reason) {
        synchronized (this.connectionsByBinder) {
            if (this.connectionsByBinder.get(clientConnection.binder) != clientConnection) {
                return;
            }
            this.connectionsByBinder.remove(clientConnection.binder);
            // Unlinking keeps binderDied from firing later for a connection that is already
            // removed.
            clientConnection.binder.unlinkToDeath(clientConnection, 0);
            clientConnection.clientRecord.connectionCount--;
            if (clientConnection.clientRecord.connectionCount == 0) {
                this.connectionsByUid.remove(clientConnection.uid);
                ChannelBinding channel = clientConnection.channel;
                channel.refCount--;
                if (channel.refCount == 0 && channel.channelIndex != 0) {
                    channel.retired = true;
                    this.channels[channel.channelIndex] = null;
                    this.handler.post(new UiTask(this, channel, 3));
                    Diagnostics.logInfo(this, ROUTING_LOG_TAG, "retire channel=" + channel.channelIndex);
                }
            }
            Diagnostics.logInfo(this, ROUTING_LOG_TAG, "release connection=" + clientConnection.connectionId + " uid=" + clientConnection.uid + " channel=" + clientConnection.channel.channelIndex + " reason=" + reason);
        }
    }

    /**
     * Failures are logged and swallowed, leaving the service running without foreground status.
     */
    public final void enterForeground() {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(new NotificationChannel(RUNTIME_CHANNEL, "阳光语音后台运行", NotificationManager.IMPORTANCE_LOW));
            }
            Notification.Builder builder = new Notification.Builder(this, RUNTIME_CHANNEL);
            builder.setSmallIcon(getApplicationInfo().icon).setContentTitle("阳光语音").setContentText("").setOngoing(true).setCategory(Notification.CATEGORY_SERVICE).setVisibility(Notification.VISIBILITY_SECRET).setShowWhen(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ServiceNotifications.applyForegroundBehavior(builder);
            }
            startForeground(19398, builder.build());
            Diagnostics.logLifecycle(this, "SunshineTtsService", "foreground-started");
        }
        catch (RuntimeException error) {
            Diagnostics.logError(this, LIFECYCLE_LOG_TAG, "Cannot enter foreground", error);
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Only the standard TTS service action gets the binder; any other intent, or a null one,
        // gets null.
        String action = intent != null ? intent.getAction() : null;
        Diagnostics.logLifecycle(this, "SunshineTtsService", "bind action=" + action);
        return TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE.equals(action) ? this.binder : null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Logging of memory state and recent process exit reasons, done only when diagnostics are
        // on; it changes no service state.
        if (Diagnostics.isDiagnosticsEnabled(this)) {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                Log.i("SunshineProcess", "start component=SunshineTtsService pid=" + android.os.Process.myPid() + " pssKiB=" + Debug.getPss() + " availMem=" + memoryInfo.availMem + " threshold=" + memoryInfo.threshold + " lowMemory=" + memoryInfo.lowMemory + " totalMem=" + memoryInfo.totalMem + " sdk=" + Build.VERSION.SDK_INT);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && activityManager != null) {
                try {
                    List<ApplicationExitInfo> exits = ExitReasons.getExitReasons(activityManager, getPackageName());
                    if (exits != null) {
                        for (ApplicationExitInfo exit : exits) {
                            Log.w("SunshineProcess", "previous-exit component=SunshineTtsService reason=" + exit.getReason() + "(" + Diagnostics.exitReasonName(exit.getReason()) + ") status=" + exit.getStatus() + " importance=" + exit.getImportance() + " timestamp=" + exit.getTimestamp() + " pssKiB=" + exit.getPss() + " rssKiB=" + exit.getRss() + " description=" + exit.getDescription());
                        }
                    }
                }
                catch (RuntimeException error) {
                    Log.w("SunshineProcess", "exit-history-unavailable", error);
                }
            }
        }
        Diagnostics.logLifecycle(this, "SunshineTtsService", "create");
        registerReceiver(this.userUnlockReceiver, new IntentFilter(Intent.ACTION_USER_UNLOCKED));
        IntentFilter screenFilter = new TtsIntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(this.screenReceiver, screenFilter);
        try {
            getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.TTS_DEFAULT_SYNTH), false, this.defaultEngineObserver);
        }
        catch (RuntimeException error) {
            Diagnostics.logWarning(this, LIFECYCLE_LOG_TAG, "Cannot observe default TTS", error);
        }
        // A missing UserManager counts as unlocked. Before unlock, credential-protected storage is
        // unavailable, so defaults come from device-protected storage, and both the foreground
        // start and the PerformanceMonitor acquire are skipped.
        UserManager userManager = (UserManager) getSystemService(Context.USER_SERVICE);
        boolean unlocked = userManager == null || userManager.isUserUnlocked();
        if (unlocked) {
            enterForeground();
        } else {
            Diagnostics.logLifecycle(this, "SunshineTtsService", "direct-boot-mode no-foreground-start");
        }
        Context storageContext = unlocked ? this : createDeviceProtectedStorageContext();
        this.defaults = new SpeechDefaults(storageContext);
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (unlocked) {
            PerformanceMonitor.get(this).acquire(this, null);
            // Records the acquire so that onDestroy releases only what was actually acquired.
            this.foregroundAcquired = true;
        }
        // Only a starting value, because selectChannel recomputes capacity on each call.
        this.capacity = this.legacyCapacityPolicy ? activityManager != null && activityManager.isLowRamDevice() ? 2 : computeCapacity() : 1;
        // Binds channel 0 before the first client arrives.
        fallbackChannel().bindIfNeeded();
        Diagnostics.logInfo(this, ROUTING_LOG_TAG, "created policy=app-uid capacity=" + this.capacity);
    }

    @Override
    public final void onDestroy() {
        Diagnostics.logLifecycle(this, "SunshineTtsService", "destroy");
        this.destroyed = true;
        synchronized (this.connectionsByBinder) {
            // Iterates over a copy because releaseConnection removes entries from the map. Java
            // monitors are reentrant, so its nested lock on the same map does not deadlock.
            for (ClientConnection connection : new ArrayList<>(this.connectionsByBinder.values())) {
                releaseConnection(connection, "service-destroy");
            }
        }
        ChannelBinding[] snapshot;
        synchronized (this.connectionsByBinder) {
            // The table is copied under the lock and unbound outside it. Retired channels were
            // already removed from the table, so they are not touched here.
            snapshot = this.channels.clone();
        }
        for (ChannelBinding channel : snapshot) {
            if (channel == null) continue;
            // Wakes threads blocked in awaitBinder so they stop waiting on this channel.
            channel.latch.countDown();
            if (channel.bound) {
                // unbindService throws IllegalArgumentException for a connection that is not
                // registered. Each cleanup step has its own try, so one failure does not skip the
                // rest.
                try {
                    unbindService(channel);
                }
                catch (IllegalArgumentException ignored) {
                }
                channel.bound = false;
            }
        }
        if (this.foregroundAcquired) {
            PerformanceMonitor.get(this).release(this);
        }
        try {
            unregisterReceiver(this.userUnlockReceiver);
        }
        catch (IllegalArgumentException ignored) {
        }
        try {
            unregisterReceiver(this.screenReceiver);
        }
        catch (IllegalArgumentException ignored) {
        }
        try {
            getContentResolver().unregisterContentObserver(this.defaultEngineObserver);
        }
        catch (RuntimeException ignored) {
        }
        try {
            stopForeground(true);
        }
        catch (RuntimeException ignored) {
        }
        super.onDestroy();
    }

    @Override
    public final void onRebind(Intent intent) {
        Diagnostics.logLifecycle(this, "SunshineTtsService", "rebind");
        super.onRebind(intent);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        Diagnostics.logLifecycle(this, "SunshineTtsService", "start action=" + action + " startId=" + startId);
        // The system restarts the service after it is killed.
        return START_STICKY;
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        Diagnostics.logLifecycle(this, "SunshineTtsService", "unbind");
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }
}
