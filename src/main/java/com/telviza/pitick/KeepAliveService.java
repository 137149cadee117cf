/*
 * Runs a foreground service that writes a heartbeat, re-arms the daily alarm (when reminders are
 * enabled or the KYC guard is active) and the backup jobs, and holds a partial wake lock only
 * while the KYC guard and a Pi session are both active. It does this every 30 minutes, or every
 * minute while a VPN disconnect is pending or the KYC guard is active. tick reposts itself on the
 * service's Handler, and onStartCommand clears earlier posts first so restarts never stack loops.
 * The service stops itself once neither the keepAlive preference nor the KYC guard holds. Swiping
 * the task away re-arms the alarms and restarts the service.
 */
package com.telviza.pitick;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

public class KeepAliveService extends Service {

    public static final String CH = "pitick_keepalive";
    /**
     * Every startForeground call uses this id, so each call replaces the same notification.
     */
    public static final int ID = 8820;

    /**
     * Normal tick interval of 30 minutes (1,800,000 ms).
     */
    private static final long CHECK_MS = 30 * 60 * 1000L;
    private final Handler h = new Handler();
    /**
     * Created lazily and not reference counted, so a single release frees it.
     */
    private PowerManager.WakeLock kycWakeLock;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            startForeground(ID, notif());
        } catch (Throwable t) {
            try {
                startForeground(ID, new Notification());
            } catch (Throwable ignored) {
            }
        }
        h.removeCallbacksAndMessages(null);
        tick();
        return START_STICKY;
    }

    /**
     * The heartbeat and wake-lock update run before the stop check, so a final tick still records
     * its time before the service stops.
     */
    private void tick() {
        heartbeat();
        updateKycWakeLock();
        try {
            // Reposting the notification each tick refreshes its text, such as the KYC remaining
            // time.
            startForeground(ID, notif());
        } catch (Throwable ignored) {
        }
        SharedPreferences sp = getSharedPreferences("pitick", MODE_PRIVATE);
        // Stops only when the KYC guard is inactive and keepAlive is explicitly false, since a
        // missing key keeps the service running. Returning here skips the repost, which ends the
        // loop.
        if (!KycLongGuard.isActive(this) && !sp.getBoolean("keepAlive", true)) {
            releaseKycWakeLock();
            try {
                stopForeground(true);
            } catch (Throwable ignored) {
            }
            stopSelf();
            return;
        }
        // Re-schedule the daily alarm on every tick so a dropped alarm
        // is restored without user action.
        reschedule();
        BackupJobService.schedule(this);
        // Restore a pending VPN-disconnect alarm if one is still due.
        try {
            if (sp.getBoolean("vpnDisconnectPending", false)) {
                VpnDisconnectScheduler.restoreIfPending(this);
            }
        } catch (Throwable ignored) {}
        // For example, a pending VPN disconnect with no guard gives 60,000 ms, and neither
        // condition gives 1,800,000 ms.
        long nextTickMs = CHECK_MS;
        try {
            if (sp.getBoolean("vpnDisconnectPending", false)) {
                nextTickMs = 60 * 1000L;
            }
            if (KycLongGuard.isActive(this)) {
                nextTickMs = Math.min(nextTickMs, 60 * 1000L);
            }
        } catch (Throwable ignored) {}
        h.postDelayed(new Runnable() {
            public void run() {
                tick();
            }
        }, nextTickMs);
    }

    /**
     * Holds the lock only while the guard is active, a Pi session is flagged active and time
     * remains; otherwise it releases the lock. An exception while reading state leaves needWake
     * false, so the lock is released.
     */
    private void updateKycWakeLock() {
        boolean needWake = false;
        long remainingMs = 0;
        try {
            SharedPreferences sp = getSharedPreferences("pitick", MODE_PRIVATE);
            needWake = (KycLongGuard.isActive(this) && sp.getBoolean("piSessionActive", false));
            remainingMs = KycLongGuard.remainingMs(this);
        } catch (Throwable ignored) {
        }
        if (!needWake || remainingMs <= 0) {
            releaseKycWakeLock();
            return;
        }
        try {
            if (kycWakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm == null) return;
                kycWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PiTick:KycLongVpn");
                kycWakeLock.setReferenceCounted(false);
            }
            if (kycWakeLock != null && !kycWakeLock.isHeld()) {
                // Never hold longer than the guard plus a refresh grace. The service
                // recomputes this every tick while the guard is active.
                kycWakeLock.acquire(Math.max(60 * 1000L, remainingMs + 60 * 1000L));
            }
        } catch (Throwable ignored) {
        }
    }

    private void releaseKycWakeLock() {
        try {
            if (kycWakeLock != null && kycWakeLock.isHeld()) kycWakeLock.release();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Written on every tick, so its age shows how long it has been since the loop last ran.
     */
    private void heartbeat() {
        try {
            SharedPreferences sp = getSharedPreferences("pitick", MODE_PRIVATE);
            sp.edit().putLong("keepAliveRunningAt", System.currentTimeMillis()).apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Re-arms the daily alarm at the stored hour and minute, defaulting to 9:00, when reminders
     * are enabled or the KYC guard is active. Failures are swallowed so a tick never aborts here.
     */
    private void reschedule() {
        try {
            SharedPreferences sp = getSharedPreferences("pitick", MODE_PRIVATE);
            if (sp.getBoolean("enabled", true) || KycLongGuard.isActive(this)) {
                AlarmScheduler.schedule(this,
                        sp.getInt("hour", 9),
                        sp.getInt("minute", 0));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * On API 26 and later the channel is created on every call; creating a channel that already
     * exists does not reset settings the user has changed.
     */
    private Notification notif() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            NotificationChannel c = new NotificationChannel(CH, "后台保活", NotificationManager.IMPORTANCE_MIN);
            c.setShowBadge(false);
            c.setSound(null, null);
            c.enableVibration(false);
            nm.createNotificationChannel(c);
        }
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(
                this, 401, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CH)
                : new Notification.Builder(this);

        SharedPreferences sp = getSharedPreferences("pitick", MODE_PRIVATE);
        // Zero-padded, so hour 9 and minute 5 show as 09:05.
        String when = String.format("%02d:%02d",
                sp.getInt("hour", 9),
                sp.getInt("minute", 0));
        // While the KYC guard is active, the notification shows its remaining time instead of the
        // daily reminder time.
        boolean guard = KycLongGuard.isActive(this);
        String title = guard ? "KYC长时保护运行中" : "派点提醒运行中";
        String text = guard ? ("剩余 " + KycLongGuard.remainingText(this) + "，临时切出最多等待5分钟") : ("每天 " + when + " 准时提醒");
        b.setSmallIcon(de.blinkt.openvpn.R.drawable.pitick_ic_stat)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pi)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setPriority(Notification.PRIORITY_MIN);
        return b.build();
    }

    // When the task is swiped away, re-schedule the daily alarm and the
    // backup jobs, and restart this service so the watchdog keeps running.
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Reporter.diag(this, "keepAlive taskRemoved reschedule");
        try {
            SharedPreferences sp = getSharedPreferences("pitick", MODE_PRIVATE);
            // Acts only when enabled is true; unlike reschedule, an active KYC guard alone does
            // not trigger this path.
            if (sp.getBoolean("enabled", true)) {
                AlarmScheduler.schedule(this,
                        sp.getInt("hour", 9),
                        sp.getInt("minute", 0));
                BackupJobService.schedule(this);
                BackupJobService.scheduleAlarmBackup(this,
                        sp.getInt("hour", 9),
                        sp.getInt("minute", 0));
                // Oreo+ requires startForegroundService for a foreground service.
                Intent svc = new Intent(this, KeepAliveService.class);
                if (Build.VERSION.SDK_INT >= 26) startForegroundService(svc);
                else startService(svc);
            }
        } catch (Throwable t) {
            Reporter.diag(this, "keepAlive taskRemoved ex=" + t);
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Releases the wake lock so it does not stay held after the service is destroyed.
        releaseKycWakeLock();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }
}
