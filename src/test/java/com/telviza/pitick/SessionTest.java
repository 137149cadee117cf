/*
 * Tests how PiSessionTracker decides whether the Pi session continues, using snapshots built by
 * hand through judge or read from Robolectric's usage-stats, app-ops, settings and
 * activity-manager shadows. Time-based rules are driven with Env.later, so each test first opens a
 * session and then moves the clock past the threshold being checked. Other tests cover the pieces
 * the tracker depends on: ForegroundAppChecker's choice of the foreground package, PiAppApi's
 * choice of Pi package and PiProcessLiveness's cached process check.
 */
package com.telviza.pitick;

import static com.telviza.pitick.Env.app;
import static com.telviza.pitick.Env.sp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.job.JobScheduler;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayList;
import java.util.List;

import stubs.HostApps;

/** How the Pi session is judged: the tracker's rules, the foreground app, Pi's package and process. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * Builds a snapshot with the given package, a current event time and a process check marked as
     * attempted and reliable. It then evaluates it and returns "keep" or "away" followed by the
     * reason, so each test compares one string.
     */
    private static String judge(String pkg, boolean sawBackground) {
        ForegroundAppChecker.Snapshot s = new ForegroundAppChecker.Snapshot();
        s.currentPackage = pkg;
        s.eventAt = System.currentTimeMillis();
        s.sawBackground = sawBackground;
        s.processCheckAttempted = true;
        s.piProcessReliable = true;
        PiSessionTracker.Decision d = PiSessionTracker.evaluate(app(), s, "test");
        // Every decision is either keep or confirmed away, never both and never neither.
        assertEquals(!d.keep, d.confirmedAway);
        return (d.keep ? "keep " : "away ") + d.reason;
    }

    @Test
    public void sessionEndsAtHardLimitUnlessGuarded() {
        PiSessionTracker.markOpened(app());
        assertEquals("keep pi-foreground", judge(HostApps.PI, false));
        // After the hard limit the session ends even with Pi in front, while an active KYC guard
        // keeps it going.
        Env.later(PiSessionTracker.SESSION_HARD_LIMIT_MS);
        assertEquals("away session-hard-limit-2m", judge(HostApps.PI, false));
        sp().edit().putLong("kycLongProtectUntil", System.currentTimeMillis() + 3_600_000L).apply();
        assertEquals("keep pi-foreground", judge(HostApps.PI, false));
    }

    @Test
    public void anotherAppIsConfirmedAfter8s() {
        PiSessionTracker.markOpened(app());
        // Another app in front is only a candidate at first: the session is still kept at 7
        // seconds and confirmed away at 8, with that package named in the reason.
        assertEquals("keep other-app-confirm", judge("com.example.chat", false));
        Env.later(7000);
        assertEquals("keep other-app-confirm", judge("com.example.chat", false));
        Env.later(1000);
        assertEquals("away other-app-confirmed fg=com.example.chat", judge("com.example.chat", false));
    }

    @Test
    public void screenOffEndsTheSessionAfterAtMost90s() {
        // The setting is 5 minutes and the migration flag is already set, so the value stays as it
        // is; screen off still ends the session after 90 seconds, well before 5 minutes.
        sp().edit().putInt("backgroundDisconnectMinutes", 5).putBoolean("v244TwoMinuteDefaultMigrated", true).apply();
        PiSessionTracker.markOpened(app());
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        assertEquals("keep screen-off-keep", judge(HostApps.PI, false));
        Env.later(90_000);
        assertEquals("away screen-off-timeout", judge(HostApps.PI, false));
    }

    @Test
    public void leavingThroughRecentsTakesTwoSteps() {
        PiSessionTracker.markOpened(app());
        // A recents window from the launcher is recorded. Later snapshots that show no package and
        // a background event are kept twice in a row, so repeated checks alone don't confirm; the
        // exit is confirmed only after 20 seconds.
        PiSessionTracker.onForegroundWindow(app(), "com.android.launcher3", "RecentsActivity", System.currentTimeMillis());
        assertEquals("keep recents-exit-confirm", judge("", true));
        assertEquals("keep recents-exit-confirm", judge("", true));
        Env.later(20_000);
        assertEquals("away recents-exit-confirmed", judge("", true));
    }

    @Test
    public void backgroundMinutesMigrateOnceAndClamp() {
        // The first read of the old value 3 migrates it once to 2, and a 3 written after that is
        // kept. A value of 0 reads as 2, and 20 is capped at 15.
        sp().edit().putInt("backgroundDisconnectMinutes", 3).apply();
        assertEquals(2, PiSessionTracker.backgroundTimeoutMinutes(app()));
        sp().edit().putInt("backgroundDisconnectMinutes", 3).apply();
        assertEquals(3, PiSessionTracker.backgroundTimeoutMinutes(app()));
        sp().edit().putInt("backgroundDisconnectMinutes", 0).apply();
        assertEquals(2, PiSessionTracker.backgroundTimeoutMinutes(app()));
        sp().edit().putInt("backgroundDisconnectMinutes", 20).apply();
        assertEquals(15, PiSessionTracker.backgroundTimeoutMinutes(app()));
    }

    @Test
    public void withoutAutoStopTheGuardServiceWatchesInstead() {
        // With autoStopVpn off, opening the session must not schedule job 9003 and queues the
        // guard service instead.
        sp().edit().putBoolean("autoStopVpn", false).apply();
        PiSessionTracker.markOpened(app());
        assertNull(((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(9003));
        assertNotNull(Env.nextService(VpnDisconnectGuardService.class));
    }

    @Test
    public void snapshotFollowsUsageEventsStatsAndAccessibility() {
        long now = System.currentTimeMillis();
        ShadowUsageStatsManager usm = shadowOf((UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE));
        // With only daily usage stats present, the snapshot takes its package from them.
        usm.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.stats").setFirstTimeStamp(now - 60_000).setLastTimeStamp(now)
                .setLastTimeUsed(now).setTotalTimeInForeground(1000).build());
        assertEquals("com.example.stats", ForegroundAppChecker.snapshot(app()).currentPackage);

        // Events take precedence over stats, and the current package is the latest resumed one
        // that has not paused since. b resumed last, so b is current; once b pauses, a is current;
        // once a pauses too, nothing is in front and sawBackground is set.
        usm.addEvent("com.example.a", now - 60_000, UsageEvents.Event.ACTIVITY_RESUMED);
        usm.addEvent("com.example.b", now - 30_000, UsageEvents.Event.ACTIVITY_RESUMED);
        assertEquals("com.example.b", ForegroundAppChecker.snapshot(app()).currentPackage);
        usm.addEvent("com.example.b", now - 20_000, UsageEvents.Event.ACTIVITY_PAUSED);
        assertEquals("com.example.a", ForegroundAppChecker.snapshot(app()).currentPackage);
        usm.addEvent("com.example.a", now - 10_000, UsageEvents.Event.ACTIVITY_PAUSED);
        ForegroundAppChecker.Snapshot s = ForegroundAppChecker.snapshot(app());
        assertEquals("", s.currentPackage);
        assertTrue(s.sawBackground);

        // A recent accessibility record is ignored until the app's own accessibility service is
        // listed as enabled; after that it is used and marked trusted.
        sp().edit().putString("accPackage", "com.example.acc").putLong("accSeenAt", now).apply();
        assertEquals("", ForegroundAppChecker.snapshot(app()).currentPackage);
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app().getPackageName() + "/.PitickAccessibilityService");
        s = ForegroundAppChecker.snapshot(app());
        assertEquals("com.example.acc", s.currentPackage);
        assertTrue(s.accessibilityTrusted);

        // Once usage access is denied through app ops, the snapshot reports no package, even with
        // the accessibility record present.
        shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_IGNORED);
        assertEquals("", ForegroundAppChecker.snapshot(app()).currentPackage);
    }

    @Test
    public void piAppIsChosenBySavedThenPackageThenKnownListThenScore() {
        // With no Pi app there is no launch intent. A package labelled Pi Browser is not chosen, a
        // pinetwork package is, com.pi.app outranks it, and HostApps.PI outranks both and is
        // listed first among three apps, the browser being left out. A saved piPkg overrides all
        // of them.
        assertNull(PiAppApi.launchIntent(app()));
        HostApps.install(app(), "com.example.pi.browser", "Pi Browser");
        assertNull(PiAppApi.preferredPackage(app()));
        HostApps.install(app(), "io.other.pinetwork.lite", "Pi Network Lite");
        assertEquals("io.other.pinetwork.lite", PiAppApi.preferredPackage(app()));
        HostApps.install(app(), "com.pi.app", "Pi");
        assertEquals("com.pi.app", PiAppApi.preferredPackage(app()));
        HostApps.installPi(app());
        assertEquals(HostApps.PI, PiAppApi.launchIntent(app()).getComponent().getPackageName());
        assertEquals(HostApps.PI, PiAppApi.installedPiApps(app()).get(0).pkg);
        assertEquals(3, PiAppApi.installedPiApps(app()).size());
        sp().edit().putString("piPkg", "io.other.pinetwork.lite").apply();
        assertEquals("io.other.pinetwork.lite", PiAppApi.preferredPackage(app()));
    }

    private static void processes(String... names) {
        List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
        // Each process gets pid 100, 101 and so on, taken from the list size, and the shadow
        // reports exactly this list as running.
        for (String n : names) list.add(new ActivityManager.RunningAppProcessInfo(n, list.size() + 100, null));
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(list);
    }

    @Test
    public void piProcessSeenInFullListAndCachedFor3s() throws Exception {
        // Called before each check that must not reuse an earlier result.
        Env.freshProcess();
        processes("system_server", "com.android.phone", "com.android.systemui", HostApps.PI);
        PiProcessLiveness.Result r = PiProcessLiveness.check(app());
        assertTrue(r.alive && r.reliable);
        processes("system_server", "com.android.phone", "com.android.systemui", "com.example.chat");
        // Pi is gone from the list, yet the result is still alive, because the earlier check is
        // reused for 3 seconds.
        assertTrue(PiProcessLiveness.check(app()).alive);
        Env.freshProcess();
        // After freshProcess the check runs against the list without Pi, so the result is not
        // alive, and it is still reliable because the full list was read.
        r = PiProcessLiveness.check(app());
        assertFalse(r.alive);
        assertTrue(r.reliable);
    }
}
