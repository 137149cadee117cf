/*
 * Keeps a timed "long protection" window during which the VPN stays connected, stored as an
 * absolute end time in the "pitick" preferences. start writes the window, keeps the foreground
 * service running and, if a session is open, points the disconnect scheduler at the window's end;
 * stop clears it and hands an open session back to the scheduler after 10 seconds. remainingMs
 * drives every status string and lazily deletes an expired window.
 */
package com.telviza.pitick;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * KYC 长时保护：开启后 2 / 3 小时内 VPN 保持连接。
 *
 * 这里负责：
 * - 开始时按剩余时间重新安排断开调度
 * - 停止时清空
 * - 设置页状态行 / 开关标题
 */
public final class KycLongGuard {
    public static final int[] OPTION_HOURS = {2, 3};
    public static final int DEFAULT_HOURS = 3;

    private static final String KEY_UNTIL = "kycLongProtectUntil";
    private static final String KEY_HOURS = "kycLongProtectHours";
    private static final long HOUR_MS = 60L * 60L * 1000L;
    /**
     * Cap of 3 × 3,600,000 = 10,800,000 ms; remainingMs never reports more than this, even if the
     * stored end time is further away.
     */
    private static final long MAX_MS = DEFAULT_HOURS * HOUR_MS;

    private KycLongGuard() {}

    public static boolean isActive(Context context) {
        return remainingMs(context) > 0L;
    }

    public static long remainingMs(Context context) {
        if (context == null) return 0L;
        SharedPreferences prefs = context.getSharedPreferences("pitick", Context.MODE_PRIVATE);
        long until = prefs.getLong(KEY_UNTIL, 0L);
        // A missing key reads as 0, which means no window was started or it was cleared.
        if (until <= 0L) return 0L;
        long left = until - System.currentTimeMillis();
        if (left <= 0L) {
            // Expired window: both keys are removed here on read, so later calls stop at the check
            // above.
            prefs.edit().remove(KEY_UNTIL).remove(KEY_HOURS).apply();
            return 0L;
        }
        return Math.min(left, MAX_MS);
    }

    public static void start(Context context, int hours) {
        // Any value other than 2 or 3, including 0 or negatives, falls back to 3 hours.
        if (hours < 2 || hours > 3) hours = DEFAULT_HOURS;
        // Cancels the pending disconnect job first, so it cannot drop the VPN while the new window
        // is being written.
        stopSessionDisconnectRetry(context);
        long until = System.currentTimeMillis() + hours * HOUR_MS;
        context.getSharedPreferences("pitick", Context.MODE_PRIVATE).edit()
                .putLong(KEY_UNTIL, until).putInt(KEY_HOURS, hours).putBoolean("kycProtect", true).apply();
        startKeepAlive(context);
        if (isSessionActive(context)) {
            // Disconnect is pushed out to the window's end, for example 3 h = 10,800,000 ms from
            // now.
            VpnDisconnectScheduler.schedule(context, remainingMs(context), "session-open-watchdog");
            VpnDisconnectGuardService.start(context);
        } else {
            // With no open session there is nothing to hold up, so any pending disconnect is
            // cancelled.
            VpnDisconnectScheduler.cancel(context);
        }
        Reporter.diag(context, "kycLongProtect start hours=" + hours + " remainingMs=" + remainingMs(context)
                + " session=" + isSessionActive(context));
    }

    public static void stop(Context context) {
        // Read before clear, because clear makes isActive false.
        boolean wasActive = isActive(context);
        clear(context);
        if (wasActive && isSessionActive(context)) {
            // 保护已关但会话仍在：10 秒后交给断开调度
            VpnDisconnectScheduler.schedule(context, 10000L, "session-open-watchdog");
        }
        startKeepAlive(context);
        Reporter.diag(context, "kycLongProtect stop wasActive=" + wasActive + " session=" + isSessionActive(context));
    }

    public static void clear(Context context) {
        if (context == null) return;
        context.getSharedPreferences("pitick", Context.MODE_PRIVATE).edit()
                .remove(KEY_UNTIL).remove(KEY_HOURS).apply();
    }

    public static String remainingText(Context context) {
        long ms = remainingMs(context);
        if (ms <= 0L) return "已结束";
        // Rounds up to whole minutes, with a minimum of 1. For example, 61,000 ms gives (61,000 +
        // 59,000) / 60,000 = 2, shown as "2分钟", and 3,600,000 ms gives 60, shown as "1小时0分".
        long totalMin = Math.max(1L, (ms + 59 * 1000L) / (60 * 1000L));
        long hours = totalMin / 60;
        long minutes = totalMin % 60;
        if (hours > 0) return hours + "小时" + minutes + "分";
        return minutes + "分钟";
    }

    public static String settingsLabel(Context context) {
        if (!isActive(context)) return "KYC长时VPN保护（2/3小时）";
        return "KYC长时VPN保护（剩余 " + remainingText(context) + "）";
    }

    public static String statusLine(Context context) {
        if (!isActive(context)) return "KYC长时保护：未开启";
        return "KYC长时保护：" + remainingText(context);
    }

    public static void startKeepAlive(Context context) {
        try {
            Intent service = new Intent(context, KeepAliveService.class);
            // From Android O on, a background start must use startForegroundService. Any failure
            // is swallowed, so callers never see an exception.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(service);
            else context.startService(service);
        } catch (Throwable ignored) {}
    }

    private static boolean isSessionActive(Context context) {
        return context.getSharedPreferences("pitick", Context.MODE_PRIVATE).getBoolean("piSessionActive", false);
    }

    private static void stopSessionDisconnectRetry(Context context) {
        try {
            VpnDisconnectJobService.cancel(context);
        } catch (Throwable ignored) {}
    }
}
