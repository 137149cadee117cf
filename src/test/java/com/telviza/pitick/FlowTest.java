/*
 * End-to-end Robolectric tests of the alarm, manual light-up, done, scheduled disconnect, OpenVPN
 * API and accessibility flows. Each test starts from Env.phone and a saved profile, then drives
 * the app through broadcasts and hand-built activities and services, moving the main looper with
 * Env.idle and the app's stored times with Env.later. Background work such as uploads and VPN
 * calls is awaited with Env.until, and results are read from prefs, the OpenVpnStandIn counters,
 * the server's recorded reports, the diag log and posted notifications.
 */
package com.telviza.pitick;

import static com.telviza.pitick.Env.app;
import static com.telviza.pitick.Env.sp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import de.blinkt.openvpn.R;
import stubs.HostApps;
import stubs.OpenVpnStandIn;
import stubs.ServerStandIn;

/** The app's main flows, end to end through the stand-ins of the phone, OpenVPN and the servers. */
@RunWith(RobolectricTestRunner.class)
public class FlowTest {
    /**
     * configs records each config sent on start and disconnects counts stops.
     */
    private OpenVpnStandIn vpn;

    @Before
    public void setUp() throws Exception {
        vpn = Env.phone();
        Env.profile();
    }

    private ServiceController<AlarmService> fire() {
        // The broadcast only queues a start of AlarmService, which Robolectric does not run, so
        // fire builds the service from that intent and delivers startId 1.
        app().sendBroadcast(new Intent(AlarmScheduler.ACTION_FIRE).setClass(app(), AlarmReceiver.class));
        Env.idle(0);
        return Robolectric.buildService(AlarmService.class, Env.nextService(AlarmService.class)).create().startCommand(0, 1);
    }

    static void runDisconnectJob() {
        // Calls onStartJob directly with null parameters, which the job ignores, instead of
        // waiting for JobScheduler.
        Robolectric.buildService(VpnDisconnectJobService.class).create().get().onStartJob(null);
    }

