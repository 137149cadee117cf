/*
 * Runs one alarm episode as a foreground service: it plays a looping alarm sound, vibrates, wakes
 * the screen, and then, if the launch quota allows, starts the VPN after a ring-only lead and
 * polls until a tunnel probe succeeds. On success openPiDirect launches the target app, silences
 * the alarm and hands off to a keep-alive loop and a session watchdog. All timers run on
 * main-thread Handlers, and network probes run on short-lived threads that post their results
 * back. The SharedPreferences file "pitick" is shared with other components: the service writes
 * alarmServiceActive, ringStartedAt and piOpenedAt there, and reads accSeenAt, accPackage and
 * vpnDisconnectPending.
 */
package com.telviza.pitick;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Returns START_NOT_STICKY on every path, so the system does not recreate it after it is killed,
 * and each path schedules its own stopSelf.
 */
public class AlarmService extends Service {

    public static final String CHANNEL = "pitick_alarm_v16";
    public static final int NOTIF_ID = 8810;

    /** 40 秒后自动停止响铃 */
    private static final long MAX_RING_MS = 40_000;
    /** 先只响铃，预留这段时间再开 VPN */
    private static final long RING_ONLY_LEAD_MS = 10_000;

    /** Pi App 回前台 → 立刻关铃（广播 + 后台轮询兜底） */
    public static final String ACTION_STOP_RING = "com.telviza.pitick.STOP_RING";
    private static final String EXTRA_REASON = "reason";

    /**
     * Carries the ring timeout, the delayed VPN start, the stopSelf deadlines and the session
     * watchdog; each onStartCommand clears it before scheduling anew.
     */
    private final Handler handler = new Handler();
    /**
     * Kept separate from handler so the foreground-app poll can be restarted without cancelling
     * the ring and stop timers.
     */
    private final Handler piStopPoll = new Handler();
    private MediaPlayer player;
    private Vibrator vibrator;
    private PowerManager.WakeLock wake;
    /**
     * Makes stopRing idempotent and tells the foreground poll to stop; reset to false at each
     * start before the ring begins.
     */
    private boolean ringStopped = false;

