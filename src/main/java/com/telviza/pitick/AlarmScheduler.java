/*
 * Places the daily alarm and a separate snooze alarm with AlarmManager. Both point at
 * AlarmReceiver with the fire action but use different request codes, so each can be replaced or
 * cancelled on its own. scheduleInternal computes the next local hour:minute after now, tries
 * setAlarmClock with AlarmWakeActivity as the tap target, and falls back to an exact idle-allowed
 * alarm. It then records the time, the method used and the scheduling stamp in preferences.
 * schedule also asks BackupJobService for a near-due backup job; scheduleAfterFire does not.
 */
package com.telviza.pitick;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 闹钟调度。优先用 setAlarmClock（系统"闹钟"档），失败时退回 setExactAndAllowWhileIdle。
 * 触发广播交给 AlarmReceiver。达成后再调度下一次（明天同一时刻）。
 */
public final class AlarmScheduler {

    public static final String ACTION_FIRE = "com.telviza.pitick.FIRE";
    /**
     * The request code separates PendingIntent slots: the same intent with another code is a
     * different alarm, so daily and snooze never overwrite each other, while FLAG_UPDATE_CURRENT
     * reuses an existing slot.
     */
    private static final int REQ_DAILY = 1001;
    private static final int REQ_SNOOZE = 1002;
    private static final int REQ_SHOW = 1004;

    /**
     * cancel only matches a PendingIntent with the same intent and request code, which is why
     * cancelSnooze and cancelAll rebuild it through this method.
     */
    private static PendingIntent firePi(Context ctx, int req) {
        Intent i = new Intent(ctx, AlarmReceiver.class);
        i.setAction(ACTION_FIRE);
        return PendingIntent.getBroadcast(ctx, req, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 闹钟面板点击时打开的界面：全屏唤醒页 AlarmWakeActivity。 */
    private static PendingIntent showPi(Context ctx) {
        Intent i = new Intent(ctx, AlarmWakeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return PendingIntent.getActivity(ctx, REQ_SHOW, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 下一个"今天/明天到点"的毫秒时间戳。 */
    public static long nextTrigger(int hour, int minute) {
        // Calendar.getInstance uses the device's default time zone, so hour and minute are local
        // wall-clock time.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Example: at 09:00:30 with hour 9 and minute 0, today's 09:00:00 has passed, so the
        // result is 09:00:00 the next day; an exact tie also rolls over.
        if (c.getTimeInMillis() <= System.currentTimeMillis()) {
            c.add(Calendar.DAY_OF_YEAR, 1); // 今天已过/正在响 → 排明天，绝不当场重触发自己
        }
        return c.getTimeInMillis();
    }

    /** 排下一次并安排 JobScheduler 保险，返回排定的绝对时间。 */
    public static long schedule(Context ctx, int hour, int minute) {
        return scheduleInternal(ctx, hour, minute, true);
    }

    /** 正式闹钟已经接住，只排下一次，不再另外安排 backup Job。 */
    public static long scheduleAfterFire(Context ctx, int hour, int minute) {
        return scheduleInternal(ctx, hour, minute, false);
    }

    private static long scheduleInternal(Context ctx, int hour, int minute, boolean scheduleBackup) {
        long next = nextTrigger(hour, minute);
        PendingIntent fire = firePi(ctx, REQ_DAILY);
        PendingIntent show = showPi(ctx);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // err stays empty when setAlarmClock succeeds, and method ends as "failed" only if both
        // calls throw.
        String method, err = "";
        try {
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(next, show), fire);
            method = "alarm-clock";
        } catch (Throwable t) {
            err = t.getClass().getSimpleName() + ":" + t.getMessage();
            try {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, fire);
                method = "exact-idle";
            } catch (Throwable t2) {
                err += " / " + t2.getClass().getSimpleName() + ":" + t2.getMessage();
                method = "failed";
            }
        }
        // Written even when both attempts failed, so nextAt holds the computed time while
        // alarmScheduleMethod records "failed".
        ctx.getSharedPreferences("pitick", 0).edit()
                .putLong("nextAt", next)
                .putString("alarmScheduleMethod", method)
                .putLong("alarmScheduledAt", System.currentTimeMillis())
                .apply();
        Reporter.diag(ctx, "alarmSchedule at=" + new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date(next))
                + " hh=" + hour + ":" + minute + " method=" + method + " error=" + err);
        if (scheduleBackup) {
            try { BackupJobService.scheduleAlarmBackup(ctx, hour, minute); } catch (Throwable t) {
                Reporter.diag(ctx, "alarmBackupSchedule ex=" + t);
            }
        }
        return next;
    }

    public static void snooze(Context ctx, int minutes) {
        // The multiplication is done in long because of the 60_000L literal; for example, 5
        // minutes gives 300000 ms.
        long t = System.currentTimeMillis() + minutes * 60_000L;
        PendingIntent fire = firePi(ctx, REQ_SNOOZE);
        PendingIntent show = showPi(ctx);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        try {
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(t, show), fire);
        } catch (Throwable th) {
            // Unlike scheduleInternal, a failure here is not caught and reaches the caller.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, fire);
        }
        Reporter.diag(ctx, "alarmSnooze minutes=" + minutes);
    }

    /** 看门狗：N 秒后发一次 WATCHDOG 广播。用独立的请求码 1003，不覆盖 snooze 槽。 */
    public static void scheduleWatchdog(Context ctx, int delaySec) {
        // delaySec * 1000L is computed in long. AlarmReceiver.onReceive returns without acting on
        // this action.
        try {
            Intent i = new Intent(ctx, AlarmReceiver.class);
            i.setAction("com.telviza.pitick.WATCHDOG");
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 1003, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            long t = System.currentTimeMillis() + delaySec * 1000L;
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
        } catch (Throwable ignored) {}
    }

    public static void cancelSnooze(Context ctx) {
        ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(firePi(ctx, REQ_SNOOZE));
    }

    /**
     * Rebuilds both fire intents to cancel the daily and snooze slots; the watchdog slot and the
     * backup job are not touched.
     */
    public static void cancelAll(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(firePi(ctx, REQ_DAILY));
        am.cancel(firePi(ctx, REQ_SNOOZE));
    }
}
