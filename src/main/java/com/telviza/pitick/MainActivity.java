/*
 * Main screen that shows the reminder status and runs two manual actions: lighting up, which
 * starts the VPN and opens the Pi app once a tunnel is seen, and confirming, which broadcasts DONE
 * to AlarmReceiver. Every creation reschedules the daily alarm from prefs, so the stored hour and
 * minute take effect whenever the screen opens. Each incoming intent, the first or a later one,
 * goes through handle, which rebuilds the status text and may run autoDone or forcePi. The one
 * Handler carries only the once-a-second VPN wait loop and is emptied before a new loop starts and
 * on destroy.
 */
package com.telviza.pitick;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import de.blinkt.openvpn.R;

/** 主界面：状态、点亮闪电、已点亮 ✓；也是所有通知打开的页面。 */
public class MainActivity extends Activity {
    /** 等加速器连上：每秒查一次，最多 60 次 */
    private static final int WAIT_TICKS = 60;
    /**
     * Holds only the VPN wait loop, so removeCallbacksAndMessages(null) cancels exactly that loop.
     */
    private final Handler h = new Handler();
    private TextView status;
    /**
     * Recomputed for every intent, so a later plain intent drops the alarm line from the status.
     */
    private boolean showAlarm = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        status = findViewById(R.id.status);
        findViewById(R.id.btn_light).setOnClickListener(v -> lightUp());
        findViewById(R.id.btn_done).setOnClickListener(v -> sendDone());
        SharedPreferences sp = getSharedPreferences("pitick", MODE_PRIVATE);
        // Scheduling is on by default, at 09:00 when no hour or minute was ever saved.
        if (sp.getBoolean("enabled", true)) {
            AlarmScheduler.schedule(this, sp.getInt("hour", 9), sp.getInt("minute", 0));
        }
        BackupJobService.schedule(this);
        KycLongGuard.startKeepAlive(this);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so a later getIntent returns this intent rather than the one that
        // created the activity.
        setIntent(intent);
        handle(intent);
    }

    /**
     * showAlarm must be set before refresh reads it; autoDone wins over forcePi when both extras
     * are set, and a null intent only refreshes the status.
     */
    private void handle(Intent i) {
        showAlarm = i != null && i.getBooleanExtra("showAlarm", false);
        refresh(null);
        if (i == null) return;
        // autoOpen 只是打开面板
        if (i.getBooleanExtra("autoDone", false)) sendDone();
        else if (i.getBooleanExtra("forcePi", false)) openPi();
    }

    /**
     * Rebuilds the whole text from prefs each time, so callers pass only their extra line; for
     * hour 7 and minute 5 the line reads 每天 07:05 提醒. The next-time line appears only when nextAt
     * is positive, and msg, when not null, goes last.
     */
    private void refresh(String msg) {
        SharedPreferences sp = getSharedPreferences("pitick", MODE_PRIVATE);
        StringBuilder sb = new StringBuilder();
        if (showAlarm) sb.append("⚡ 点亮闪电时间到！\n");
        sb.append(String.format(Locale.CHINA, "每天 %02d:%02d 提醒", sp.getInt("hour", 9), sp.getInt("minute", 0)));
        long next = sp.getLong("nextAt", 0L);
        if (next > 0) sb.append("\n下次：").append(new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(next)));
        sb.append("\n").append(KycLongGuard.statusLine(this));
        if (msg != null) sb.append("\n").append(msg);
        status.setText(sb.toString());
    }

    private void sendDone() {
        // setClass makes the broadcast explicit, so only AlarmReceiver receives DONE.
        sendBroadcast(new Intent("com.telviza.pitick.DONE").setClass(this, AlarmReceiver.class));
        refresh("已确认点亮，正在断开加速器");
    }

    /**
     * With no launch intent from PiAppApi it shows a message and logs PiAppApi.diagInfo, leaving
     * the session untouched; otherwise it marks the session opened and stops the ring before
     * starting the activity, and a failure to start is only logged.
     */
    private void openPi() {
        Intent it = PiAppApi.launchIntent(this);
        if (it == null) {
            refresh("没有找到 Pi App");
            Reporter.diag(this, "mainOpenPi nopkg " + PiAppApi.diagInfo(this));
            return;
        }
        PiSessionTracker.markOpened(this);
        AlarmService.requestStopRing(this, "main-open-pi");
        try {
            startActivity(it);
        } catch (Throwable t) {
            Reporter.diag(this, "mainOpenPi ex=" + t);
        }
    }

    private void lightUp() {
        // The start result comes back through a callback and is shown via runOnUiThread because
        // refresh touches the view; the wait loop below does not depend on it and checks the
        // system network state on its own.
        OpenVpnApi.start(this, (ok, msg) -> {
            Reporter.diag(this, "mainVpnStart ok=" + ok + " msg=" + msg);
            runOnUiThread(() -> refresh("加速器：" + msg));
        });
        // Drops any earlier wait loop so repeated taps leave a single poll running.
        h.removeCallbacksAndMessages(null);
        // With a tunnel already up, Pi opens at once and no waiting notification is shown.
        if (VpnChecker.isVpnOn(this)) {
            openPi();
            return;
        }
        Notifier.showWaiting(this);
        // Polls once a second starting one second from now: tick 1 runs at 1 s, a tunnel seen on
        // any tick opens Pi, and tick 60 at 60 s gives up, cancels the waiting notification and
        // shows the OpenVPN help instead.
        h.postDelayed(new Runnable() {
            private int ticks = 0;
            @Override public void run() {
                ticks++;
                if (VpnChecker.isVpnOn(MainActivity.this)) {
                    Notifier.cancelWaiting(MainActivity.this);
                    openPi();
                } else if (ticks >= WAIT_TICKS) {
                    Notifier.cancelWaiting(MainActivity.this);
                    Notifier.showOpenVpnHelp(MainActivity.this);
                } else {
                    h.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        // Stops the wait loop so no tick runs after the activity is gone.
        h.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
