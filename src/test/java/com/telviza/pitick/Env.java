/*
 * Shared setup and inspection helpers for the Robolectric flow tests. phone resets the app's
 * static state, makes Pi installed, the server reachable with status 200 and the alarm sounds
 * playable, then returns the OpenVpnStandIn that tests control; profile writes the VPN config
 * file. The other helpers move time, with idle for the main looper's clock, later for the app's
 * stored timestamps and until for waiting on background threads, and read back what the app
 * produced: the diag log, started activities and services, and posted notifications.
 */
package com.telviza.pitick;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.HostApps;
import stubs.OpenVpnStandIn;
import stubs.ServerStandIn;

/** Test helpers: a fresh app process with the host's stand-ins, the clock, and what was posted. */
final class Env {
    /**
     * Config text that profile writes to files/vpn.ovpn; tests compare it with what OpenVpnStandIn
     * receives on start.
     */
    static final String PROFILE = "client\ndev tun\nproto udp\nremote vpn.example 1194\n"
            + "resolv-retry infinite\nnobind\npersist-key\npersist-tun\nremote-cert-tls server\n"
            + "cipher AES-256-GCM\nauth SHA256\nverb 3\n<ca>\nMIIBstand-in-ca-certificate-text\n</ca>\n";

    private Env() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences sp() {
        return app().getSharedPreferences("pitick", Context.MODE_PRIVATE);
    }

    /** A new process: the app's static throttles and caches start over. */
    static void freshProcess() throws Exception {
        // Every non-final static field of these two classes goes back to 0, false or null through
        // reflection.
        for (Class<?> c : new Class<?>[]{OpenVpnApi.class, PiProcessLiveness.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
                f.setAccessible(true);
                Class<?> t = f.getType();
                f.set(null, t == long.class ? (Object) 0L : t == int.class ? (Object) 0 : t == boolean.class ? (Object) false : null);
            }
        }
    }

    /** The phone as the app's jobs need it: Pi and OpenVPN installed, the servers reachable, a ring. */
    static OpenVpnStandIn phone() throws Exception {
        freshProcess();
        ServerStandIn.start();
        // Reports and the status code are shared statics, so every test resets them.
        ServerStandIn.reports.clear();
        ServerStandIn.statusCode = 200;
        HostApps.installPi(app());
        // Both the system alarm sound and the app's bundled ring get media info with a 600000 ms
        // duration and no preparation delay, so ShadowMediaPlayer can prepare and play them.
        for (Uri u : new Uri[]{RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                Uri.parse("android.resource://" + app().getPackageName() + "/" + de.blinkt.openvpn.R.raw.pitick_alarm)}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), u), new ShadowMediaPlayer.MediaInfo(600_000, 0));
        }
        return OpenVpnStandIn.install(app());
    }

    /** The VPN profile that a licensed download would have saved. */
    static void profile() throws Exception {
        FileOutputStream out = new FileOutputStream(new File(app().getFilesDir(), "vpn.ovpn"));
        out.write(PROFILE.getBytes("UTF-8"));
        out.close();
    }

    /** files/diag.log as it is now, "" when it can't be read. */
    static String diagLog() {
        try {
            return new String(Files.readAllBytes(new File(app().getFilesDir(), "diag.log").toPath()), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task that comes due, including
        // reposting loops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The app reads the wall clock, which Robolectric leaves running: time passes for it by moving
     * its stored stamps back.
     */
    static void later(long ms) {
        SharedPreferences.Editor e = sp().edit();
        // Only stamps already set are moved, so absent keys stay absent; vpnDisconnectAt at now
        // plus 30000 becomes now after later(30000).
        for (String k : new String[]{"vpnDisconnectAt", "piSessionStartedAt", "piSessionAwaySince", "piSessionExitSince"}) {
            long v = sp().getLong(k, 0L);
            if (v > 0L) e.putLong(k, v - ms);
        }
        e.apply();
    }

    /** Runs the main looper until the condition holds; background threads get real time. */
    static void until(BooleanSupplier cond) throws InterruptedException {
        // At most 500 rounds of 10 ms real sleep, about five seconds, draining the main looper
        // each round so results posted from worker threads run.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    /** The package of the next started activity that is not this app's own. */
    static String nextOtherActivity() {
        Intent i;
        // Consumes queued intents, so an activity checked here is not seen again; the package
        // comes from the component, else from the intent's package.
        while ((i = shadowOf(app()).getNextStartedActivity()) != null) {
            String pkg = i.getComponent() != null ? i.getComponent().getPackageName() : i.getPackage();
            if (pkg != null && !pkg.equals(app().getPackageName())) return pkg;
        }
        return null;
    }

    static Intent nextService(Class<?> cls) {
        Intent i;
        // Started services of other classes are skipped and discarded.
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        return null;
    }

    static Notification posted(int id) {
        // null when no notification with that id is currently posted.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    static String title(Notification n) {
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }
}