    /**
     * A missing intent or a missing reason extra both fall back to "broadcast", so stopRingForPi
     * always gets a non-null reason.
     */
    private final BroadcastReceiver stopRingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            String reason = i == null ? "broadcast" : i.getStringExtra(EXTRA_REASON);
            if (reason == null) reason = "broadcast";
            stopRingForPi(reason);
        }
    };

    /** VPN 连接轮询与探测状态 */
    private final Handler vpnPoll = new Handler();
    /**
     * Counts ticks of the VPN poll; the tick number picks the retry cadence, the gateway-probe
     * ticks and the cutoff.
     */
    private int vpnPollCount = 0;
    /**
     * Once true, every pending poll or probe callback returns without acting, so the app is
     * launched at most once per successful connection.
     */
    private boolean piOpened = false;
    private int reconnectTries = 0;
    /**
     * Consecutive failed probes; three in a row trigger a reconnect while reconnectTries is below
     * 3.
     */
    private int probeFails = 0;
    /**
     * Run of successful probes; a failed probe resets it to zero.
     */
    private int okStreak = 0;

    /**
     * Read by buildNotification to choose between the auto-connect text and the ring-only text.
     */
    private boolean autoAllowed = true;

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter f = new IntentFilter(ACTION_STOP_RING);
        // From API 33 a dynamically registered receiver must declare whether it is exported; it is
        // registered not exported, so only broadcasts from this app reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(stopRingReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stopRingReceiver, f);
        }
    }

    /**
     * Any component can silence the alarm through this; setPackage limits delivery to this app,
     * which suits the non-exported receiver, and failures to send are swallowed.
     */
    public static void requestStopRing(Context c, String reason) {
        try {
            c.sendBroadcast(new Intent(ACTION_STOP_RING)
                    .setPackage(c.getPackageName())
                    .putExtra(EXTRA_REASON, reason));
        } catch (Throwable ignored) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean test = intent != null && intent.getBooleanExtra("testOnly", false);
        boolean skipAuto = intent != null && intent.getBooleanExtra("skipAuto", false);
        // The quota is only checked here; it is actually taken by tryAcquire further down, so the
        // first notification already shows the right text.
        autoAllowed = !skipAuto && AutoLaunchGate.remaining(this) > 0;
        ringStopped = false;

        // If the real notification cannot be built or posted, a bare Notification is tried so the
        // service still enters the foreground.
        try { startForeground(NOTIF_ID, buildNotification()); } catch (Throwable t) {
            try { startForeground(NOTIF_ID, new Notification()); } catch (Throwable ignored) {}
        }
        SharedPreferences sp = getSharedPreferences("pitick", MODE_PRIVATE);
        sp.edit()
                .putBoolean("alarmServiceActive", true)
                .putLong("alarmServiceStartedAt", System.currentTimeMillis())
                .apply();

        startRing();
        startPiStopPoll();
        try {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // Starts at once (delay 0) and repeats from index 0, so the 4,200 ms cycle of
                // three short buzzes and one long one loops until stopRing cancels it.
                long[] pattern = new long[]{0, 800, 200, 800, 200, 800, 200, 1200};
                vibrator.vibrate(pattern, 0);
            }
        } catch (Throwable ignored) {}
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                if (wake != null && wake.isHeld()) wake.release();
                // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken; any lock left
                // by an earlier start is released first so locks do not pile up.
                wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "pitick:alarm");
                // Times out after 160 s even if onDestroy never runs, just before the 180 s
                // stopSelf deadline.
                wake.acquire(160_000);
            }
        } catch (Throwable ignored) {}
        // 收到提醒后立刻拉起全屏闹钟界面。
        try { startWakeActivity(); }
        catch (Throwable wa) { Reporter.diag(this, "alarmWake start-ex=" + wa); }

        // Drops the timers of any earlier start, so a repeated start gets a fresh 40 s ring
        // window.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::stopRing, MAX_RING_MS);
        // In both the skip and the quota-exhausted branches the service stops 0.5 s after the ring
        // timeout, because no VPN work is pending.
        if (skipAuto) {
            // 只响铃/提醒，不自动拉 VPN，也不耗自动额度。
            Reporter.diag(this, "alarmAutoSkip remaining=" + AutoLaunchGate.remaining(this));
            handler.postDelayed(this::stopSelf, MAX_RING_MS + 500);
            return START_NOT_STICKY;
        }
        if (!AutoLaunchGate.tryAcquire(this)) {
            autoAllowed = false;
            Reporter.diag(this, "alarmAutoQuotaExhausted");
            // autoAllowed has just flipped to false, so the foreground notification is rebuilt to
            // show the ring-only text.
            try { startForeground(NOTIF_ID, buildNotification()); } catch (Throwable ignored) {}
            handler.postDelayed(this::stopSelf, MAX_RING_MS + 500);
            return START_NOT_STICKY;
        }
        Reporter.diag(this, "alarmAutoAcquired remaining=" + AutoLaunchGate.remaining(this) + " test=" + test);
        // 响铃一段时间后再通过 OpenVPN API 启动 VPN。
        handler.postDelayed(() -> startVpn("after-ring-lead"), RING_ONLY_LEAD_MS);
        vpnPollCount = 0;
        piOpened = false;
        reconnectTries = 0;
        probeFails = 0;
        // Example timing: tick 1 runs at 10.3 s, ticks 2 to 12 follow 400 ms apart, then 1 s
        // apart; if the VPN never comes up, tick 75 runs at about 77.7 s and does not reschedule.
        vpnPoll.postDelayed(new Runnable() {
            @Override public void run() {
                vpnPollCount++;
                if (piOpened) return;
                boolean up = VpnChecker.isVpnOn(AlarmService.this);
                // Every fourth tick with the VPN down, a gateway probe runs on a thread; only a
                // success is posted, and it counts as a passing probe.
                if (!up && vpnPollCount % 4 == 0) {
                    new Thread(() -> {
                        if (VpnChecker.probeVpnGateway()) vpnPoll.post(() -> onProbeResult(true));
                    }).start();
                }
                // With the VPN up, the poll stops rescheduling itself, and onProbeResult drives
                // all further retries.
                if (up) {
                    new Thread(() -> {
                        boolean ok = probeTunnel();
                        vpnPoll.post(() -> onProbeResult(ok));
                    }).start();
                } else if (vpnPollCount < 75) {
                    // Every second tick while the VPN is down, another start request is sent.
                    if (vpnPollCount % 2 == 0) {
                        try {
                            OpenVpnApi.start(AlarmService.this, (ok, msg) ->
                                    Reporter.diag(AlarmService.this, "alarmVpnRetry ok=" + ok + " msg=" + msg));
                        } catch (Throwable ignored) {}
                    }
                    vpnPoll.postDelayed(this, vpnPollCount < 12 ? 400 : 1000);
                }
            }
        }, RING_ONLY_LEAD_MS + 300);
        // Hard limit for the automatic path; the keep-alive loop and the session watchdog are also
        // cut off when the service is destroyed.
        handler.postDelayed(this::stopSelf, 180_000);
        return START_NOT_STICKY;
    }

    /** 通过官方 OpenVPN API 启动 VPN。 */
    private void startVpn(String reason) {
        try {
            Reporter.diag(this, "V24.4 vpn start reason=" + reason);
            // Errors are only logged; recovery comes from the poll and reconnect logic, not from
            // this call.
            OpenVpnApi.start(this, (ok, msg) -> Reporter.diag(this, "alarmVpn reason=" + reason + " ok=" + ok + " msg=" + msg));
        } catch (Throwable wa) {
            Reporter.diag(this, "alarmVpn reason=" + reason + " ex=" + wa);
        }
    }

    /** 应用内关铃：轮询 Pi App 前台 + ACC 缓存 */
    private void startPiStopPoll() {
        // Clears any poll left from an earlier start before starting a new one every 800 ms.
        piStopPoll.removeCallbacksAndMessages(null);
        piStopPoll.postDelayed(new Runnable() {
            @Override public void run() {
                if (ringStopped) return;
                String pkg = "";
                try { pkg = ForegroundAppChecker.currentPackage(AlarmService.this); }
                catch (Throwable ignored) {}
                if (pkg == null) pkg = "";
                // When no foreground package can be read, a cached package is used if it was
                // recorded at most 5,000 ms ago; for example, seen 4,000 ms ago is used, and 6,000
                // ms ago is not.
                if (pkg.length() == 0) {
                    try {
                        SharedPreferences sp = getSharedPreferences("pitick", MODE_PRIVATE);
                        long seen = sp.getLong("accSeenAt", 0);
                        String last = sp.getString("accPackage", "");
                        if (System.currentTimeMillis() - seen <= 5000 && last != null) pkg = last;
                    } catch (Throwable ignored) {}
                }
                // Stops polling once a matching package is seen; otherwise it polls again in 800
                // ms until ringStopped is set.
                if (pkg.length() > 0 && ForegroundAppChecker.isPiRelatedPackage(AlarmService.this, pkg)) {
                    stopRingForPi("pi-foreground-poll:" + pkg);
                    return;
                }
                piStopPoll.postDelayed(this, 800);
            }
        }, 800);
    }

    /** 回到 Pi App = 用户要处理了，立刻哑掉 */
    private void stopRingForPi(String reason) {
        // Silences sound and vibration, then dismisses the backup alarm with the same reason.
        stopRing();
        SystemAlarmBackup.dismiss(this, reason);
        Reporter.diag(this, "ringStopByPi reason=" + reason);
    }

    private void startRing() {
        setAlarmVolume();
        Uri uri = null;
        try {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (uri == null) {
                // Falls back to the default ringtone when no alarm sound is set.
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        } catch (Throwable t) {
            Reporter.diag(this, "ringUriFail " + t);
        }
        // 系统铃声优先；失败再兜底 embedded raw。
        if (playRing(uri, "system")) return;
        // The bundled resource is played only when the system sound is missing or fails to start.
        if (playRing(Uri.parse("android.resource://" + getPackageName() + "/" + de.blinkt.openvpn.R.raw.pitick_alarm), "embedded")) return;
        Reporter.diag(this, "ringStart FAILED all-sources");
    }

    private boolean playRing(Uri uri, String source) {
        // A null URI is logged and reported as failure, so startRing moves on to the next source.
        if (uri == null) {
            Reporter.diag(this, "ringStart source=" + source + " skipped=null-uri");
            return false;
        }
        MediaPlayer mp = null;
        try {
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            mp.setDataSource(this, uri);
            // Looping keeps the sound going until stopRing or the 40 s timeout.
            mp.setLooping(true);
            mp.setVolume(1f, 1f);
            mp.prepare();
            mp.start();
            // prepare() and start() can return without throwing while nothing plays; treating that
            // as a failure lets the next source be tried.
            if (!mp.isPlaying()) throw new IllegalStateException("player-not-playing");

            // Assigned only after playback starts, so stopRing never sees a half-set-up player. A
            // player left by an earlier start is released first, so stopRing has only one to stop.
            if (this.player != null) try { this.player.release(); } catch (Throwable ignored) {}
            this.player = mp;
            SharedPreferences sp = getSharedPreferences("pitick", MODE_PRIVATE);
            sp.edit().putLong("ringStartedAt", System.currentTimeMillis())
                    .putString("ringSource", source)
                    .apply();
            Reporter.diag(this, "ringStart source=" + source + " playing=" + mp.isPlaying());
            return true;
        } catch (Throwable t) {
            Reporter.diag(this, "ringStart source=" + source + " fail=" + t);
            if (mp != null) {
                try { mp.release(); } catch (Throwable ignored) {}
            }
            return false;
        }
    }

    private void setAlarmVolume() {
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am == null) return;
            int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            int before = am.getStreamVolume(AudioManager.STREAM_ALARM);
            int after = before;
            // Raises only a muted alarm stream and leaves any nonzero volume alone; for example,
            // max 7 gives 3, and max 1 gives 1 because of the floor.
            if (before == 0 && max > 0) {
                // 闹钟通道音量为 0 时调到一半音量（至少为 1），不调到最大。
                int target = Math.max(1, Math.min(max, max / 2));
                am.setStreamVolume(AudioManager.STREAM_ALARM, target, 0);
                after = am.getStreamVolume(AudioManager.STREAM_ALARM);
            }
            // -1 in the log means the interruption filter could not be read.
            int dnd = -1;
            try {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (nm != null) dnd = nm.getCurrentInterruptionFilter();
            } catch (Throwable ignored) {}
            Reporter.diag(this, "ringVolume alarm=" + before + "/" + max + " after=" + after + " dndFilter=" + dnd);
        } catch (Throwable t) {
            Reporter.diag(this, "ringVolumeFail " + t);
        }
    }

    /** 保活：每 8 秒探测一次隧道，连续 2 次失败则重连 VPN 并重新打开 Pi。 */
    private int keepAliveFails = 0;
    private final Handler keepAliveHandler = new Handler();

    private void startKeepAlive() {
        keepAliveFails = 0;
        // Probes every 8 s for up to 180 s from its start; after the deadline the loop ends
        // without rescheduling.
        final long deadline = System.currentTimeMillis() + 180_000;
        keepAliveHandler.postDelayed(new Runnable() {
            @Override public void run() {
                if (System.currentTimeMillis() > deadline) return;
                new Thread(() -> {
                    boolean ok = probeTunnel();
                    keepAliveHandler.post(() -> {
                        if (ok) {
                            keepAliveFails = 0;
                        } else {
                            keepAliveFails++;
                            Reporter.diag(AlarmService.this, "keepAlive fail=" + keepAliveFails
                                    + " net=" + netType());
                            // 连续 2 次失败：重连 VPN，稍后重新打开 Pi
                            if (keepAliveFails >= 2) {
                                keepAliveFails = 0;
                                Reporter.diag(AlarmService.this, "keepAlive reconnect+reopen");
                                try { OpenVpnApi.stop(AlarmService.this, (ok2,m)->{}); } catch (Throwable ignored) {}
                                vpnPoll.postDelayed(new Runnable() { @Override public void run () {
                                    try { OpenVpnApi.start(AlarmService.this, (ok2,m)->{}); } catch (Throwable ignored) {}
                                    vpnPoll.postDelayed(new Runnable() { @Override public void run () { openPiDirect(); } }, 12_000);
                                } }, 4000);
                            }
                        }
                        // Reschedules after every probe, pass or fail, while the deadline allows.
                        keepAliveHandler.postDelayed(this, 8_000);
                    });
                }).start();
            }
        }, 8_000);
    }

    private void onProbeResult(boolean ok) {
        // Guards against late probe results that arrive after the app has been launched.
        if (piOpened) return;
        Reporter.diag(this, "alarmProbe ok=" + ok + " fails=" + probeFails + " retries=" + reconnectTries + " net=" + netType());
        if (ok) {
            okStreak++;
            // 1 次通过即可打开 Pi
            if (okStreak >= 1) {
                openPiDirect();
                startKeepAlive();
            }
            return;
        }
        okStreak = 0;
        probeFails++;
        // Example: the third failure with reconnectTries at 0 raises it to 1, resets probeFails,
        // stops the VPN, restarts it after 4 s and probes again 9 s later; once reconnectTries
        // reaches 3, only the 3 s retry path below remains.
        if (probeFails >= 3) {
            if (reconnectTries < 3) {
                reconnectTries++;
                probeFails = 0;
                Reporter.diag(this, "alarmReconnect try=" + reconnectTries);
                try { OpenVpnApi.stop(this, (ok2,m)->{}); } catch (Throwable ignored) {}
                vpnPoll.postDelayed(() -> {
                    try { OpenVpnApi.start(this, (ok2, msg) -> Reporter.diag(this, "alarmReconnectStart ok=" + ok2 + " msg=" + msg)); }
                    catch (Throwable ignored) {}
                    vpnPoll.postDelayed(() -> {
                        if (piOpened) return;
                        new Thread(() -> {
                            boolean ok3 = probeTunnel();
                            vpnPoll.post(() -> onProbeResult(ok3));
                        }).start();
                    }, 9000);
                }, 4000);
                return;
            }
        }
        // Retries after 3 s: probe if the VPN is up; otherwise request a start and, 3 s later,
        // count one more failure, so a VPN that stays down still moves toward a reconnect.
        vpnPoll.postDelayed(() -> {
            if (piOpened) return;
            if (VpnChecker.isVpnOn(this)) {
                new Thread(() -> {
                    boolean ok2 = probeTunnel();
                    vpnPoll.post(() -> onProbeResult(ok2));
                }).start();
            } else {
                try { OpenVpnApi.start(this, (ok2,m)->{}); } catch (Throwable ignored) {}
                vpnPoll.postDelayed(() -> {
                    if (!piOpened) onProbeResult(false);
                }, 3000);
            }
        }, 3000);
    }

    private boolean probeTunnel() {
        HttpURLConnection c = null;
        try {
            URL u = new URL("https://pi-node.example/api/status");
            c = (HttpURLConnection) u.openConnection();
            // With a 1.2 s connect timeout and a 1.2 s read timeout, a probe stays short; only
            // HTTP 200 passes, and any exception counts as failure. Callers run it off the main
            // thread.
            c.setConnectTimeout(1200);
            c.setReadTimeout(1200);
            c.setRequestMethod("GET");
            return c.getResponseCode() == 200;
        } catch (Throwable ignored) {
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Used only in diagnostics; the first matching transport wins, in the order Wi-Fi, cellular,
     * VPN.
     */
    private String netType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (nc == null) return "none";
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cell";
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return "vpn";
            return "other";
        } catch (Throwable t) { return "unknown"; }
    }

    private void startWakeActivity() {
        Intent full = new Intent(this, AlarmWakeActivity.class);
        // NEW_TASK is required because a Service has no activity task of its own.
        full.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(full);
        Reporter.diag(this, "alarmWake activity-started");
    }

    /** 打开 Pi App（10 秒内只打开一次），并安排会话看门狗断开 VPN */
    private long lastOpenPiAt = 0;
    private void openPiDirect() {
        long now = System.currentTimeMillis();
        // Calls within 10 s of the last launch are ignored; for example, a second call 5 s later
        // does nothing.
        if (now - lastOpenPiAt < 10_000) return;
        lastOpenPiAt = now;
        piOpened = true;
        PiSessionTracker.markOpened(this);
        stopRingForPi("open-pi");
        Reporter.diag(this, "alarmOpenPi stop-ring");
        getSharedPreferences("pitick", MODE_PRIVATE).edit().putLong("piOpenedAt", now).apply();
        // One duration drives both the disconnect scheduler and the watchdog below.
        long session = PiSessionTracker.sessionWatchdogMs(this);
        VpnDisconnectScheduler.schedule(this, session, "pi-opened");
        // 会话看门狗到点：仍有 piOpenedAt 标记时请求断开 VPN，然后结束 service。
        handler.postDelayed(new Runnable() { @Override public void run () {
            // If piOpenedAt has already been cleared by the time the watchdog runs, it only ends
            // the service and sends no disconnect request.
            if (getSharedPreferences("pitick", MODE_PRIVATE).getLong("piOpenedAt", 0) <= 0) {
                stopSelf(); return;
            }
            getSharedPreferences("pitick", MODE_PRIVATE)
                    .edit()
                    .remove("piOpenedAt")
                    .apply();
            Notifier.cancelPiOpened(AlarmService.this);
            Reporter.diag(AlarmService.this, "alarmOpenPiTimeout request disconnect");
            VpnDisconnectScheduler.requestNow(AlarmService.this, "alarm-timeout");
            stopSelf();
        } }, session);
        // If no launch intent is available, an https view intent is used instead; if both fail,
        // only diagnostics are written and the ring stays stopped.
        Intent it = PiAppApi.launchIntent(this);
        if (it == null) {
            // 兜底：没有可用的启动 Intent 时，用 https 链接交给系统处理。
            try {
                it = new Intent(Intent.ACTION_VIEW, Uri.parse("https://minepi.com"));
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            } catch (Throwable ignored) { it = null; }
        }
        if (it != null) {
            try {
                startActivity(it);
                Reporter.diag(this, "alarmOpenPi ok pkg=" + PiAppApi.preferredPackage(this));
                // 唤起成功才删提醒；异常不删，保留原通知让用户能手动恢复
                Notifier.cancelFlow(this);
                // true also removes the foreground notification. The service stays for the
                // keep-alive and the session watchdog, and ends with them or at its hard limit.
                stopForeground(true);
            }
            catch (Throwable t) {
                Reporter.diag(this, "alarmOpenPi ex=" + t + " " + PiAppApi.diagInfo(this));
            }
        } else {
            Reporter.diag(this, "alarmOpenPi nopkg " + PiAppApi.diagInfo(this));
        }
    }

    private Notification buildNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            if (nm != null) {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL,
                        "点亮提醒（强提醒）",
                        NotificationManager.IMPORTANCE_HIGH);
                // The channel has no sound or vibration because this service plays the alarm and
                // drives the vibrator itself.
                ch.enableVibration(false);
                ch.setSound(null, null);
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(ch);
            }
        }
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.putExtra("autoOpen", true);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The two intents target the same activity and differ only in extras, which PendingIntent
        // matching ignores, so distinct request codes 301 and 302 keep them from replacing each
        // other.
        PendingIntent mainPi = PendingIntent.getActivity(this, 301, mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent doneIntent = new Intent(this, MainActivity.class);
        doneIntent.putExtra("autoDone", true);
        doneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent donePi = PendingIntent.getActivity(this, 302, doneIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            b = new Notification.Builder(this, CHANNEL);
        } else {
            b = new Notification.Builder(this);
            b.setPriority(Notification.PRIORITY_MAX);
        }
        String title = autoAllowed
                ? "⚡ 点亮闪电时间到！"
                : "⚡ 提醒时间到（本次仅响铃）";
        String text = autoAllowed
                ? "响铃后正在连加速器并打开 Pi，点一下闪电即可"
                : "24小时内3次自动打开额度已用完，请手动点“点亮闪电”";
        String bigText = autoAllowed
                ? "⚡ 该点闪电了！\n加速器已在后台连好，Pi 会自动打开，你点一下闪电就行。\n点完回来点「已点亮 ✓」即自动断开加速器。"
                : "⚡ 该点闪电了！\n24小时内自动打开额度已用完，本次只响铃。\n请打开派点提醒，手动点“点亮闪电”即可继续。";
        b.setSmallIcon(de.blinkt.openvpn.R.drawable.pitick_ic_stat)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(bigText))
                .setContentIntent(mainPi)
                .setAutoCancel(false)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        b.addAction(new Notification.Action(android.R.drawable.ic_menu_send, "去点亮 ⚡", mainPi));
        b.addAction(new Notification.Action(android.R.drawable.ic_menu_save, "已点亮 ✓", donePi));
        // The full-screen intent opens the main screen with autoOpen set, the same target as
        // tapping the notification.
        try { b.setFullScreenIntent(mainPi, true); } catch (Throwable ignored) {}
        return b.build();
    }

    private void stopRing() {
        // Safe to call more than once: the 40 s timeout, the stop broadcast, the foreground poll
        // and releaseAll can all reach it.
        if (ringStopped) return;
        ringStopped = true;
        try {
            if (player != null) {
                if (player.isPlaying()) player.stop();
                player.release();
            }
        } catch (Throwable ignored) {}
        player = null;
        try { if (vibrator != null) vibrator.cancel(); } catch (Throwable ignored) {}
    }

    /**
     * Releases the wake lock as well as the ring; called only from onDestroy.
     */
    private void releaseAll() {
        stopRing();
        try { if (wake != null && wake.isHeld()) wake.release(); } catch (Throwable ignored) {}
        wake = null;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // Every pending timer is removed before resources are released, so no callback runs
        // against a destroyed service.
        handler.removeCallbacksAndMessages(null);
        vpnPoll.removeCallbacksAndMessages(null);
        keepAliveHandler.removeCallbacksAndMessages(null);
        piStopPoll.removeCallbacksAndMessages(null);
        try { unregisterReceiver(stopRingReceiver); } catch (Throwable ignored) {}
        releaseAll();
        // 有待执行的 VPN 断开请求时交给调度器处理。
        try {
            SharedPreferences sp = getSharedPreferences("pitick", MODE_PRIVATE);
            // A pending disconnect flag left in preferences is handed to the scheduler so it is
            // not lost when the service ends.
            if (sp.getBoolean("vpnDisconnectPending", false)) {
                VpnDisconnectScheduler.restoreIfPending(this);
            }
        } catch (Throwable ignored) {}
        getSharedPreferences("pitick", MODE_PRIVATE).edit().putBoolean("alarmServiceActive", false).apply();
        try { stopForeground(true); } catch (Throwable ignored) {}
        super.onDestroy();
    }
}
