/*
 * Reports whether any running process's name or command line contains a known marker string, and
 * whether that answer can be trusted. check() builds the markers, then asks ActivityManager, falls
 * back to `ps -A` when nothing matched, and reads /proc cmdline files only when neither found a
 * match and ps output was too short. A source sets reliable only when it listed enough processes.
 * The answer is cached in static fields, guarded by one lock, for three seconds.
 */
package com.telviza.pitick;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * PiProcessLiveness — best-effort: is a Pi app process running?
 */
public final class PiProcessLiveness {

    /**
     * alive means some marker matched; reliable false means no source listed enough processes, so
     * a false alive may only reflect a restricted view.
     */
    public static final class Result {
        public final boolean alive;
        public final boolean reliable;
        Result(boolean alive, boolean reliable) {
            this.alive = alive;
            this.reliable = reliable;
        }
    }

    /**
     * The cache fields are read and written only inside LOCK; lastAt starting at 0 makes the first
     * call probe.
     */
    private static final long CACHE_MS = 3000L;
    private static boolean lastAlive = false;
    private static boolean lastReliable = false;
    private static long lastAt = 0L;
    private static final Object LOCK = new Object();

    private PiProcessLiveness() { }

    /** Capability probe. Caches for CACHE_MS. Never throws. */
    public static Result check(Context ctx) {
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            // A call 1000 ms after the last probe returns the stored pair without probing again.
            if (now - lastAt < CACHE_MS) {
                return new Result(lastAlive, lastReliable);
            }

            Set<String> markers = markers(ctx);
            boolean alive = false;
            boolean reliable = false;

            // Attempt 1 – ActivityManager.getRunningAppProcesses()
            try {
                ActivityManager am = (ActivityManager)
                        ctx.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
                    // A list of 3 or fewer entries is ignored entirely, so neither alive nor
                    // reliable is taken from it.
                    if (procs != null && procs.size() > 3) {
                        reliable = true;
                        for (ActivityManager.RunningAppProcessInfo p : procs) {
                            if (p == null || p.processName == null) continue;
                            if (matches(p.processName, markers)) { alive = true; break; }
                        }
                    }
                }
            } catch (Throwable ignored) { }

            // Attempt 2 – fallback to `ps -A`
            boolean psReliable = false;
            if (!alive) {
                BufferedReader br = null;
                Process p = null;
                try {
                    p = Runtime.getRuntime().exec(new String[]{"sh", "-c", "ps -A 2>/dev/null"});
                    br = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String line; int n = 0;
                    while ((line = br.readLine()) != null) {
                        n++;
                        // There is no break here, so the whole output is read to get the line
                        // count; the count includes ps's header line.
                        if (matches(line, markers)) alive = true;
                    }
                    // Output of 8 lines or fewer is treated as a filtered listing, which also lets
                    // the /proc scan run.
                    psReliable = n > 8;
                } catch (Throwable ignored) { }
                finally {
                    if (br != null) try { br.close(); } catch (Throwable ignored) { }
                    if (p != null) p.destroy();
                }
                if (psReliable) reliable = true;
            }

            // Attempt 3 – read /proc/<pid>/cmdline directly, only when nothing conclusive so far
            if (!alive && !psReliable) {
                try {
                    int seen = 0;
                    File proc = new File("/proc");
                    File[] entries = proc.listFiles();
                    if (entries != null) {
                        for (File e : entries) {
                            // Only numeric directory names are process IDs; entries like
                            // /proc/self are skipped.
                            if (e == null || !e.isDirectory() || !e.getName().matches("[0-9]+")) continue;
                            FileInputStream fis = null;
                            try {
                                fis = new FileInputStream(new File(e, "cmdline"));
                                byte[] buf = new byte[512];
                                int r = fis.read(buf);
                                // Empty or failed reads are skipped and not counted; the finally
                                // block still closes the stream.
                                if (r <= 0) continue;
                                seen++;
                                // Arguments are NUL-separated, so they become spaces; only the
                                // first 512 bytes are examined.
                                String cmd = new String(buf, 0, r, "UTF-8").replace('\0', ' ').trim();
                                if (matches(cmd, markers)) { alive = true; break; }
                            } catch (Throwable ignored) {
                            } finally {
                                if (fis != null) try { fis.close(); } catch (Throwable ignored) { }
                            }
                        }
                        // seen counts only non-empty cmdline reads; after a match the loop stops
                        // early, but alive is already true.
                        if (seen > 8) reliable = true;
                    }
                } catch (Throwable ignored) { }
            }

            // Results are cached even when unreliable, so a negative answer also holds for three
            // seconds.
            lastAlive = alive;
            lastReliable = reliable;
            lastAt = now;
            return new Result(alive, reliable);
        }
    }

    /** Build the marker list: curated always-good + installed Pi packages. */
    private static Set<String> markers(Context ctx) {
        Set<String> out = new HashSet<String>();
        String[] good = {
                "com.blockchainvault",
                "com.pi.app",
                "pi.app",
                "com.pinetwork.app",
                "com.socialchain.pinetwork",
                "pi.browser",
                "pibrowser"
        };
        for (String g : good) out.add(g);
        try {
            for (PiAppApi.PiApp a : PiAppApi.installedPiApps(ctx)) {
                // Lowercased because matches() compares against a lowercased command line.
                if (a != null && a.pkg != null) out.add(a.pkg.toLowerCase());
            }
        } catch (Throwable ignored) { }
        return out;
    }

    private static boolean matches(String commandLine, Set<String> markers) {
        if (commandLine == null) return false;
        String cl = commandLine.toLowerCase();
        for (String m : markers) {
            // This is a substring test, so "pi.app" also matches "com.pi.app"; empty markers are
            // skipped because every string contains "".
            if (m.length() > 0 && cl.contains(m)) return true;
        }
        return false;
    }
}
