/*
 * The pending request is three prefs: vpnDisconnectPending, vpnDisconnectAt as an absolute time,
 * and vpnDisconnectReason. schedule and requestNow write them, the job service reads them back
 * through restoreIfPending, and only a successful stop or cancel clears them, so a request
 * survives restarts and failed attempts.
 */
package com.telviza.pitick;

import android.content.Context;
import android.content.SharedPreferences;

/** 唯一一个待执行的 VPN 断开请求，记在 prefs 里，由 VpnDisconnectJobService 到点执行。 */
public final class VpnDisconnectScheduler {
    private static final long RETRY_MS = 60_000L;

    private VpnDisconnectScheduler() {}

    public static void schedule(Context ctx, long delayMs, String reason) {
        // Stored as an absolute time so a job that runs early can work out the remaining delay.
        save(ctx, System.currentTimeMillis() + delayMs, reason);
        VpnDisconnectJobService.schedule(ctx, delayMs);
        Reporter.diag(ctx, "vpnDisconnect schedule delayMs=" + delayMs + " reason=" + reason);
    }

    public static void cancel(Context ctx) {
        clearPending(ctx);
        VpnDisconnectJobService.cancel(ctx);
        Reporter.diag(ctx, "vpnDisconnect cancel");
    }

    public static void restoreIfPending(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("pitick", Context.MODE_PRIVATE);
        if (!sp.getBoolean("vpnDisconnectPending", false)) return;
        // Stored at now plus 30 s and run now, left is 30000 and the job is rescheduled; at or
        // past the time it disconnects with the stored reason, or restore when none was saved.
        long left = sp.getLong("vpnDisconnectAt", 0L) - System.currentTimeMillis();
        if (left <= 0L) requestNow(ctx, sp.getString("vpnDisconnectReason", "restore"));
        else VpnDisconnectJobService.schedule(ctx, left);
    }

    /** 立即断开；断开结果回来之前保持 pending，失败则提示并 60 秒后重试。 */
    public static void requestNow(final Context ctx, final String reason) {
        // Stamping now makes any later restore see the request as due, so the retry job after a
        // failure calls requestNow again.
        save(ctx, System.currentTimeMillis(), reason);
        Reporter.diag(ctx, "vpnDisconnect request reason=" + reason);
        OpenVpnApi.stop(ctx, (ok, msg) -> {
            Reporter.diag(ctx, "vpnDisconnect result ok=" + ok + " msg=" + msg + " reason=" + reason);
            if (ok) {
                clearPending(ctx);
                // On success both the pending request and the Pi session state are cleared.
                PiSessionTracker.clear(ctx);
            } else {
                Notifier.showVpnStopFailed(ctx);
                // The pending prefs stay set; the retry job finds vpnDisconnectAt already past and
                // tries the stop again.
                VpnDisconnectJobService.schedule(ctx, RETRY_MS);
            }
        });
    }

    private static void save(Context ctx, long at, String reason) {
        ctx.getSharedPreferences("pitick", Context.MODE_PRIVATE).edit()
                .putBoolean("vpnDisconnectPending", true)
                .putLong("vpnDisconnectAt", at)
                .putString("vpnDisconnectReason", reason)
                .apply();
    }

    private static void clearPending(Context ctx) {
        ctx.getSharedPreferences("pitick", Context.MODE_PRIVATE).edit()
                .putBoolean("vpnDisconnectPending", false)
                .remove("vpnDisconnectAt")
                .remove("vpnDisconnectReason")
                .apply();
    }
}
