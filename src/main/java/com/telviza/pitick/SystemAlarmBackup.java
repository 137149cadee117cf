/*
 * Cancels the alarm's snooze slot through AlarmScheduler, ignoring any failure, and always logs
 * the reason.
 */
package com.telviza.pitick;

import android.content.Context;

/** 用户已进入 Pi：闹钟的再响槽不再需要。可重复调用。 */
public final class SystemAlarmBackup {
    private SystemAlarmBackup() {}

    public static void dismiss(Context ctx, String reason) {
        try { AlarmScheduler.cancelSnooze(ctx); } catch (Throwable ignored) {}
        Reporter.diag(ctx, "alarmBackup dismiss reason=" + reason);
    }
}
