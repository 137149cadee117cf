/*
 * Wakes the screen over the lock screen and then closes itself. onCreate sets the window flags,
 * asks the keyguard to dismiss when it is locked, and every path ends in finishWake.
 * AlarmScheduler uses it as the tap target of the alarm-clock PendingIntent.
 */
package com.telviza.pitick;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

/**
 * 专用唤醒 Activity，只做两件事：
 * 1. addFlags(FLAG_KEEP_SCREEN_ON) + setShowWhenLocked/TurnScreenOn（API 27+）或
 *    老版本填 FLAG_SHOW_WHEN_LOCKED|FLAG_TURN_SCREEN_ON → 熄屏/锁屏上唤亮。
 * 2. 检测到锁屏就 KeyguardManager.requestDismissKeyguard 请求解除锁屏，
 *    无论结果如何随后 finish()。
 */
public class AlarmWakeActivity extends Activity {
    /**
     * Lets finishWake run only once, because a keyguard callback, the delayed runnable or the
     * exception path could each reach it.
     */
    private boolean finished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (Build.VERSION.SDK_INT >= 27) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            } else {
                // Failures in this block are swallowed so the keyguard step below still runs.
                getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                              | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
        } catch (Throwable ignored) {}

        try {
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null && km.isKeyguardLocked()) {
                Reporter.diag(this, "alarmWake locked secure=" + km.isKeyguardSecure());
                if (Build.VERSION.SDK_INT >= 26) {
                    // All three outcomes end in finishWake, so the activity closes whether the
                    // lock was dismissed, cancelled or failed.
                    km.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                        @Override public void onDismissSucceeded() {
                            Reporter.diag(AlarmWakeActivity.this, "alarmWake dismiss-ok");
                            finishWake();
                        }
                        @Override public void onDismissError() {
                            Reporter.diag(AlarmWakeActivity.this, "alarmWake dismiss-error");
                            finishWake();
                        }
                        @Override public void onDismissCancelled() {
                            Reporter.diag(AlarmWakeActivity.this, "alarmWake dismiss-cancelled");
                            finishWake();
                        }
                    });
                } else {
                    // API 26 以下没有 requestDismissKeyguard：改用 FLAG_DISMISS_KEYGUARD，稍后结束。
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    // Handler() binds to the looper of the calling thread, here the main thread;
                    // the activity stays up for 500 ms with the dismiss flag set before it closes.
                    new Handler().postDelayed(new Runnable() {
                        @Override public void run() { finishWake(); }
                    }, 500);
                }
            } else {
                Reporter.diag(this, "alarmWake no-keyguard");
                finishWake();
            }
        } catch (Throwable t) {
            Reporter.diag(this, "alarmWake ex=" + t);
            finishWake();
        }
    }

    private void finishWake() {
        if (finished) return;
        finished = true;
        try { finish(); } catch (Throwable ignored) {}
    }
}
