/*
 * Works out which app is in the foreground and sorts packages into Pi-related, browser or other.
 * It draws on three sources: the usage-stats event stream, a daily-stats fallback, and a recent
 * accessibility observation stored in the "pitick" preferences. snapshot applies them in order,
 * with later sources overriding earlier ones: events first, then daily stats only when the events
 * gave nothing, then the accessibility cache when it is at most 15 seconds old.
 * isForegroundAdvancing stores per-package foreground totals and advance times in the same
 * preferences, so its verdict depends on earlier calls. isPiForeground and isPiStillActive combine
 * a snapshot, the Pi classifier and that advancing check.
 */
package com.telviza.pitick;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class ForegroundAppChecker {
    /**
     * Default look-back for the event query is 15 minutes (900,000 ms).
     */
    private static final long EVENT_WINDOW_MS = 15 * 60 * 1000L;
    /**
     * A stored Pi session start that is older than the 15-minute window but at most 3 hours old
     * widens the event query back to that start.
     */
    private static final long SESSION_EVENT_WINDOW_MS = 3L * 60L * 60L * 1000L;
    /**
     * Daily stats alone count as foreground only when the last use is within 5 seconds of now,
     * unless the package's foreground total is still advancing.
     */
    private static final long STATS_FALLBACK_MS = 5 * 1000L;
    /**
     * Accessibility observations older than 15 seconds are ignored.
     */
    private static final long ACCESSIBILITY_FRESH_MS = 15 * 1000L;
    /**
     * Flat foreground totals still count as advancing for 2 minutes after the last growth that was
     * seen.
     */
    private static final long FOREGROUND_ADVANCE_MS = 2 * 60 * 1000L;

    /**
     * Mutable result of one snapshot call, where empty strings and zero times mean nothing was
     * found. The last*At fields change only through trackForeground, so they keep their values
     * when a later pause clears currentPackage.
     */
    public static final class Snapshot {
        public String currentPackage = "";   // current foreground app
        public long eventAt = 0L;            // when it entered foreground
        public long lastPiAt = 0L;           // last time a Pi-related app entered foreground
        public long lastBrowserAt = 0L;      // last time any browser entered foreground
        public long lastOtherAt = 0L;        // last time any non-Pi, non-browser app entered foreground
        public String lastPiPackage = "";
        public String lastBrowserPackage = "";
        public String lastOtherPackage = "";
        public boolean sawBackground = false;// a pause/stop event was seen in the queried window
        public boolean accessibilityTrusted = false; // current state came from our fresh accessibility cache
        public boolean piProcessAlive = false;
        public boolean piProcessReliable = false;
        public boolean processCheckAttempted = false;
        /**
         * One-line debug string; processCheckAttempted is not included.
         */
        public String describe() {
            return "fg=" + currentPackage
                    + " eventAt=" + eventAt
                    + " lastPi=" + lastPiPackage + "@" + lastPiAt
                    + " lastBrowser=" + lastBrowserPackage + "@" + lastBrowserAt
                    + " lastOther=" + lastOtherPackage + "@" + lastOtherAt
                    + " sawBackground=" + sawBackground
                    + " accessibilityTrusted=" + accessibilityTrusted
                    + " piProcessAlive=" + piProcessAlive
                    + " piProcessReliable=" + piProcessReliable;
        }
    }

    private ForegroundAppChecker() {
    }

    /**
     * Reports whether the usage-stats app op is granted to this app's uid. Any mode other than
     * MODE_ALLOWED gives false, and so does any exception.
     */
    public static boolean hasUsageAccess(Context ctx) {
        try {
            AppOpsManager appOps = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
            if (appOps == null) return false;
            int mode;
            // API 29 and later use unsafeCheckOpNoThrow; older releases use checkOpNoThrow.
            if (Build.VERSION.SDK_INT >= 29) {
                mode = appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), ctx.getPackageName());
            } else {
                mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), ctx.getPackageName());
            }
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A missing PowerManager or a thrown exception counts as screen on.
     */
    public static boolean isScreenOn(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            return pm == null ? true : pm.isInteractive();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Returns an empty Snapshot when usage access or the service is missing. Events are replayed
     * in order. Each resume or move-to-foreground makes its package current. Each pause or stop
     * drops that activity and falls back to the newest activity still resumed. User interaction
     * with the current package refreshes eventAt.
     */
    public static Snapshot snapshot(Context ctx) {
        Snapshot out = new Snapshot();
        if (!hasUsageAccess(ctx)) return out;
        UsageStatsManager usm = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm == null) return out;

        long now = System.currentTimeMillis();
        long start = now - EVENT_WINDOW_MS;
        try {
            SharedPreferences sp =
                    ctx.getSharedPreferences("pitick", Context.MODE_PRIVATE);
            // Example: with a session start 90 minutes before now, start moves from now minus 15
            // minutes to one second before the session start, so the session's own resume event
            // falls inside the query.
            long piSessionStartedAt = sp.getLong("piSessionStartedAt", 0L);
            if (piSessionStartedAt > 0L
                    && piSessionStartedAt < start
                    && now - piSessionStartedAt <= SESSION_EVENT_WINDOW_MS) {
                start = piSessionStartedAt - 1000L;
            }
        } catch (Throwable ignored) {
        }
        // Both maps are keyed by "package|class", using the package when the class is missing, so
        // several activities of one app are tracked separately. lastEntered holds the entry time
        // of each activity that is still resumed.
        Map<String, Long> lastEntered = new HashMap<String, Long>();
        Map<String, String> activityPackages = new HashMap<String, String>();
        try {
            UsageEvents events = usm.queryEvents(start, now);
            if (events != null) {
                // One Event object is reused for every getNextEvent call.
                UsageEvents.Event e = new UsageEvents.Event();
                while (events.hasNextEvent()) {
                    events.getNextEvent(e);
                    String pkg = e.getPackageName();
                    if (pkg == null || pkg.length() == 0) continue;
                    String cls = e.getClassName();
                    String activityKey = pkg + "|" + (cls == null || cls.length() == 0 ? pkg : cls);
                    int type = e.getEventType();
                    long ts = e.getTimeStamp();
                    if (type == UsageEvents.Event.ACTIVITY_RESUMED
                            || type == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        activityPackages.put(activityKey, pkg);
                        lastEntered.put(activityKey, ts);
                        // The latest foreground event wins, since queryEvents returns events in
                        // time order.
                        out.currentPackage = pkg;
                        out.eventAt = ts;
                        trackForeground(ctx, out, pkg, ts, type);
                    } else if (type == UsageEvents.Event.ACTIVITY_PAUSED
                            || type == UsageEvents.Event.ACTIVITY_STOPPED) {
                        activityPackages.remove(activityKey);
                        lastEntered.remove(activityKey);
                        // Any pause or stop in the window sets sawBackground, even one that a
                        // later resume supersedes, and that suppresses the daily-stats fallback
                        // below.
                        out.sawBackground = true;
                        promoteLatest(activityPackages, lastEntered, out, ts);
                    } else if (type == UsageEvents.Event.USER_INTERACTION
                            && pkg.equals(out.currentPackage)) {
                        out.eventAt = ts;
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // The daily-stats fallback runs only when the events produced no current package and
        // showed no pause or stop, for example when the event query threw or returned nothing.
        if (out.currentPackage.length() == 0 && !out.sawBackground) {
            long best = 0L;
            String bestPkg = "";
            try {
                // Keeps the package with the largest last-used time across all returned daily
                // buckets.
                List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, start, now);
                if (stats != null) {
                    for (UsageStats stat : stats) {
                        if (stat == null || stat.getPackageName() == null) continue;
                        long last = stat.getLastTimeUsed();
                        if (last > best) {
                            best = last;
                            bestPkg = stat.getPackageName();
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            // The best package is accepted if it was used within 5 s, or else if its foreground
            // total is still advancing; that second check writes state to preferences.
            if (bestPkg.length() > 0
                    && (now - best <= STATS_FALLBACK_MS || isForegroundAdvancing(ctx, bestPkg))) {
                out.currentPackage = bestPkg;
                // On this path eventAt is still 0, so it takes the stats last-used time.
                out.eventAt = Math.max(out.eventAt, best);
                trackForeground(ctx, out, out.currentPackage, out.eventAt, UsageEvents.Event.ACTIVITY_RESUMED);
            }
        }

        try {
            SharedPreferences sp =
                    ctx.getSharedPreferences("pitick", Context.MODE_PRIVATE);
            long accSeenAt = sp.getLong("accSeenAt", 0L);
            String accPackage = sp.getString("accPackage", "");
            // The accessibility value overrides everything above when the service is enabled and
            // its stored package was seen within 15 s. For example, a package seen 12 s ago
            // qualifies and one seen 16 s ago does not.
            if (PiSessionTracker.isAccessibilityEnabled(ctx)
                    && accSeenAt > 0L
                    && now - accSeenAt <= ACCESSIBILITY_FRESH_MS
                    && accPackage != null && accPackage.length() > 0) {
                out.currentPackage = accPackage;
                out.eventAt = accSeenAt;
                out.accessibilityTrusted = true;
                // Passes a resume type so the last* fields are updated as well.
                trackForeground(ctx, out, accPackage, accSeenAt, UsageEvents.Event.ACTIVITY_RESUMED);
            }
        } catch (Throwable ignored) {
        }

        return out;
    }

    /**
     * After a pause or stop, picks the remaining resumed activity with the largest entry time and
     * makes its package current. If none remain, currentPackage becomes empty and eventAt takes
     * the background event's time. Only strictly greater times replace the best, so on a tie the
     * first entry found is kept.
     */
    private static void promoteLatest(Map<String, String> activityPackages,
                                      Map<String, Long> lastEntered,
                                      Snapshot out,
                                      long fallbackEventAt) {
        long best = 0L;
        String bestPkg = "";
        Iterator<Map.Entry<String, Long>> it = lastEntered.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> entry = it.next();
            Long ts = entry.getValue();
            if (ts == null || ts <= best) continue;
            best = ts;
            bestPkg = activityPackages.get(entry.getKey());
        }
        if (bestPkg != null && bestPkg.length() > 0) {
            out.currentPackage = bestPkg;
            out.eventAt = best;
        } else {
            out.currentPackage = "";
            out.eventAt = fallbackEventAt;
        }
    }

    /**
     * Only foreground event types update the snapshot. Each entry goes to exactly one bucket,
     * checked Pi first, then browser, then other, so a Pi browser package is recorded as Pi and
     * never lands in the browser bucket.
     */
    private static void trackForeground(Context ctx, Snapshot out, String pkg, long ts, int type) {
        if (type != UsageEvents.Event.ACTIVITY_RESUMED
                && type != UsageEvents.Event.MOVE_TO_FOREGROUND) return;
        if (isPiRelatedPackage(ctx, pkg)) {
            out.lastPiAt = ts;
            out.lastPiPackage = pkg;
        } else if (isBrowserPackage(ctx, pkg)) {
            out.lastBrowserAt = ts;
            out.lastBrowserPackage = pkg;
        } else {
            out.lastOtherAt = ts;
            out.lastOtherPackage = pkg;
        }
    }

    /**
     * Runs a full snapshot, including its preference reads and any writes from the advancing
     * check, just to return the package.
     */
    public static String currentPackage(Context ctx) {
        return snapshot(ctx).currentPackage;
    }

    /**
     * Checks in order: fixed substrings of the lowercased package name, an exact match against
     * installed Pi apps from PiAppApi, then the app's label. A failure in one step moves on to the
     * next, and a package that is not installed fails the label step and gives false.
     */
    public static boolean isPiRelatedPackage(Context ctx, String pkg) {
        if (pkg == null || pkg.length() == 0) return false;
        String lower = pkg.toLowerCase();
        if (lower.contains("blockchainvault")) return true;
        if (lower.contains("pi.browser")
                || lower.contains("pibrowser")
                || lower.contains("pinetwork")
                || lower.contains("pi.network")) return true;
        try {
            for (PiAppApi.PiApp app : PiAppApi.installedPiApps(ctx)) {
                if (pkg.equals(app.pkg)) return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            android.content.pm.ApplicationInfo appInfo =
                    ctx.getPackageManager().getApplicationInfo(pkg, 0);
            String label = String.valueOf(appInfo.loadLabel(ctx.getPackageManager())).toLowerCase();
            // Label matching uses substrings for the first two labels but exact equality for the
            // two short ones.
            return label.contains("pi browser") || label.contains("pi浏览器")
                    || label.equals("pi") || label.equals("派");
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Returns the largest getTotalTimeInForeground for the package across daily buckets from the
     * last 24 hours. It returns -1 when there is no package, no service, no matching bucket or an
     * exception, and callers read -1 as no data.
     */
    private static long foregroundTotal(Context ctx, String pkg) {
        if (pkg == null || pkg.length() == 0) return -1L;
        try {
            UsageStatsManager usm = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usm == null) return -1L;
            long now = System.currentTimeMillis();
            long best = -1L;
            List<UsageStats> stats = usm.queryUsageStats(
                    UsageStatsManager.INTERVAL_DAILY, now - 24L * 60L * 60L * 1000L, now);
            if (stats != null) {
                for (UsageStats u : stats) {
                    if (u == null || !pkg.equals(u.getPackageName())) continue;
                    long total = u.getTotalTimeInForeground();
                    if (total > best) best = total;
                }
            }
            return best;
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    /** Whether the package's foreground time is still growing.
     *
     *  - First observation or a counter regression → advancing; the
     *    total is remembered for the next call.
     *  - Total grew by more than 300 ms → advancing; remember the new total.
     *  - Otherwise → advancing only while the last recorded advance
     *    (fgAdvanceAt) is within FOREGROUND_ADVANCE_MS. */
    public static boolean isForegroundAdvancing(Context ctx, String pkg) {
        long latest = foregroundTotal(ctx, pkg);
        if (latest < 0L) return false; // no fresh read; do not invent a verdict
        SharedPreferences sp =
                ctx.getSharedPreferences("pitick", Context.MODE_PRIVATE);
        // State is kept per package under two keys, so different packages never share totals.
        String totalKey = "fgAdvanceTotal|" + pkg;
        String atKey = "fgAdvanceAt|" + pkg;
        long now = System.currentTimeMillis();
        long cachedTotal = sp.getLong(totalKey, -1L);
        long lastAdvanceAt = sp.getLong(atKey, 0L);
        if (cachedTotal < 0L || latest < cachedTotal) {
            // First observation or counter regression: remember, treat as
            // advancing. The next call will see the first real delta.
            sp.edit().putLong(totalKey, latest).putLong(atKey, now).apply();
            return true;
        } else if (latest > cachedTotal + 300L) {
            sp.edit().putLong(totalKey, latest).putLong(atKey, now).apply();
            return true;
        } else {
            // Flat totals still qualify while the last observed advance is
            // within FOREGROUND_ADVANCE_MS.
            return lastAdvanceAt > 0L && (now - lastAdvanceAt) <= FOREGROUND_ADVANCE_MS;
        }
    }

    /** Largest totalTimeInForeground over the past day across installed
     *  Pi apps, or -1 when usage access or stats are unavailable. */
    public static long piForegroundTotalTime(Context ctx) {
        if (!hasUsageAccess(ctx)) return -1L;
        long best = -1L;
        try {
            // An exception from PiAppApi ends the loop but keeps the best total found so far.
            for (PiAppApi.PiApp app : PiAppApi.installedPiApps(ctx)) {
                long total = foregroundTotal(ctx, app.pkg);
                if (total > best) best = total;
            }
        } catch (Throwable ignored) {
        }
        return best;
    }

    /** True if a Pi-related app is the current foreground app and its
     *  foreground time is still advancing. */
    public static boolean isPiStillActive(Context ctx) {
        // Unlike isPiForeground, no usage-access or screen check runs first; without usage access
        // the snapshot is empty and this returns false.
        Snapshot snap = snapshot(ctx);
        if (snap.currentPackage.length() == 0) return false;
        if (!isPiRelatedPackage(ctx, snap.currentPackage)) return false;
        return isForegroundAdvancing(ctx, snap.currentPackage);
    }

    /** Substring-based browser-package detector, falling back to the
     *  app label. Deliberately liberal. */
    public static boolean isBrowserPackage(Context ctx, String pkg) {
        // Package-name substrings are checked before the label, so any name containing "edge" or
        // "browser" counts, Pi packages included; snapshot sidesteps this by testing for Pi first.
        if (pkg == null || pkg.length() == 0) return false;
        String lower = pkg.toLowerCase();
        if (lower.contains("browser")) return true;
        if (lower.contains("chrome")) return true;
        if (lower.contains("edge")) return true;
        if (lower.contains("firefox")) return true;
        if (lower.contains("huawei.browser")) return true;
        if (lower.contains("ucmobile")) return true;
        if (lower.contains("baidu.searchbox")) return true;
        try {
            android.content.pm.ApplicationInfo appInfo =
                    ctx.getPackageManager().getApplicationInfo(pkg, 0);
            String label = String.valueOf(appInfo.loadLabel(ctx.getPackageManager())).toLowerCase();
            // A package that is not installed throws here and gives false.
            return label.contains("浏览器") || label.contains("browser");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Requires usage access and an interactive screen before taking a snapshot. An empty current
     * package fails isPiRelatedPackage, so the advancing check is skipped and no preference state
     * is written.
     */
    public static boolean isPiForeground(Context ctx) {
        if (!hasUsageAccess(ctx)) return false;
        if (!isScreenOn(ctx)) return false;
        Snapshot snap = snapshot(ctx);
        // foreground-advancing Pi is the sole session-truth signal.
        return isPiRelatedPackage(ctx, snap.currentPackage)
                && isForegroundAdvancing(ctx, snap.currentPackage);
    }
}