    @Test
    public void dailyAlarmRingsConnectsOpensPiAndDisconnectsAfterSession() throws Exception {
        ServiceController<AlarmService> alarm = fire();
        assertEquals("system", sp().getString("ringSource", ""));
        // After 10 s the saved profile has reached OpenVPN; 300 ms more and the session is active
        // with Pi launched and a disconnect pending.
        Env.idle(10_000);
        assertEquals(Env.PROFILE, vpn.configs.get(0));
        Env.idle(300);
        Env.until(() -> sp().getBoolean("piSessionActive", false));
        assertEquals(HostApps.PI, Env.nextOtherActivity());
        assertTrue(sp().getBoolean("vpnDisconnectPending", false));
        // The alarm service is still running after Pi opens, so the test destroys it as the system
        // would.
        assertFalse(shadowOf(alarm.get()).isStoppedBySelf());
        alarm.destroy();

        // The disconnect job sits under id 9003 with a delay above 110 s and no longer than the
        // session hard limit.
        long latency = ((JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(9003).getMinLatencyMillis();
        assertTrue(latency > 110_000 && latency <= PiSessionTracker.SESSION_HARD_LIMIT_MS);
        // Moving the stored stamps back by the hard limit makes the pending disconnect due, so one
        // job run stops the VPN and clears the session.
        Env.later(PiSessionTracker.SESSION_HARD_LIMIT_MS);
        runDisconnectJob();
        Env.until(() -> vpn.disconnects == 1);
        assertFalse(vpn.isUp());
        assertFalse(sp().getBoolean("vpnDisconnectPending", true));
        assertFalse(sp().getBoolean("piSessionActive", true));
    }

    @Test
    public void keepAliveReconnectsWhenTheTunnelStopsCarrying() throws Exception {
        ServiceController<AlarmService> alarm = fire();
        Env.idle(10_300);
        Env.until(() -> sp().getBoolean("piSessionActive", false));
        assertEquals(HostApps.PI, Env.nextOtherActivity());
        if (shadowOf(alarm.get()).isStoppedBySelf()) alarm.destroy();   // as the system would
        int starts = vpn.configs.size();
        // From here the server answers 503, and every 8 s of looper time the next keepAlive fail
        // line is expected, two in a row, followed by one disconnect.
        ServerStandIn.statusCode = 503;
        for (int fail = 1; fail <= 2; fail++) {
            Env.idle(8_000);
            final String line = "keepAlive fail=" + fail;
            Env.until(() -> Env.diagLog().contains(line));
        }
        Env.until(() -> vpn.disconnects == 1);
        Env.freshProcess();   // the start throttle reads the wall clock, which has not moved 3.5 s
        Env.idle(4_000);
        // Once the throttle is reset, 4 s more must bring a new start with a config.
        Env.until(() -> vpn.configs.size() > starts);
    }

    @Test
    public void aSecondStartLeavesOneRingThatStopRingStops() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(p));
        // A second start command with startId 2 creates a second player; one stop request must
        // leave neither of them playing.
        fire().startCommand(0, 2);
        assertEquals(2, players.size());
        AlarmService.requestStopRing(app(), "test");
        Env.idle(0);
        for (MediaPlayer p : players) assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(p).getState());
    }

    @Test
    public void fourthFireWithin24hOnlyRings() throws Exception {
        long now = System.currentTimeMillis();
        // Three automatic launches 1, 2 and 3 hours ago make this the fourth within 24 h, so it
        // rings and both the foreground and Notifier.ID notifications say 本次仅响铃.
        sp().edit().putString("autoLaunchTimes", (now - 3_600_000L) + "," + (now - 7_200_000L) + "," + (now - 10_800_000L)).apply();
        ServiceController<AlarmService> alarm = fire();
        assertEquals("system", sp().getString("ringSource", ""));
        assertTrue(Env.title(shadowOf(alarm.get()).getLastForegroundNotification()).contains("本次仅响铃"));
        assertTrue(Env.title(Env.posted(Notifier.ID)).contains("本次仅响铃"));
        // A minute later no VPN start has happened and the service has stopped itself.
        Env.idle(60_000);
        assertTrue(vpn.configs.isEmpty());
        assertTrue(shadowOf(alarm.get()).isStoppedBySelf());
    }

    private static JobScheduler jobs() {
        return (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private MainActivity lightUp() {
        // flowNotifications is set before the activity is built; right after the click the waiting
        // notification is already posted, since no tunnel is up yet.
        sp().edit().putBoolean("flowNotifications", true).apply();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.btn_light).performClick();
        assertNotNull(Env.posted(Notifier.WAIT_ID));
        return a;
    }

    @Test
    public void lightUpConnectsThenOpensPi() throws Exception {
        lightUp();
        // idle(0) lets the start reach OpenVPN; the first wait tick at 1 s then sees the tunnel,
        // removes the waiting notification and opens Pi.
        Env.idle(0);
        assertEquals(Env.PROFILE, vpn.configs.get(0));
        Env.idle(1000);
        assertNull(Env.posted(Notifier.WAIT_ID));
        assertEquals(HostApps.PI, Env.nextOtherActivity());
        assertTrue(sp().getBoolean("piSessionActive", false));
    }

    @Test
    public void lightUpWithoutTunnelShowsOpenVpnHelpAfter60s() throws Exception {
        // With connects false no tunnel ever appears: at 59 s tick 59 is still waiting, and the
        // tick at 60 s swaps the waiting notification for the one with id 8805 without opening any
        // other app.
        vpn.connects = false;
        lightUp();
        Env.idle(59_000);
        assertNotNull(Env.posted(Notifier.WAIT_ID));
        Env.idle(1000);
        assertNull(Env.posted(Notifier.WAIT_ID));
        assertNotNull(Env.posted(8805));
        assertNull(Env.nextOtherActivity());
    }

    @Test
    public void doneButtonAndExtraEndTheRound() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        vpn.startVPN(Env.PROFILE);
        for (int round = 1; round <= 2; round++) {
            // Each round starts with attempts at 2, which the done path must reset to 0, and
            // expects one more disconnect and one more done report.
            sp().edit().putInt("attempts", 2).apply();
            if (round == 1) a.findViewById(R.id.btn_done).performClick();
            else Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("autoDone", true)).setup();
            final int n = round;
            Env.until(() -> vpn.disconnects == n && ServerStandIn.reports.size() == n);
            assertEquals(0, sp().getInt("attempts", -1));
            assertEquals("done", ServerStandIn.reports.get(n - 1).get("event"));
            if (n == 1) {
                Env.until(() -> Env.diagLog().contains("reportUpload event=done rc=200"));
                // The result line may be written before or after the upload's snapshot, so it must
                // appear in the uploaded log or in what remains of the file.
                assertTrue((ServerStandIn.reports.get(0).get("log") + Env.diagLog()).contains("vpnDisconnect result"));
            }
        }
        assertFalse(vpn.isUp());
    }

    @Test
    public void disconnectRunsWhenDueRetriesWhenStopFailsAndCancels() throws Exception {
        vpn.startVPN(Env.PROFILE);
        VpnDisconnectScheduler.schedule(app(), 30_000, "test");
        assertEquals(30_000, jobs().getPendingJob(9003).getMinLatencyMillis());
        // Running the job 30 s early only reschedules for the remaining time and disconnects
        // nothing.
        runDisconnectJob();
        Env.idle(0);
        assertEquals(0, vpn.disconnects);
        Env.later(30_000);
        runDisconnectJob();
        Env.until(() -> vpn.disconnects == 1);
        assertFalse(sp().getBoolean("vpnDisconnectPending", true));

        // With the API unbindable the stop must fail before requestNow returns: without idling,
        // the 8808 notification, the 60 s retry job and the still-set pending flag are checked;
        // cancel then clears both job and flag.
        shadowOf(app()).declareComponentUnbindable(OpenVpnStandIn.API);
        VpnDisconnectScheduler.requestNow(app(), "test");
        assertNotNull(Env.posted(8808));
        assertEquals(60_000, jobs().getPendingJob(9003).getMinLatencyMillis());
        assertTrue(sp().getBoolean("vpnDisconnectPending", false));
        VpnDisconnectScheduler.cancel(app());
        assertNull(jobs().getPendingJob(9003));
        assertFalse(sp().getBoolean("vpnDisconnectPending", true));
    }

    @Test
    public void openVpnApiRefusalsAndPermission() throws Exception {
        final String[] got = new String[1];
        // The server refuses this fetch with 403, and the profile saved earlier stays as it was.
        OpenVpnApi.fetchConfig(app(), "1", "2", (ok, msg) -> got[0] = ok + " " + msg);
        Env.until(() -> got[0] != null);
        assertTrue(got[0].startsWith("false HTTP 403"));
        assertEquals(Env.PROFILE, OpenVpnApi.savedConfig(app()));

        // Without VPN permission, start reports need-permission and opens an activity in
        // OpenVpnStandIn's package.
        vpn.allowed = false;
        OpenVpnApi.start(app(), (ok, msg) -> got[0] = ok + " " + msg);
        Env.idle(0);
        assertEquals("false need-permission", got[0]);
        assertEquals(OpenVpnStandIn.PKG, Env.nextOtherActivity());

        // With no profile file, start fails at once, before binding the API or sending any config.
        new File(app().getFilesDir(), "vpn.ovpn").delete();
        int binds = shadowOf(app()).getBoundServiceConnections().size();
        OpenVpnApi.start(app(), (ok, msg) -> got[0] = ok + " " + msg);
        assertTrue(got[0].startsWith("false"));
        assertEquals(binds, shadowOf(app()).getBoundServiceConnections().size());
        assertTrue(vpn.configs.isEmpty());
    }

    @Test
    public void accessibilitySeesPiAndDisconnectsAfterHardLimit() throws Exception {
        PitickAccessibilityService acc = Robolectric.buildService(PitickAccessibilityService.class).create().get();
        acc.onServiceConnected();
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(HostApps.PI);
        e.setClassName(HostApps.PI + ".MainActivity");
        // A Pi window event must be recorded in accPackage and must broadcast the stop-ring
        // action.
        acc.onAccessibilityEvent(e);
        assertEquals(HostApps.PI, sp().getString("accPackage", ""));
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> AlarmService.ACTION_STOP_RING.equals(i.getAction())));

        vpn.startVPN(Env.PROFILE);
        PiSessionTracker.markOpened(app());
        // After a session is marked and its start moved back by the hard limit, the 5 s
        // accessibility timer alone must disconnect the VPN and end the session.
        Env.later(PiSessionTracker.SESSION_HARD_LIMIT_MS);
        Env.idle(5000);
        Env.until(() -> vpn.disconnects > 0);
        assertFalse(sp().getBoolean("piSessionActive", true));
    }
}
