/*
 * Builds and posts the app's notifications: the silent alarm popup, the "waiting for accelerator"
 * ongoing notice, the done tip, the prompts to open the Pi app or OpenVPN, and warnings for a
 * blocked alarm or a failed VPN stop. Each kind has a fixed notification ID, so posting it again
 * replaces the earlier one, and cancelFlow clears them all together. showWaiting, showDoneTip and
 * showPiOpened post nothing unless the "flowNotifications" preference is on, while the others
 * always post. Each PendingIntent uses its own request code (201–210), so intents with the same
 * target stay separate under FLAG_UPDATE_CURRENT.
 */
package com.telviza.pitick;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public final class Notifier {
    /**
     * Channel settings are fixed once a channel exists, so changing sound or vibration here needs
     * a new channel ID.
     */
    public static final String CHANNEL = "pitick_alarm_v16";
    public static final String WAKE_CHANNEL = "pitick_wake";
    public static final String WAIT_CHANNEL = "pitick_wait";
    public static final String DONE_CHANNEL = "pitick_done";
    /**
     * IDs 8805, 8806 and 8808 are written as literals in showOpenVpnHelp, showLockTip and
     * showVpnStopFailed, and again in cancelFlow; change them in both places.
     */
    public static final int DONE_ID = 8803;
    public static final int WAKE_ID = 8804;
    public static final int WAIT_ID = 8802;
    public static final int ID = 8801;         // 点亮提醒
    public static final int ALARM_SERVICE_ID = 8810;
    public static final int PI_OPEN_ID = 8807;       // 自动打开 Pi 成功：需要你立刻手动点亮
    public static final int GUARD_ID = 8830;

    public static void ensureChannel(Context c) {
        // Channels exist only from Android O on. Older versions get their priority from
        // setPriority on the builder instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // 静音通道：只负责弹窗
        android.app.NotificationChannel ch = new android.app.NotificationChannel(CHANNEL,
                "点亮提醒（强提醒）", NotificationManager.IMPORTANCE_HIGH);
        ch.enableVibration(false);
        ch.setSound(null, null);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    public static void show(Context c, int attempt) {
        ensureChannel(c);
        SharedPreferences s = c.getSharedPreferences("pitick", Context.MODE_PRIVATE);
        boolean popup = s.getBoolean("popup", true);

        // 点通知/全屏弹窗：打开面板
        Intent open = new Intent(c, MainActivity.class).putExtra("autoOpen", true)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // pi (201) and piOpen (203) wrap the same Intent. Their different request codes make them
        // distinct PendingIntents, one for the full-screen popup and one for the tap and action.
        PendingIntent pi = PendingIntent.getActivity(c, 201, open, flags());
        PendingIntent piOpen = PendingIntent.getActivity(c, 203, open, flags());
        Intent done = new Intent(c, MainActivity.class).putExtra("autoDone", true)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent piDone = PendingIntent.getActivity(c, 202, done, flags());

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, CHANNEL) : new Notification.Builder(c);
        String body;
        // attempt 0 is the case where the automatic opens are used up. 1, or any negative value,
        // gives the first-reminder text, and for example 3 gives "这是第 3 次提醒".
        if (attempt == 0) {
            body = "24小时内3次自动打开额度已用完，请手动点“点亮闪电”";
        } else if (attempt > 1) {
            body = "还没点亮？这是第 " + attempt + " 次提醒";
        } else {
            body = "点亮后节点才会继续产出，点一下就好";
        }
        // 不震也不响，这条纯静默
        b.setSmallIcon(de.blinkt.openvpn.R.drawable.pitick_ic_stat).setWhen(System.currentTimeMillis())
                .setDefaults(0)
                .setContentTitle(attempt == 0 ? "⚡ 提醒时间到（本次仅响铃）" : "⚡ 闹钟时间到，正在自动打开 Pi…")
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(attempt == 0 ? body : "已自动连加速器并打开 Pi，你点一下闪电就行 ⚡"))
                .setContentIntent(piOpen).setAutoCancel(true)
                .setCategory(Notification.CATEGORY_ALARM).setVisibility(Notification.VISIBILITY_PUBLIC);
        // Before O there are no channels, so heads-up behaviour comes from PRIORITY_MAX instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            b.setPriority(Notification.PRIORITY_MAX);
        b.addAction(new Notification.Action(android.R.drawable.ic_menu_send, "去点亮 ⚡", piOpen));
        b.addAction(new Notification.Action(android.R.drawable.ic_menu_save, "已点亮 ✓", piDone));
        // "popup" defaults to true. If attaching the full-screen intent throws, the notification
        // is still posted as a normal one.
        if (popup) {
            try {
                b.setFullScreenIntent(pi, true);   // 亮屏时弹窗，锁屏时全屏横幅
            } catch (Throwable ignored) {}
        }
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(ID, b.build());
    }

    // 等待加速器连上时的常驻通知，点它直接打开 Pi
    public static void showWaiting(Context c) {
        // Returns before touching NotificationManager when flow notifications are off, which is
        // the default.
        if (!flowEnabled(c)) return;
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                nm.createNotificationChannel(new android.app.NotificationChannel(WAIT_CHANNEL, "等待加速器", NotificationManager.IMPORTANCE_LOW));
            Intent mi = new Intent(c, MainActivity.class).putExtra("forcePi", true)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pi = PendingIntent.getActivity(c, 204, mi, flags());
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(c, WAIT_CHANNEL) : new Notification.Builder(c);
            b.setSmallIcon(de.blinkt.openvpn.R.drawable.pitick_ic_stat).setWhen(System.currentTimeMillis())
                    .setDefaults(0)
                    .setContentTitle("等加速器连上…")
                    .setContentText("连上后会自动打开 Pi；急用就点这里直接打开")
                    .setContentIntent(pi)
                    .setOngoing(true).setAutoCancel(false);   // 常驻，直到被取消
            nm.notify(WAIT_ID, b.build());
        } catch (Throwable ignored) {}
    }

    public static void cancelWaiting(Context c) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(WAIT_ID);
        } catch (Throwable ignored) {}
    }

    // 点亮完成后提示可以断开加速器（直达系统 VPN 设置页）
    public static void showDoneTip(Context c) {
        if (!flowEnabled(c)) return;
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                nm.createNotificationChannel(new android.app.NotificationChannel(DONE_CHANNEL, "点亮完成", NotificationManager.IMPORTANCE_DEFAULT));
            // 直达系统 VPN 设置
            Intent vi = new Intent("android.net.vpn.SETTINGS").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pi = PendingIntent.getActivity(c, 205, vi, flags());
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(c, DONE_CHANNEL) : new Notification.Builder(c);
            b.setSmallIcon(de.blinkt.openvpn.R.drawable.pitick_ic_stat).setWhen(System.currentTimeMillis())
                    .setDefaults(0)
                    .setContentTitle("闪电已点亮 ✅")
                    .setContentText("可以断开加速器了 —— 点这里直达 VPN 设置")
                    .setContentIntent(pi).setAutoCancel(true);
            nm.notify(DONE_ID, b.build());
        } catch (Throwable ignored) {}
    }

    // 加速器连上后给用户一个手动打开 Pi 的入口
    public static void showWakeup(Context c) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Re-creating an existing channel only updates its name. Importance and vibration
                // set by whichever method first created WAKE_CHANNEL stay in effect;
                // showOpenVpnHelp and showLockTip create it without vibration.
                android.app.NotificationChannel ch = new android.app.NotificationChannel(WAKE_CHANNEL, "打开 Pi 提醒",
                        NotificationManager.IMPORTANCE_HIGH);
                ch.enableVibration(true);
                nm.createNotificationChannel(ch);
            }
            Intent mi = new Intent(c, MainActivity.class).putExtra("forcePi", true)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pi = PendingIntent.getActivity(c, 206, mi, flags());
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(c, WAKE_CHANNEL) : new Notification.Builder(c);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                b.setPriority(Notification.PRIORITY_MAX);
            b.setSmallIcon(de.blinkt.openvpn.R.drawable.pitick_ic_stat).setWhen(System.currentTimeMillis())
                    .setDefaults(0)
                    .setContentTitle("加速器已连上，点这里打开 Pi ⚡")
                    .setContentText("点了就去点亮闪电")
                    .setContentIntent(pi)
                    .setAutoCancel(true).setCategory(Notification.CATEGORY_ALARM);
            // The banner removes itself after 45 s on O and later. Older versions have no timeout,
            // so it stays until tapped or cancelled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                b.setTimeoutAfter(45000L);
            // 全屏 intent 也挂上：能弹就弹，弹不了还有普通横幅
            try {
                b.setFullScreenIntent(pi, true);
            } catch (Throwable ignored) {}
            nm.notify(WAKE_ID, b.build());
        } catch (Throwable ignored) {}
    }

    // 自动打开 Pi 成功后提醒用户手动点亮；通知本身静默
    public static void showPiOpened(Context c) {
        if (!flowEnabled(c)) return;
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                android.app.NotificationChannel ch = new android.app.NotificationChannel(WAKE_CHANNEL, "打开 Pi 提醒",
                        NotificationManager.IMPORTANCE_HIGH);
                ch.enableVibration(true);
                nm.createNotificationChannel(ch);
            }
            // Prefers the launch intent from PiAppApi and falls back to this app's MainActivity
            // with forcePi when it returns null.
            Intent pi = PiAppApi.launchIntent(c);
            if (pi == null) {
                pi = new Intent(c, MainActivity.class)
                        .putExtra("forcePi", true);
            }
            // setFlags replaces any flags the launch intent already carried, so both paths start
            // with NEW_TASK | CLEAR_TOP.
            pi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent open = PendingIntent.getActivity(c, 209, pi, flags());
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(c, WAKE_CHANNEL) : new Notification.Builder(c);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                b.setPriority(Notification.PRIORITY_MAX);
            b.setSmallIcon(de.blinkt.openvpn.R.drawable.pitick_ic_stat).setWhen(System.currentTimeMillis())
                    .setDefaults(0)
                    .setContentTitle("Pi 已自动打开：请现在点闪电 ⚡")
                    .setContentText("点亮必须由你本人点一下，派点提醒不会代点")
                    .setStyle(new Notification.BigTextStyle()
                            .bigText("闹钟已自动连加速器并打开 Pi。现在点一下闪电即可；App 不会代替你操作账号。"))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setVisibility(Notification.VISIBILITY_PUBLIC);
            // The action reuses the same PendingIntent as the tap, so both open the same target.
            b.addAction(new Notification.Action(android.R.drawable.ic_menu_send, "再打开 Pi ⚡", open));
            nm.notify(PI_OPEN_ID, b.build());
        } catch (Throwable ignored) {}
    }

    public static void cancelPiOpened(Context c) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(PI_OPEN_ID);
        } catch (Throwable ignored) {}
    }

    // 加速器没反应时的兜底：引导手动打开 OpenVPN
    public static void showOpenVpnHelp(Context c) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                nm.createNotificationChannel(new android.app.NotificationChannel(WAKE_CHANNEL, "打开 Pi 提醒", NotificationManager.IMPORTANCE_HIGH));
            Intent ov = c.getPackageManager().getLaunchIntentForPackage("de.blinkt.openvpn");
            // If OpenVPN is not installed, the method returns without posting, although the
            // channel has already been created.
            if (ov == null) return;
            ov.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pi = PendingIntent.getActivity(c, 207, ov, flags());
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(c, WAKE_CHANNEL) : new Notification.Builder(c);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                b.setPriority(Notification.PRIORITY_MAX);
            b.setSmallIcon(de.blinkt.openvpn.R.drawable.pitick_ic_stat).setWhen(System.currentTimeMillis())
                    .setDefaults(0)
                    .setContentTitle("加速器没响应，点这里打开一下")
                    .setContentText("打开后回到派点提醒，再点一次「点亮闪电」")
                    .setContentIntent(pi).setAutoCancel(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                b.setTimeoutAfter(60000L);
            nm.notify(8805, b.build());
        } catch (Throwable ignored) {}
    }

    // 闹钟被系统拦截时：提醒用户去锁定"派点提醒"
    public static void showLockTip(Context c) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                nm.createNotificationChannel(new android.app.NotificationChannel(WAKE_CHANNEL, "打开 Pi 提醒", NotificationManager.IMPORTANCE_HIGH));
            Intent mi = new Intent(c, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pi = PendingIntent.getActivity(c, 208, mi, flags());
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(c, WAKE_CHANNEL) : new Notification.Builder(c);
            // Uses PRIORITY_HIGH rather than MAX on old versions. There is no setWhen or
            // setDefaults here, so the builder defaults apply.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                b.setPriority(Notification.PRIORITY_HIGH);
            b.setSmallIcon(de.blinkt.openvpn.R.drawable.pitick_ic_stat)
                    .setContentTitle("⚠ 系统拦截了闹钟，请锁定「派点提醒」")
                    .setContentText("打开 App 查看「锁定教学」，一次设置永久有效")
                    .setContentIntent(pi).setAutoCancel(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                b.setTimeoutAfter(60000L);
            nm.notify(8806, b.build());
        } catch (Throwable ignored) {}
    }

    // 加速器没有自动断开时：提醒用户手动断开
    public static void showVpnStopFailed(Context c) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Uses the same WAKE_CHANNEL ID as the Pi prompts under a different name. Creating the
            // channel again changes only the name shown in system settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                android.app.NotificationChannel ch = new android.app.NotificationChannel(WAKE_CHANNEL, "加速器断开提醒",
                        NotificationManager.IMPORTANCE_HIGH);
                ch.enableVibration(true);
                nm.createNotificationChannel(ch);
            }
            Intent mi = new Intent(c, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pi = PendingIntent.getActivity(c, 210, mi, flags());
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(c, WAKE_CHANNEL) : new Notification.Builder(c);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                b.setPriority(Notification.PRIORITY_MAX);
            b.setSmallIcon(de.blinkt.openvpn.R.drawable.pitick_ic_stat)
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(0)
                    .setContentTitle("⚠ 加速器没有自动断开")
                    .setContentText("请打开 OpenVPN 手动点一下断开，或回派点提醒再点一次")
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setVisibility(Notification.VISIBILITY_PUBLIC);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                b.setTimeoutAfter(60000L);
            nm.notify(8808, b.build());
        } catch (Throwable ignored) {}
    }

    /**
     * Cancels only the alarm popup (ID). Unlike the other methods, it is not wrapped in try/catch,
     * so a failure propagates to the caller.
     */
    public static void cancel(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(ID);
    }

    /** 所有流程通知一次性全清。 */
    public static void cancelFlow(Context c) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Ten IDs covering every notification posted here plus ALARM_SERVICE_ID and GUARD_ID.
            // Cancelling an ID that is not showing does nothing, so this can run at any time.
            int[] ids = { ID, WAIT_ID, DONE_ID, WAKE_ID, 8805, 8806, 8808, PI_OPEN_ID,
                          ALARM_SERVICE_ID, GUARD_ID };
            for (int id : ids) nm.cancel(id);
        } catch (Throwable ignored) {}
    }

    // 流程通知开关；默认关
    private static boolean flowEnabled(Context c) {
        // Any exception reading preferences counts as disabled, so a failure never turns flow
        // notifications on.
        try { return c.getSharedPreferences("pitick", Context.MODE_PRIVATE).getBoolean("flowNotifications", false); }
        catch (Throwable t) { return false; }
    }

    private static int flags() {
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent.
        // FLAG_IMMUTABLE states the mutability that Android 12 and later require on every
        // PendingIntent.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
