/*
 * Limits automatic launches to three per rolling 24 hours by storing accepted launch times as a
 * comma-separated list under autoLaunchTimes. tryAcquire takes a slot, while used and remaining
 * only count. Every public method is synchronized on the class, so the read-modify-write of the
 * list runs one call at a time within the process.
 */
package com.telviza.pitick;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/** 统一自动拉起门闸：24 小时内最多 3 次。 */
public final class AutoLaunchGate {
    public static final int MAX_AUTO = 3;
    private static final long WINDOW_MS = 24L * 60L * 60L * 1000L;

    private AutoLaunchGate() {}

    public static synchronized boolean tryAcquire(Context ctx) {
        SharedPreferences sp = sp(ctx);
        long now = System.currentTimeMillis();
        // valid drops stale stamps, so each save below also prunes old entries even when nothing
        // is added.
        long[] valid = valid(sp, now);
        // 距上次不足 60 秒视为同一轮，不再额外消耗配额。
        if (valid.length > 0 && now - valid[valid.length - 1] < 60_000L) {
            save(ctx, valid);
            return true;
        }
        if (valid.length >= MAX_AUTO) {
            save(ctx, valid);
            return false;
        }
        long[] next = new long[valid.length + 1];
        System.arraycopy(valid, 0, next, 0, valid.length);
        next[valid.length] = now;
        save(ctx, next);
        return true;
    }

    public static synchronized int used(Context ctx) {
        return valid(sp(ctx), System.currentTimeMillis()).length;
    }

    public static synchronized int remaining(Context ctx) {
        int left = MAX_AUTO - used(ctx);
        return left < 0 ? 0 : left;
    }

    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences("pitick", 0);
    }

    /**
     * Skips unparsable pieces, non-positive values, stamps later than now and stamps 24 hours old
     * or older; stored order is kept, and since tryAcquire appends, the last entry is the newest.
     */
    private static long[] valid(SharedPreferences sp, long now) {
        String raw = sp.getString("autoLaunchTimes", "");
        ArrayList<Long> out = new ArrayList<Long>();
        if (raw != null && raw.length() > 0) {
            String[] parts = raw.split(",");
            for (String p : parts) {
                try {
                    long v = Long.parseLong(p.trim());
                    if (v > 0 && now >= v && now - v < WINDOW_MS) out.add(v);
                } catch (Throwable ignored) {}
            }
        }
        long[] arr = new long[out.size()];
        for (int i = 0; i < out.size(); i++) arr[i] = out.get(i);
        return arr;
    }

    private static void save(Context ctx, long[] arr) {
        StringBuilder sb = new StringBuilder();
        for (long v : arr) {
            if (sb.length() > 0) sb.append(',');
            sb.append(v);
        }
        sp(ctx).edit().putString("autoLaunchTimes", sb.toString()).apply();
    }
}
