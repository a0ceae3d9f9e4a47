/*
 * Runs as a foreground service whose loop lives on a main-looper Handler: onStartCommand posts a
 * ServiceTask, runWindowTask opens a window and schedules a ServiceTask for its end, and
 * endWindowTask schedules one for the next interval. windowActive and windowPeerNames belong to
 * the current window, while lastNotifiedAt outlives windows for the cooldown. Each loop step
 * rereads the enabled pref, so turning it off stops the service at the next window.
 */
package com.nordevex.baobab;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import app.chat.Mesh;
import app.chat.NearServiceListener;
import app.chat.NearStore;
import app.chat.NotifyCooldownCheck;
import app.chat.ServiceTask;
import app.nearby.NotificationHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import near.chat.NearMessenger;

/**
 * Keeps Near reachable while the app is closed (prefs baobab_near_background: enabled,
 * interval_min 15/30/60). Every interval it opens a radar window: the mesh advertises and
 * discovers, the cloud messages are pulled with their notifications, and when the window ends the
 * friends seen nearby are notified, each at most once per interval.
 */
public final class NearBackgroundService extends Service {

    /**
     * start uses startForegroundService from API 26, which requires startForeground soon after;
     * onStartCommand does that first.
     */
    public static final Companion Companion = new Companion();

    /**
     * Kept apart from NotificationHelper's ids 7101 to 7103 and 7105.
     */
    private static final int ID_FOREGROUND = 7104;
    /**
     * The window lasts one minute, or the whole interval when that is shorter.
     */
    private static final long WINDOW_MS = 60_000L;

    public boolean windowActive;
    /**
     * Peer id to name. Insertion order gives the order of names in the nearby notification; the
     * map is cleared when each window opens.
     */
    public final Map<String, String> windowPeerNames = new LinkedHashMap<>();
    /**
     * Lives as long as the service instance, so a recreated service forgets past notifications.
     */
    public final Map<String, Long> lastNotifiedAt = new HashMap<>();
    /**
     * 15 min until onStartCommand reads interval_min.
     */
    public long intervalMs = 15 * 60_000L;

    /**
     * On the main looper, so the window tasks run one at a time on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NearStore store;
    private Mesh mesh;

    public static final class Companion {

        private Companion() {
        }

        public void start(Context ctx) {
            Intent intent = new Intent(ctx, NearBackgroundService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }
        }
    }

    private SharedPreferences prefs() {
        return getSharedPreferences("baobab_near_background", MODE_PRIVATE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        store = new NearStore(this);
        NotificationHelper.createChannels(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new NotificationCompat.Builder(this, NotificationHelper.CHANNEL_BACKGROUND)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Baobab Near")
            .setContentText("Joignable en arrière-plan")
            .setOngoing(true)
            .setContentIntent(NotificationHelper.openIntent(this, null, null, false, ID_FOREGROUND))
            .build();
        // startForeground comes before the enabled check, because a service started with
        // startForegroundService must call it even when stopping at once.
        startForeground(ID_FOREGROUND, notification);
        if (!prefs().getBoolean("enabled", false)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // interval_min 30 gives 1,800,000 ms; 0 or a negative value is raised to 1 min.
        long minutes = prefs().getLong("interval_min", 15L);
        intervalMs = Math.max(1L, minutes) * 60_000L;
        // Drops any scheduled task, so a repeated start runs one loop, not two.
        handler.removeCallbacksAndMessages(null);
        handler.post(new ServiceTask(this, 1));
        return START_STICKY;
    }

    /** Opens a radar window: reachable and discovering, cloud pull with notifications. */
    public static void runWindowTask(NearBackgroundService svc) {
        if (!svc.prefs().getBoolean("enabled", false)) {
            svc.stopSelf();
            return;
        }
        svc.windowActive = true;
        svc.windowPeerNames.clear();
        try {
            // The mesh is created once and then reused by later windows.
            if (svc.mesh == null) {
                svc.mesh = new Mesh(svc, svc.store, new NearServiceListener(svc));
            }
            // A started session whose scan stopped (by endWindowTask) only resumes discovery.
            if (!svc.mesh.started) {
                svc.mesh.startSession();
            } else if (svc.mesh.active && !svc.mesh.scanning) {
                svc.mesh.startDiscovery();
            }
        } catch (Exception ignored) {
            // No radio (or no permission): the cloud pull still runs.
        }
        if (NearMessenger.isOnline(svc)) {
            NearMessenger.fetchUpdates(svc, svc.store, true, null);
        }
        // Interval 15 min: the window closes after 60 s; interval 1 min: also 60 s.
        svc.handler.postDelayed(new ServiceTask(svc, 0), Math.min(WINDOW_MS, svc.intervalMs));
    }

    /** Closes the window: notifies the friends seen in it, then waits for the next interval. */
    public static void endWindowTask(NearBackgroundService svc) {
        svc.windowActive = false;
        long now = System.currentTimeMillis();
        NotifyCooldownCheck due = new NotifyCooldownCheck(svc, now);
        List<String> names = new ArrayList<>();
        String onlyId = null;
        for (Map.Entry<String, String> e : svc.windowPeerNames.entrySet()) {
            String id = e.getKey();
            // A peer is listed only if it is a friend and NotifyCooldownCheck accepts it for this
            // time.
            if (svc.store.isFriend(id) && (Boolean) due.invoke(id)) {
                svc.lastNotifiedAt.put(id, now);
                names.add(e.getValue());
                // Holds the last accepted id, used only when exactly one name was accepted.
                onlyId = id;
            }
        }
        if (!names.isEmpty()) {
            NotificationHelper.showNearbyFriends(svc, names, names.size() == 1 ? onlyId : null);
        }
        if (svc.mesh != null) {
            try {
                svc.mesh.stopDiscovery();
            } catch (Exception ignored) {
            }
        }
        // Interval 15 min: rest = 900,000 - 60,000 = 840,000 ms, so a cycle takes 15 min; interval
        // 1 min gives 0.
        long rest = Math.max(0L, svc.intervalMs - Math.min(WINDOW_MS, svc.intervalMs));
        svc.handler.postDelayed(new ServiceTask(svc, 1), rest);
    }

    @Override
    public void onDestroy() {
        // Clears pending tasks first so no window step runs after the mesh is stopped.
        handler.removeCallbacksAndMessages(null);
        windowActive = false;
        if (mesh != null) {
            try {
                mesh.stopAll();
            } catch (Exception ignored) {
            }
            mesh = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service is only started.
        return null;
    }
}
