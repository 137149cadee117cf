/*
 * Drives the app's system entry points under Robolectric: the boot receiver, the backup job
 * service, the keep-alive and disconnect-guard services, and the wake activity. Each test seeds
 * SharedPreferences through Env.sp(), then starts a component, either by broadcast or through a
 * Robolectric controller. It then checks what the component left behind: the next alarm clock,
 * pending JobScheduler jobs, services queued to start, posted notifications and wake locks.
 * Helpers that pin the local clock to noon replace the JVM-wide default time zone, so restoreZone
 * must run after every test to keep that shift out of later tests.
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
import android.app.KeyguardManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import stubs.OpenVpnStandIn;

/** The receivers, services and activity that the system starts. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Captured when the test instance is built, before any test body can call noon(), so it holds
     * the zone that restoreZone puts back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static JobScheduler jobs() {
        return (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private static AlarmManager.AlarmClockInfo nextAlarm() {
        return ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextAlarmClock();
    }

    /**
     * Sends BOOT_COMPLETED explicitly to BootReceiver, then calls Env.idle(0) before the
     * assertions look at alarms, jobs and services.
     */
    private static void boot() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app(), BootReceiver.class));
        Env.idle(0);
    }

    @Test
    public void bootArmsAlarmAndJobsAndStartsKeepAlive() {
        boot();
        // With default preferences, boot is expected to arm an alarm clock, the jobs 9001 and
        // 9002, and a start request for KeepAliveService.
        assertNotNull(nextAlarm());
        assertNotNull(jobs().getPendingJob(9001));
        assertNotNull(jobs().getPendingJob(9002));
        assertNotNull(Env.nextService(KeepAliveService.class));
    }

    @Test
    public void bootWhenDisabledDoesNothing() {
        // With enabled set to false, boot must leave no alarm, no pending job of any id and no
        // keep-alive start.
        sp().edit().putBoolean("enabled", false).apply();
        boot();
        assertNull(nextAlarm());
        assertTrue(jobs().getAllPendingJobs().isEmpty());
        assertNull(Env.nextService(KeepAliveService.class));
    }

    @Test
    public void bootStartsKeepAliveEvenWhenReschedulingThrows() {
        // The hour is stored as a String, while the other tests store it with putInt; reading it
        // with getInt throws ClassCastException, so rescheduling fails and no alarm is set. The
        // keep-alive service must still be started.
        sp().edit().putString("hour", "9").apply();
        boot();
        assertNull(nextAlarm());
        assertNotNull(Env.nextService(KeepAliveService.class));
    }

    /** Local time is 12:00 now. */
    private static void noon() {
        // The default zone's offset is 12h minus the current UTC time of day, so local time reads
        // exactly 12:00 at this instant. For example, at 08:30 UTC the offset is 43_200_000 -
        // 30_600_000 = 12_600_000 (+3.5h), and at 20:00 UTC it is -8h. The offset always stays
        // within ±12h and fits an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * 3_600_000L - System.currentTimeMillis() % 86_400_000L), "noon"));
    }

    /** The alarm was due the given minutes ago; the backup job runs. */
    private static void backupJobAfterMissing(int minutesLate) {
        noon();
        // Minutes since local midnight when the alarm was due. Ten minutes late gives 710, stored
        // as hour 11 and minute 50; 180 minutes late gives 540, stored as hour 9 and minute 0.
        // minutesLate must stay below 720, or the stored minute turns negative.
        int due = 12 * 60 - minutesLate;
        sp().edit().putInt("hour", due / 60).putInt("minute", due % 60).apply();
        // The JobParameters carries job id 9001, with nulls, zeros and false in every other field,
        // so onStartJob sees only the id; its return value is not checked.
        Robolectric.buildService(BackupJobService.class).create().get()
                .onStartJob(new JobParameters(null, null, 9001, null, null, null, 0, false, false, false, null, null, null));
    }

    private static String today() {
        // Formats the date in the default zone, which noon() may have shifted, so it matches the
        // day the code under test sees; the test expects lastFiredDate in this yyyy-MM-dd form.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }

    @Test
    public void backupJobFiresMissedAlarm() {
        // One minute late is within the window: the alarm service starts, today is recorded and
        // the reminder is posted. No miss is flagged, so notification 8806 stays absent.
        backupJobAfterMissing(1);
        assertNotNull(Env.nextService(AlarmService.class));
        assertEquals(today(), sp().getString("lastFiredDate", ""));
        assertNotNull(Env.posted(Notifier.ID));
        assertFalse(sp().getBoolean("missedAlarmDetected", false));
        assertNull(Env.posted(8806));
    }

    @Test
    public void backupJobMoreThan3MinLateFlagsMissAndShowsLockTip() {
        // Ten minutes late still fires the alarm, but past the three-minute mark the miss is
        // flagged and notification 8806 appears as well.
        backupJobAfterMissing(10);
        assertNotNull(Env.nextService(AlarmService.class));
        assertTrue(sp().getBoolean("missedAlarmDetected", false));
        assertNotNull(Env.posted(8806));
    }

    @Test
    public void backupJobSkipsWhenFiredTodayOrOver2hLate() {
        noon();
        // In the first run, a one-minute-late alarm is skipped because today is already recorded.
        // In the second run, with the record removed, 180 minutes late is past the two-hour limit.
        // Neither run may start AlarmService or post the reminder.
        sp().edit().putString("lastFiredDate", today()).apply();
        backupJobAfterMissing(1);
        sp().edit().remove("lastFiredDate").apply();
        backupJobAfterMissing(180);
        assertNull(Env.nextService(AlarmService.class));
        assertNull(Env.posted(Notifier.ID));
    }

    @Test
    public void keepAliveTickRecordsHeartbeatAndArmsAlarm() {
        // One startCommand is one tick: it must write the heartbeat time and arm an alarm clock
        // while the service keeps running.
        ServiceController<KeepAliveService> c = Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1);
        assertTrue(sp().getLong("keepAliveRunningAt", 0L) > 0L);
        assertNotNull(nextAlarm());
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void keepAliveStopsWhenTurnedOffWithoutGuard() {
        // With keepAlive off and no KYC guard set, the service stops itself on its first command.
        sp().edit().putBoolean("keepAlive", false).apply();
        ServiceController<KeepAliveService> c = Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void keepAliveHoldsWakeLockWhileGuardAndSessionLast() {
        // The guard lasts another hour and a session is active, so the first command must take a
        // wake lock.
        sp().edit().putLong("kycLongProtectUntil", System.currentTimeMillis() + 3_600_000L)
                .putBoolean("piSessionActive", true).apply();
        Robolectric.buildService(KeepAliveService.class).create().startCommand(0, 1);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The guard's end is moved into the past, and after a minute of idling the lock must be
        // released, so the service has to recheck within 60 seconds rather than hold the lock
        // until it stops.
        sp().edit().putLong("kycLongProtectUntil", System.currentTimeMillis() - 1).apply();
        Env.idle(60_000);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void guardDisconnectsWhenUserLeftAndStopsWithoutSession() throws Exception {
        OpenVpnStandIn vpn = Env.phone();
        vpn.startVPN(Env.PROFILE);
        sp().edit().putBoolean("autoStopVpn", false).apply();
        // With autoStopVpn off, opening the session queues a start of the guard service. That
        // queued intent is handed to the controller, so onStartCommand sees the intent the app
        // sent.
        PiSessionTracker.markOpened(app());
        ServiceController<VpnDisconnectGuardService> c = Robolectric.buildService(VpnDisconnectGuardService.class,
                Env.nextService(VpnDisconnectGuardService.class)).create().startCommand(0, 1);
        assertEquals(Notifier.GUARD_ID, shadowOf(c.get()).getLastForegroundNotificationId());
        // Once the session hard limit has passed, the guard must disconnect the VPN exactly once
        // and stop itself; Env.until waits for both.
        Env.later(PiSessionTracker.SESSION_HARD_LIMIT_MS);
        Env.idle(5000);
        Env.until(() -> shadowOf(c.get()).isStoppedBySelf() && vpn.disconnects == 1);

        // A second guard, started with no intent after the session has ended, must simply stop and
        // leave the disconnect count at one.
        ServiceController<VpnDisconnectGuardService> idle = Robolectric.buildService(VpnDisconnectGuardService.class).create().startCommand(0, 1);
        Env.idle(5000);
        Env.until(() -> shadowOf(idle.get()).isStoppedBySelf());
        assertEquals(1, vpn.disconnects);
    }

    @Test
    public void wakeActivityFinishesAtOnceWhenUnlockedElseAfterDismissal() {
        // The keyguard starts out unlocked, so the activity finishes inside onCreate.
        assertTrue(Robolectric.buildActivity(AlarmWakeActivity.class).create().get().isFinishing());
        KeyguardManager km = (KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(km).setKeyguardLocked(true);
        ActivityController<AlarmWakeActivity> c = Robolectric.buildActivity(AlarmWakeActivity.class).create();
        assertFalse(c.get().isFinishing());
        // Unlocking alone must finish the waiting activity; no further lifecycle step is driven.
        shadowOf(km).setKeyguardLocked(false);
        assertTrue(c.get().isFinishing());
    }
}
