/*
 * Checks, each in isolation under Robolectric, the helpers the jobs rely on: AlarmScheduler's
 * trigger math, its alarm-clock and exact fallback slots and its separate snooze slot. It also
 * covers AutoLaunchGate's rolling 24-hour quota, kept as a comma-separated list of times,
 * KycLongGuard's start, stop and texts, Notifier's ids and wording, DoneGate's 24-hour window,
 * Reporter's diagnostic log and VpnChecker. Tests write the SharedPreferences keys the code reads,
 * then assert on stored values, on ShadowAlarmManager's scheduled alarms or on posted
 * notifications, so key names and value formats here must match the code under test.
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

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import stubs.OpenVpnStandIn;

/** The rules that the jobs rest on: scheduling, quota, guard, notifications, diagnostics. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final long MIN = 60_000L, HOUR = 3_600_000L;

    /** An alarm manager that refuses alarm clocks, as some phones do. */
    @Implements(AlarmManager.class)
    public static class NoAlarmClock extends ShadowAlarmManager {
        @Implementation
        @Override
        protected void setAlarmClock(AlarmManager.AlarmClockInfo info, PendingIntent operation) {
            throw new SecurityException("refused");
        }
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void nextTriggerIsTheNextOccurrenceOfTheMinute() {
        // Asking for the minute one minute from now must give a trigger at most a minute ahead.
        // For example, at 08:59:30 the next 09:00 is 30 seconds away.
        long now = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now + MIN);
        long ahead = AlarmScheduler.nextTrigger(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)) - now;
        assertTrue(ahead > 0 && ahead <= MIN);
        c.setTimeInMillis(now);
        ahead = AlarmScheduler.nextTrigger(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)) - now;
        // The current minute's start has already passed, so the next occurrence is tomorrow: at
        // 09:00:30 the trigger is 09:00 the next day, 23h59m30s ahead. The lower bound leaves a
        // second of slack, and exactly 24h is allowed when now falls on a whole minute.
        assertTrue(ahead > 24 * HOUR - MIN - 1000 && ahead <= 24 * HOUR);
    }

    @Test
    public void snoozeHasItsOwnSlotAndCancelAllClearsBoth() {
        // The daily alarm goes through setAlarmClock and is recorded as alarm-clock. The snooze is
        // a second, separate alarm, so cancelling it must leave the daily trigger untouched, and
        // cancelAll must remove both.
        long daily = AlarmScheduler.schedule(app(), 9, 0);
        assertEquals("alarm-clock", sp().getString("alarmScheduleMethod", ""));
        AlarmScheduler.snooze(app(), 10);
        assertEquals(2, alarms().getScheduledAlarms().size());
        AlarmScheduler.cancelSnooze(app());
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(daily, alarms().getScheduledAlarms().get(0).getTriggerAtMs());
        AlarmScheduler.cancelAll(app());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    @Config(shadows = NoAlarmClock.class)
    public void refusedAlarmClockFallsBackToExactIdle() {
        // With setAlarmClock refused, schedule still returns the trigger time, records exact-idle
        // and places an ordinary alarm at that time.
        long next = AlarmScheduler.schedule(app(), 9, 0);
        assertEquals("exact-idle", sp().getString("alarmScheduleMethod", ""));
        assertEquals(next, alarms().getScheduledAlarms().get(0).getTriggerAtMs());
    }

    @Test
    public void autoLaunchGateAllowsThreeRoundsPer24h() {
        long now = System.currentTimeMillis();
        // Two launches fall within the last two hours. The assertions expect both acquires below
        // to succeed and used to read 3 afterwards, so back-to-back acquires count as one round
        // here.
        sp().edit().putString("autoLaunchTimes", (now - 2 * HOUR) + "," + (now - HOUR)).apply();
        assertTrue(AutoLaunchGate.tryAcquire(app()));
        assertTrue(AutoLaunchGate.tryAcquire(app()));
        assertEquals(3, AutoLaunchGate.used(app()));
        // Three launches within 24 hours fill the quota, so tryAcquire must refuse and remaining
        // must be 0.
        sp().edit().putString("autoLaunchTimes", (now - 3 * HOUR) + "," + (now - 2 * HOUR) + "," + (now - HOUR)).apply();
        assertFalse(AutoLaunchGate.tryAcquire(app()));
        assertEquals(0, AutoLaunchGate.remaining(app()));
        // Entries that are not numbers, are older than 24 hours, lie in the future or are negative
        // are dropped. Only now minus one hour is left, so used is 1.
        sp().edit().putString("autoLaunchTimes", "x," + (now - 25 * HOUR) + "," + (now + HOUR) + ",-5," + (now - HOUR)).apply();
        assertEquals(1, AutoLaunchGate.used(app()));
    }

    private static long disconnectIn() {
        // Milliseconds until the stored disconnect time. The value is negative once that time has
        // passed, and hugely negative when the key is absent, since it then defaults to 0.
        return sp().getLong("vpnDisconnectAt", 0L) - System.currentTimeMillis();
    }

    @Test
    public void kycGuardSchedulesDisconnectAtItsEndAndStartsGuard() {
        sp().edit().putBoolean("piSessionActive", true).apply();
        KycLongGuard.start(app(), 2);
        // Two hours of protection puts the disconnect within the minute before the two-hour mark,
        // and the guard service is queued.
        assertTrue(disconnectIn() > 2 * HOUR - MIN && disconnectIn() <= 2 * HOUR);
        assertNotNull(Env.nextService(VpnDisconnectGuardService.class));
        KycLongGuard.stop(app());
        // Stopping the guard moves the disconnect to 10 seconds out, with a second of slack for
        // elapsed time.
        assertTrue(disconnectIn() > 9000 && disconnectIn() <= 10_000);
        assertFalse(KycLongGuard.isActive(app()));
    }

    @Test
    public void kycGuardWithoutSessionCancelsDisconnectAndClampsHours() {
        // When the guard starts without a session, a pending disconnect one minute out must be
        // cancelled. The requested 5 hours are clamped to 3, and no guard service is started.
        VpnDisconnectScheduler.schedule(app(), MIN, "test");
        KycLongGuard.start(app(), 5);
        assertFalse(sp().getBoolean("vpnDisconnectPending", true));
        assertEquals(3, sp().getInt("kycLongProtectHours", 0));
        assertNull(Env.nextService(VpnDisconnectGuardService.class));
    }

    @Test
    public void kycGuardTexts() {
        // With nothing stored, the guard reads as ended and off, and the settings label offers the
        // 2/3-hour choice.
        assertEquals("已结束", KycLongGuard.remainingText(app()));
        assertEquals("KYC长时保护：未开启", KycLongGuard.statusLine(app()));
        assertEquals("KYC长时VPN保护（2/3小时）", KycLongGuard.settingsLabel(app()));
        // With 61.5 seconds left the text shows 2 minutes, so partial minutes round up.
        sp().edit().putLong("kycLongProtectUntil", System.currentTimeMillis() + 61_500L).apply();
        assertEquals("2分钟", KycLongGuard.remainingText(app()));
        // With five hours left the text shows 3 hours 0 minutes, so the displayed time is capped
        // at the three-hour maximum.
        sp().edit().putLong("kycLongProtectUntil", System.currentTimeMillis() + 5 * HOUR).apply();
        assertEquals("KYC长时保护：3小时0分", KycLongGuard.statusLine(app()));
        assertEquals("KYC长时VPN保护（剩余 3小时0分）", KycLongGuard.settingsLabel(app()));
    }

    private static String text(int id) {
        // Returns the text of the posted notification with this id; throws NullPointerException
        // when Env.posted finds none.
        return Env.posted(id).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void reminderTextsFollowTheAttempt() {
        // Attempt 0 carries the quota wording in both the short text and the expanded big text,
        // and its title says that this round only rings.
        Notifier.show(app(), 0);
        assertTrue(text(Notifier.ID).startsWith("24小时内3次"));
        assertTrue(Env.title(Env.posted(Notifier.ID)).contains("本次仅响铃"));
        assertTrue(Env.posted(Notifier.ID).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().startsWith("24小时内3次"));
        // Later attempts replace the text, and attempt 3 puts its count into it.
        Notifier.show(app(), 1);
        assertEquals("点亮后节点才会继续产出，点一下就好", text(Notifier.ID));
        Notifier.show(app(), 3);
        assertEquals("还没点亮？这是第 3 次提醒", text(Notifier.ID));
    }

    @Test
    public void flowNotificationsNeedTheSettingAndCancelFlowClearsAll() throws Exception {
        OpenVpnStandIn.install(app());
        int[] flow = {Notifier.WAIT_ID, Notifier.DONE_ID, Notifier.PI_OPEN_ID};
        // In the first pass, with flowNotifications off, none of the three flow ids may be posted;
        // in the second pass, with it on, all three must be.
        for (int on = 0; on < 2; on++) {
            sp().edit().putBoolean("flowNotifications", on == 1).apply();
            Notifier.showWaiting(app());
            Notifier.showDoneTip(app());
            Notifier.showPiOpened(app());
            for (int id : flow) assertEquals(on == 1, Env.posted(id) != null);
        }
        // These five notifications ignore the setting. Together with the three flow notifications
        // from the second pass they make eight, and cancelFlow must clear every one of them, not
        // only the flow ids.
        Notifier.show(app(), 1);
        Notifier.showWakeup(app());
        Notifier.showOpenVpnHelp(app());
        Notifier.showLockTip(app());
        Notifier.showVpnStopFailed(app());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(8, shadowOf(nm).getAllNotifications().size());
        Notifier.cancelFlow(app());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void doneIsRecentFor24hAndNeverInTheFuture() {
        assertFalse(DoneGate.isRecentDone(app()));
        // markConfirmed stamps the current time, which counts as recent.
        DoneGate.markConfirmed(app());
        assertTrue(DoneGate.isRecentDone(app()));
        long now = System.currentTimeMillis();
        sp().edit().putLong("lastConfirmedDoneAt", now - 23 * HOUR).apply();
        assertTrue(DoneGate.isRecentDone(app()));
        sp().edit().putLong("lastConfirmedDoneAt", now - 25 * HOUR).apply();
        assertFalse(DoneGate.isRecentDone(app()));
        // A stamp in the future is rejected rather than treated as recent.
        sp().edit().putLong("lastConfirmedDoneAt", now + HOUR).apply();
        assertFalse(DoneGate.isRecentDone(app()));
    }

    @Test
    public void diagAppendsAndVpnCheckerFollowsTheNetwork() throws Exception {
        // Each call appends one line, in call order: a timestamp shaped dd-dd dd:dd:dd, a space,
        // the text and a newline.
        Reporter.diag(app(), "one");
        Reporter.diag(app(), "two");
        String log = Env.diagLog();
        assertTrue(log.matches("(?s)\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d one\n\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d two\n"));
        OpenVpnStandIn vpn = OpenVpnStandIn.install(app());
        assertFalse(VpnChecker.isVpnOn(app()));
        vpn.startVPN(Env.PROFILE);
        assertTrue(VpnChecker.isVpnOn(app()));
        vpn.disconnect();
        assertFalse(VpnChecker.isVpnOn(app()));
    }
}
