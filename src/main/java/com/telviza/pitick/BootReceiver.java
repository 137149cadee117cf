/*
 * For any broadcast it receives, if the alarm is enabled, it re-creates the periodic backup job,
 * clears the snooze slot, restores pending VPN work and schedules the next daily alarm with its
 * backup job. It then starts the keep-alive service when that setting is on or
 * KycLongGuard.isActive returns true. The two steps have separate try blocks, so a scheduling
 * failure does not stop the service start.
 */
package com.telviza.pitick;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

/** 收到开机等系统广播后重排闹钟与兜底任务，并按需启动保活服务。 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        SharedPreferences sp = ctx.getSharedPreferences("pitick", 0);
        if (!sp.getBoolean("enabled", true)) return;
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        try {
            BackupJobService.schedule(ctx);
            AlarmScheduler.cancelSnooze(ctx);
            VpnDisconnectScheduler.restoreIfPending(ctx);
            long next = AlarmScheduler.schedule(ctx, sp.getInt("hour", 9), sp.getInt("minute", 0));
            Reporter.diag(ctx, "alarmBootReschedule action=" + action + " nextAt=" + next);
        } catch (Throwable t) {
            Reporter.diag(ctx, "alarmBootReschedule ex=" + t);
        }
        try {
            if (sp.getBoolean("keepAlive", true) || KycLongGuard.isActive(ctx)) {
                Intent svc = new Intent(ctx, KeepAliveService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(svc);
                else ctx.startService(svc);
            }
        } catch (Throwable t) {
            Reporter.diag(ctx, "keepAlive boot-start ex=" + t);
        }
    }
}
