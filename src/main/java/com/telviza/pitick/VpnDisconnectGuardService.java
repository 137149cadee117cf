/*
 * Foreground service that watches an active Pi session and requests a VPN disconnect once
 * PiSessionTracker no longer keeps it. start launches it, onStartCommand enters the foreground and
 * restarts a 5-second check loop, and each check reads piSessionActive and asks shouldKeep on a
 * worker thread before acting on the main Handler. The service stops itself when no session is
 * active or once the disconnect has been requested, so it lives for at most one session.
 */
package com.telviza.pitick;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

/** 前台守护：Pi 会话期间每 5 秒检查一次，确认用户已离开就断开 VPN 并结束。 */
public class VpnDisconnectGuardService extends Service {
    public static final String CH = "pitick_guard";
    private static final long CHECK_MS = 5000L;
    private final Handler h = new Handler();

    public static void start(Context context) {
        try {
            Intent service = new Intent(context, VpnDisconnectGuardService.class);
            // From Android O a background start must be a foreground-service start, which
            // onStartCommand answers by calling startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(service);
            else context.startService(service);
        } catch (Throwable ignored) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            startForeground(Notifier.GUARD_ID, notif());
        } catch (Throwable t) {
            // If building the notification fails, an empty Notification still puts the service in
            // the foreground; a second failure is ignored.
            try { startForeground(Notifier.GUARD_ID, new Notification()); } catch (Throwable ignored) {}
        }
        // A repeated start replaces the pending check, so only one loop runs.
        h.removeCallbacksAndMessages(null);
        h.postDelayed(this::check, CHECK_MS);
        // Asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    /** 判断在后台线程做，结果交回主线程。 */
    private void check() {
        new Thread(() -> {
            boolean active = getSharedPreferences("pitick", MODE_PRIVATE).getBoolean("piSessionActive", false);
            // shouldKeep is consulted only while a session is active, so away is always false
            // without one.
            boolean away = active && !PiSessionTracker.shouldKeep(this, null, "guard");
            h.post(() -> {
                if (away) VpnDisconnectScheduler.requestNow(this, "guard-exit");
                // Leaving or having no session both end the service; only a session that is still
                // kept schedules the next check 5 s later.
                if (!active || away) {
                    Reporter.diag(this, "guard stop away=" + away);
                    try { stopForeground(true); } catch (Throwable ignored) {}
                    stopSelf();
                } else {
                    h.postDelayed(this::check, CHECK_MS);
                }
            });
        }).start();
    }

    private Notification notif() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            // Minimum importance and no sound keep the ongoing notification quiet.
            NotificationChannel c = new NotificationChannel(CH, "会话守护", NotificationManager.IMPORTANCE_MIN);
            c.setSound(null, null);
            nm.createNotificationChannel(c);
        }
        Intent i = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping opens MainActivity, with CLEAR_TOP reusing an existing instance.
        PendingIntent pi = PendingIntent.getActivity(this, 402, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CH) : new Notification.Builder(this);
        return b.setSmallIcon(de.blinkt.openvpn.R.drawable.pitick_ic_stat)
                .setContentTitle("Pi 会话守护中")
                .setContentText("离开 Pi 后自动断开加速器")
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        h.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
