/*
 * Accessibility service that passes every window-state change that has a package name to
 * PiSessionTracker, with the window's class and the current time. While connected it also runs a
 * 5-second self-reposting timer that calls PiSessionTracker.onAccessibilityTimer only while the
 * piSessionActive pref is true, so session checks go on even when no window events arrive.
 */
package com.telviza.pitick;

import android.accessibilityservice.AccessibilityService;
import android.os.Handler;
import android.view.accessibility.AccessibilityEvent;

/** 无障碍服务：记录前台窗口，并在 Pi 会话期间每 5 秒评估一次是否已离开。 */
public class PitickAccessibilityService extends AccessibilityService {
    private static final long TIMER_MS = 5000L;
    private final Handler h = new Handler();
    private final Runnable timer = new Runnable() {
        @Override public void run() {
            if (getSharedPreferences("pitick", MODE_PRIVATE).getBoolean("piSessionActive", false)) {
                PiSessionTracker.onAccessibilityTimer(PitickAccessibilityService.this);
            }
            // Reposts unconditionally, so the timer ticks for as long as the service lives and
            // just stays idle between sessions.
            h.postDelayed(this, TIMER_MS);
        }
    };

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Clears an earlier timer so a repeated connect keeps one loop.
        h.removeCallbacksAndMessages(null);
        h.postDelayed(timer, TIMER_MS);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Only window-state changes go on; events without a package are dropped, while a missing
        // class name is passed as null.
        if (event == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        CharSequence pkg = event.getPackageName();
        if (pkg == null) return;
        CharSequence cls = event.getClassName();
        PiSessionTracker.onForegroundWindow(this, pkg.toString(), cls == null ? null : cls.toString(),
                System.currentTimeMillis());
    }

    @Override
    public void onInterrupt() {}

    @Override
    public void onDestroy() {
        h.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
