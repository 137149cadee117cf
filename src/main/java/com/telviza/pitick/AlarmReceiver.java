/*
 * Handles two broadcasts, the scheduled fire action and the confirm-done action, and returns at
 * once for any other action, including the watchdog one. On done it records the confirmation,
 * clears the snooze slot, resets the attempt counter in the shared "pitick" preferences and
 * schedules the next daily alarm. On fire it starts the alarm service and the main screen, stamps
 * the fire time and date, increments the attempt counter and reschedules. BackupJobService reads
 * the lastFiredDate written here and skips a day the main alarm has already fired on.
 */
package com.telviza.pitick;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 闹钟触发 / 确认完成广播：拉起闹钟服务与全屏界面 + 再调度下一次。看门狗广播不做处理。 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        SharedPreferences sp = ctx.getSharedPreferences("pitick", 0);
        // String.valueOf turns a null action into the text "null", so the comparisons below never
        // see a null string.
        String action = intent == null ? "" : String.valueOf(intent.getAction());

        if (!AlarmScheduler.ACTION_FIRE.equals(action) && !"com.telviza.pitick.DONE".equals(action)) {
            return;
        }

        if ("com.telviza.pitick.DONE".equals(action)) {
            DoneGate.markConfirmed(ctx);
            AlarmScheduler.cancelSnooze(ctx);
            VpnDisconnectScheduler.cancel(ctx);
            Notifier.cancelFlow(ctx);
            // Resetting to 0 means the next fire counts from 1 again.
            sp.edit().putInt("attempts", 0).apply();
            AlarmScheduler.scheduleAfterFire(ctx, sp.getInt("hour", 9), sp.getInt("minute", 0));
            Reporter.upload(ctx, "done");
            if (sp.getBoolean("autoStopVpn", true)) VpnDisconnectScheduler.requestNow(ctx, "alarm-done");
            return;
        }

        // 新一次正式闹钟：清掉旧的延时唤醒槽
        AlarmScheduler.cancelSnooze(ctx);
        VpnDisconnectScheduler.cancel(ctx);
        sp.edit().remove("piOpenedAt").apply();

        // 自动拉起统一走 AutoLaunchGate（24h 最多 3 次）。
        final boolean allowAuto = AutoLaunchGate.remaining(ctx) > 0;

        try {
            Intent svc = new Intent(ctx, AlarmService.class);
            svc.putExtra("testOnly", false);
            // skipAuto becomes true once all three slots in the rolling 24-hour window are taken.
            svc.putExtra("skipAuto", !allowAuto);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(svc);
            else ctx.startService(svc);
        } catch (Throwable t) {
            Reporter.diag(ctx, "alarmServiceStartFail " + t);
        }

        // 同时拉起主界面的闹钟页
        try {
            Intent ui = new Intent(ctx, MainActivity.class);
            ui.putExtra("fromAlarm", true);
            ui.putExtra("showAlarm", true);
            ui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ctx.startActivity(ui);
        } catch (Throwable t) {
            Reporter.diag(ctx, "alarmUiStartFail " + t);
        }

        // 记录本次触发时间与日期，并累加尝试次数
        long now = System.currentTimeMillis();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(now));
        sp.edit().putLong("alarmFiredAt", now).putString("lastFiredDate", today).apply();
        int attempts = sp.getInt("attempts", 0) + 1;
        sp.edit().putInt("attempts", attempts).apply();
        // When the quota is exhausted, the notifier gets 0 instead of the attempt count.
        Notifier.show(ctx, allowAuto ? attempts : 0);
        Reporter.diag(ctx, "alarmFired seq=" + sp.getString("seq", "") + " allowAuto=" + allowAuto
                + " remaining=" + AutoLaunchGate.remaining(ctx) + " attempts=" + attempts);

        // nextTrigger moves a time at or before now to the next day, so rescheduling while this
        // alarm is still going cannot fire the same minute again.
        AlarmScheduler.scheduleAfterFire(ctx, sp.getInt("hour", 9), sp.getInt("minute", 0));
    }
}
