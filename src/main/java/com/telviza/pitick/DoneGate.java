/*
 * Stores the time of the last confirmed completion and reports whether it falls within the past 24
 * hours; AlarmReceiver calls markConfirmed on the done action.
 */
package com.telviza.pitick;

import android.content.Context;

/** 记录确认完成的时间；24 小时窗口内视为近期已完成。 */
public final class DoneGate {
    public static final long WINDOW_MS = 24L * 60L * 60L * 1000L;

    private DoneGate() {}

    public static void markConfirmed(Context ctx) {
        try {
            ctx.getSharedPreferences("pitick", 0)
                    .edit()
                    .putLong("lastConfirmedDoneAt", System.currentTimeMillis())
                    .apply();
        } catch (Throwable ignored) {}
    }

    public static boolean isRecentDone(Context ctx) {
        try {
            long last = ctx.getSharedPreferences("pitick", 0)
                    .getLong("lastConfirmedDoneAt", 0L);
            long now = System.currentTimeMillis();
            // A zero stamp, a stamp later than now, or one exactly 24 hours old or older all count
            // as not recent.
            return last > 0 && now >= last && now - last < WINDOW_MS;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
