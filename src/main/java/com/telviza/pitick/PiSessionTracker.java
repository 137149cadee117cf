/*
 * Decides whether a tracked session should stay connected, keeping all session state in the
 * "pitick" SharedPreferences so that window callbacks, timer ticks and evaluations running at
 * different times share it. markOpened resets that state and arms a disconnect watchdog or guard
 * service. onForegroundWindow records each foreground window and either refreshes the session or
 * starts its away clock. evaluate combines a foreground snapshot with the stored timestamps and
 * walks an ordered cascade of cases to return a keep or confirmed-away Decision.
 * onAccessibilityTimer runs evaluate off the main thread and requests a disconnect on confirmed
 * away, and clear wipes the state.
 */
package com.telviza.pitick;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import java.util.List;

public final class PiSessionTracker {
    /**
     * Outcome of one evaluation. Every construction in this class pairs keep true with
     * confirmedAway false or keep false with confirmedAway true, and reason doubles as the logged
     * decision name.
     */
    public static final class Decision {
        public final boolean keep;
        public final boolean confirmedAway;
        public final String reason;

        Decision(boolean keep, boolean confirmedAway, String reason) {
            this.keep = keep;
            this.confirmedAway = confirmedAway;
            this.reason = reason;
        }
    }

    /**
     * Session age cap applied by evaluate only while KycLongGuard is not active; it is also the
     * watchdog length when the guard reports no remaining time.
     */
    public static final long SESSION_HARD_LIMIT_MS = 2L * 60L * 1000L;
    /**
     * A browser seen within this long after markOpened counts as linked to the session even if no
     * Pi-related window has been seen yet.
     */
    private static final long START_GRACE_MS = 15L * 1000L;
    private static final long FRESH_FOREGROUND_MS = 3L * 60L * 1000L;
    private static final long BROWSER_FRESH_MS = 5L * 60L * 1000L;
    /**
     * A browser counts as linked when the last Pi-related sighting is at most this old and
     * piSessionPiSeen is set.
     */
    private static final long KYC_LINK_MS = 10L * 60L * 1000L;
    private static final long KYC_MAX_MS = 2L * 60L * 1000L;
    private static final long UNKNOWN_FALLBACK_MAX_MS = 2L * 60L * 1000L;
    /**
     * Upper bound on the screen-off wait outside KYC; the user's background timeout can only
     * shorten it.
     */
    private static final long SCREEN_OFF_MAX_MS = 90L * 1000L;
    private static final long RECENTS_CONFIRM_MS = 20L * 1000L;
    private static final long RECENTS_EXIT_WINDOW_MS = 90L * 1000L;
    private static final long OTHER_APP_CONFIRM_MS = 8L * 1000L;
    private static final long EXIT_CONFIRM_MS = 10L * 1000L;
    private static final long LAUNCHER_CONFIRM_MS = 20L * 1000L;
    /**
     * This and the following KYC_LONG constants are consulted only while KycLongGuard.isActive
     * reports true.
     */
    private static final long KYC_LONG_SCREEN_OFF_MS = 5L * 60L * 1000L;
    private static final long KYC_LONG_UNKNOWN_MAX_MS = 5L * 60L * 1000L;
    private static final long KYC_LONG_TRANSIENT_MAX_MS = 15L * 60L * 1000L;
    private static final long KYC_LONG_EXIT_CONFIRM_MS = 2L * 1000L;
    private static final long KYC_LONG_PAUSE_MS = 5L * 60L * 1000L;

    public static final int DEFAULT_BACKGROUND_MINUTES = 2;
    /**
     * Choices offered for the background timeout; backgroundTimeoutMinutes clamps to the 1..15
     * range but does not check that a stored value is one of these.
     */
    public static final int[] BACKGROUND_OPTIONS = {1, 2, 5, 10, 15};

    private PiSessionTracker() {}

    /**
     * Returns the stored background timeout in minutes, clamped to 1..15. For example a stored 0
     * becomes 2 and a stored 30 becomes 15.
     */
    public static int backgroundTimeoutMinutes(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pitick", Context.MODE_PRIVATE);
        boolean migrated = prefs.getBoolean("v244TwoMinuteDefaultMigrated", false);
        // One-time migration: the old 3-minute default becomes the 2-minute default.
        if (!migrated) {
            // With no stored value the default here is 3, so both an absent value and a stored 3
            // end up as 2, while a stored 5 stays 5.
            int old = prefs.getInt("backgroundDisconnectMinutes", 3);
            if (old == 3) old = DEFAULT_BACKGROUND_MINUTES;
            prefs.edit().putInt("backgroundDisconnectMinutes", old).putBoolean("v244TwoMinuteDefaultMigrated", true).apply();
        }
        // apply() updates the in-memory preferences at once, so this read sees the value just
        // written above.
        int value = prefs.getInt("backgroundDisconnectMinutes", DEFAULT_BACKGROUND_MINUTES);
        if (value < 1) value = DEFAULT_BACKGROUND_MINUTES;
        if (value > 15) value = 15;
        return value;
    }

    /**
     * Minutes to milliseconds, e.g. 5 minutes gives 300000.
     */
    private static long backgroundTimeoutMs(Context context) {
        return backgroundTimeoutMinutes(context) * 60L * 1000L;
    }

    /**
     * While KycLongGuard reports remaining time, the watchdog lasts exactly that long; otherwise
     * it uses the two-minute hard limit.
     */
    public static long sessionWatchdogMs(Context context) {
        long kycRemaining = KycLongGuard.remainingMs(context);
        return kycRemaining > 0L ? kycRemaining : SESSION_HARD_LIMIT_MS;
    }

    /**
     * Starts a new session. Timestamps are zeroed rather than removed because later checks treat
     * any value of 0 or below as unset. piSessionPiSeen starts false, so a browser links only
     * within START_GRACE_MS until a Pi-related window is seen.
     */
    public static void markOpened(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pitick", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        prefs.edit()
                .putBoolean("piSessionActive", true)
                .putString("piSessionMode", "pi")
                .putBoolean("piSessionPiSeen", false)
                .putLong("piSessionStartedAt", now)
                .putLong("piSessionLastSeenAt", now)
                .putLong("piSessionLastPiSeenAt", 0L)
                .putLong("piSessionAwaySince", 0L)
                .putLong("piSessionExitSince", 0L)
                .putLong("piSessionRecentsAt", 0L)
                .remove("accPackage")
                .remove("accClass")
                .putLong("accSeenAt", 0L)
                .remove("piSessionLastFgPkg")
                .remove("piSessionLastFgAt")
                .remove("piSessionLastDecision")
                .remove("piOpenedAt")
                .apply();
        // autoStopVpn defaults to true; then the disconnect is scheduled for the watchdog length,
        // otherwise the guard service is started instead.
        if (prefs.getBoolean("autoStopVpn", true)) {
            VpnDisconnectScheduler.schedule(context, sessionWatchdogMs(context), "session-open-watchdog");
        } else {
            VpnDisconnectGuardService.start(context);
        }
        Notifier.cancelFlow(context);
    }

    /**
     * Ends the session. piSessionActive is written as false instead of being removed, so
     * evaluate's first check returns session-inactive. accServiceSeenAt is left in place here, as
     * it is in markOpened.
     */
    public static void clear(Context context) {
        context.getSharedPreferences("pitick", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("piSessionActive", false)
                .remove("piSessionMode")
                .remove("piSessionPiSeen")
                .remove("piSessionStartedAt")
                .remove("piSessionLastSeenAt")
                .remove("piSessionLastPiSeenAt")
                .remove("piSessionAwaySince")
                .remove("piSessionExitSince")
                .remove("piSessionRecentsAt")
                .remove("accPackage")
                .remove("accClass")
                .remove("accSeenAt")
                .remove("piSessionLastFgPkg")
                .remove("piSessionLastFgAt")
                .remove("piSessionLastDecision")
                .apply();
        KycLongGuard.clear(context);
    }

    /**
     * The second argument is not read; a fresh snapshot is taken on every call.
     */
    public static boolean shouldKeep(Context context, String ignored, String source) {
        return evaluate(context, ForegroundAppChecker.snapshot(context), source).keep;
    }

    /**
     * Cases are checked in a fixed order and the first match wins: inactive, hard limit, screen
     * off, fresh Pi foreground, linked browser, non-transient other app, Recents exit, KYC tool,
     * KYC background, then process liveness. Each keep path either clears the away clock or leaves
     * it running.
     */
    public static Decision evaluate(Context context, ForegroundAppChecker.Snapshot snapshot, String source) {
        SharedPreferences prefs = context.getSharedPreferences("pitick", Context.MODE_PRIVATE);
        // An inactive session reports keep false and confirmedAway true, so callers treat it the
        // same as a confirmed exit.
        if (!prefs.getBoolean("piSessionActive", false)) {
            return new Decision(false, true, "session-inactive");
        }

        long now = System.currentTimeMillis();
        // A missing or non-positive start time is repaired to now, so the hard limit counts from
        // this evaluation.
        long started = prefs.getLong("piSessionStartedAt", now);
        if (started <= 0L) {
            started = now;
            prefs.edit().putLong("piSessionStartedAt", started).apply();
        }
        boolean kycActive = KycLongGuard.isActive(context);
        // Example: a session started 120000 ms ago with no KYC guard reaches the limit and is
        // reported away.
        if (!kycActive && now - started >= SESSION_HARD_LIMIT_MS) {
            return away(context, prefs, now, source, "session-hard-limit-2m");
        }

        // Liveness is checked only when the snapshot has not already done so, and the result is
        // written back into the caller's snapshot object.
        if (snapshot == null) snapshot = new ForegroundAppChecker.Snapshot();
        if (!snapshot.processCheckAttempted) {
            PiProcessLiveness.Result result = PiProcessLiveness.check(context);
            snapshot.piProcessAlive = result.alive;
            snapshot.piProcessReliable = result.reliable;
            snapshot.processCheckAttempted = true;
        }
        String pkg = snapshot.currentPackage == null ? "" : snapshot.currentPackage;
        boolean kycProtect = prefs.getBoolean("kycProtect", true);
        long backgroundTimeoutMs = backgroundTimeoutMs(context);
        // Fresh means the last foreground event is at most 3 minutes old; the browser window is 5
        // minutes. An eventAt of 0 means no event, which makes both false.
        boolean freshForeground = snapshot.eventAt > 0L && now - snapshot.eventAt <= FRESH_FOREGROUND_MS;
        boolean freshPackageEvent = snapshot.eventAt > 0L && now - snapshot.eventAt <= BROWSER_FRESH_MS;
        long lastRecentsAt = prefs.getLong("piSessionRecentsAt", 0L);
        boolean recentsPressedRecently = lastRecentsAt > 0L && now - lastRecentsAt <= RECENTS_EXIT_WINDOW_MS;

        // With the screen off the Recents exit confirmation is reset and the away clock starts if
        // it is not already running. The wait is 2 s in KYC when the process is reliably dead, 5
        // minutes otherwise in KYC, and min(background timeout, 90 s) outside KYC, e.g. 60 s for a
        // 1-minute setting.
        if (!ForegroundAppChecker.isScreenOn(context)) {
            prefs.edit().putLong("piSessionExitSince", 0L).apply();
            ensureAwaySince(prefs, now);
            long awaySince = prefs.getLong("piSessionAwaySince", now);
            long timeoutMs;
            if (kycActive) {
                timeoutMs = snapshot.piProcessReliable && !snapshot.piProcessAlive ? KYC_LONG_EXIT_CONFIRM_MS : KYC_LONG_SCREEN_OFF_MS;
            } else {
                timeoutMs = Math.min(backgroundTimeoutMs, SCREEN_OFF_MAX_MS);
            }
            if (now - awaySince >= timeoutMs) {
                return away(context, prefs, now, source, "screen-off-timeout");
            }
            logDecision(context, prefs, "screen-off-keep", "fg=" + pkg + " awayMs=" + (now - awaySince) + " source=" + source);
            return new Decision(true, false, "screen-off-keep");
        }

        // A Pi-related foreground keeps the session only when some evidence is recent. trustedFast
        // requires an accessibility-trusted event within 15 s; with eventAt 0 the difference is
        // huge, so it is false.
        if (!pkg.isEmpty() && ForegroundAppChecker.isPiRelatedPackage(context, pkg)) {
            boolean browser = ForegroundAppChecker.isBrowserPackage(context, pkg);
            boolean advancing = ForegroundAppChecker.isForegroundAdvancing(context, pkg);
            boolean trustedFast = snapshot.accessibilityTrusted && now - snapshot.eventAt <= 15_000L;
            if (freshForeground || advancing || trustedFast || (browser && freshPackageEvent)) {
                // Clearing away, exit and Recents stamps means the next departure starts every
                // countdown from zero.
                prefs.edit()
                        .putString("piSessionMode", "pi")
                        .putBoolean("piSessionPiSeen", true)
                        .putLong("piSessionLastSeenAt", now)
                        .putLong("piSessionLastPiSeenAt", now)
                        .putLong("piSessionAwaySince", 0L)
                        .putLong("piSessionExitSince", 0L)
                        .putLong("piSessionRecentsAt", 0L)
                        .putString("piSessionLastFgPkg", pkg)
                        .putLong("piSessionLastFgAt", now)
                        .apply();
                logDecision(context, prefs, "keep-pi", "fg=" + pkg + " source=" + source + " proc=" + snapshot.piProcessAlive + " fresh=" + freshForeground);
                return new Decision(true, false, "pi-foreground");
            }
        }

        // A browser keeps the session only when it is linked (mode already kyc, a Pi-related
        // sighting within 10 minutes, or within 15 s of start), its evidence is fresh, and either
        // the KYC guard is active or the session is at most 2 minutes old.
        if (kycProtect && !pkg.isEmpty() && ForegroundAppChecker.isBrowserPackage(context, pkg)) {
            String mode = prefs.getString("piSessionMode", "pi");
            boolean piSeen = prefs.getBoolean("piSessionPiSeen", false);
            long lastPi = prefs.getLong("piSessionLastPiSeenAt", 0L);
            boolean piRecentLink = piSeen && lastPi > 0L && now - lastPi <= KYC_LINK_MS;
            // Once the mode is kyc it stays that way, so later browser sightings link without a
            // recent Pi-related sighting until markOpened resets it.
            boolean sessionRecentLink = "kyc".equals(mode) || piRecentLink || (started > 0L && now - started <= START_GRACE_MS);
            boolean browserAdvancing = ForegroundAppChecker.isForegroundAdvancing(context, pkg);
            boolean trustedFast = snapshot.accessibilityTrusted && now - snapshot.eventAt <= 15_000L;
            if (sessionRecentLink && (freshForeground || browserAdvancing || trustedFast || freshPackageEvent) && (kycActive || now - started <= KYC_MAX_MS)) {
                prefs.edit()
                        .putString("piSessionMode", "kyc")
                        .putLong("piSessionLastSeenAt", now)
                        .putLong("piSessionAwaySince", 0L)
                        .putLong("piSessionExitSince", 0L)
                        .putLong("piSessionRecentsAt", 0L)
                        .putString("piSessionLastFgPkg", pkg)
                        .putLong("piSessionLastFgAt", now)
                        .apply();
                logDecision(context, prefs, "keep-kyc", "fg=" + pkg + " source=" + source + " mode=" + mode);
                return new Decision(true, false, "kyc-browser");
            }
        }

        // From here on the foreground is neither an accepted Pi-related app nor a linked browser.
        // The away clock keeps its first start time across evaluations.
        ensureAwaySince(prefs, now);
        long awaySince = prefs.getLong("piSessionAwaySince", now);
        long awayMs = now - awaySince;

        // A non-transient other app is confirmed away after 8 s. In KYC it takes 2 s when the
        // process is reliably dead and 5 minutes otherwise. Example: away clock started at 100 s,
        // now 109 s gives 9000 ≥ 8000, so away.
        if (!pkg.isEmpty() && !isTransientPackage(context, pkg)) {
            long exitConfirmMs;
            if (kycActive) {
                exitConfirmMs = snapshot.piProcessReliable && !snapshot.piProcessAlive ? KYC_LONG_EXIT_CONFIRM_MS : KYC_LONG_PAUSE_MS;
            } else {
                exitConfirmMs = OTHER_APP_CONFIRM_MS;
            }
            if (awayMs >= exitConfirmMs) {
                return away(context, prefs, now, source, "other-app-confirmed fg=" + pkg);
            }
            logDecision(context, prefs, "other-app-confirm", "fg=" + pkg + " awayMs=" + awayMs + " source=" + source);
            return new Decision(true, false, "other-app-confirm");
        }

        // Recents within 90 s plus a background sighting takes two steps: the first call stamps
        // the exit time and keeps, and later calls keep until the grace (20 s, or 2 s in KYC)
        // passes. Example: stamped at 50 s, now 65 s keeps; now 71 s is away.
        if (recentsPressedRecently && snapshot.sawBackground) {
            long exitSince = prefs.getLong("piSessionExitSince", 0L);
            if (exitSince <= 0L) {
                prefs.edit().putLong("piSessionExitSince", now).apply();
                logDecision(context, prefs, "keep-recents-exit", "fg=" + pkg + " source=" + source);
                return new Decision(true, false, "recents-exit-confirm");
            }
            long exitGraceMs = kycActive ? KYC_LONG_EXIT_CONFIRM_MS : RECENTS_CONFIRM_MS;
            if (now - exitSince < exitGraceMs) {
                return new Decision(true, false, "recents-exit-confirm");
            }
            return away(context, prefs, now, source, "recents-exit-confirmed");
        }

        // Every tool substring is also in the transient list, so reaching this check means the
        // foreground is transient or empty. The session is kept up to 15 minutes while the process
        // is alive, or up to 5 minutes while liveness is unreliable.
        if (kycActive && isKycToolPackage(context, pkg)) {
            if (awayMs < KYC_LONG_TRANSIENT_MAX_MS && snapshot.piProcessAlive) {
                logDecision(context, prefs, "keep-kyc-tool", "fg=" + pkg + " awayMs=" + awayMs + " source=" + source);
                return new Decision(true, false, "kyc-tool-foreground");
            }
            if (awayMs < KYC_LONG_UNKNOWN_MAX_MS && !snapshot.piProcessReliable) {
                return new Decision(true, false, "kyc-tool-unknown-grace");
            }
            return away(context, prefs, now, source, "kyc-tool-timeout-or-exit");
        }

        // Any other KYC case keeps the session for at most 5 minutes, and only while the process
        // is alive.
        if (kycActive) {
            if (snapshot.piProcessAlive && awayMs < KYC_LONG_PAUSE_MS) {
                logDecision(context, prefs, "keep-kyc-background-short", "fg=" + pkg + " awayMs=" + awayMs + " source=" + source);
                return new Decision(true, false, "kyc-background-short");
            }
            return away(context, prefs, now, source, "kyc-background-confirmed");
        }

        // Example: a 1-minute setting gives 60000 ms; the default 2 minutes gives 120000 ms, which
        // is also the cap.
        long unknownFallbackMs = Math.min(backgroundTimeoutMs, UNKNOWN_FALLBACK_MAX_MS);
        if (snapshot.piProcessAlive) {
            if (awayMs < unknownFallbackMs) {
                logDecision(context, prefs, "keep-background", "fg=" + pkg + " awayMs=" + awayMs + " proc=alive source=" + source);
                return new Decision(true, false, "background-process-alive");
            }
            return away(context, prefs, now, source, "background-timeout-process-alive");
        }
        if (!snapshot.piProcessReliable) {
            if (awayMs < unknownFallbackMs) {
                logDecision(context, prefs, "keep-unknown", "fg=" + pkg + " awayMs=" + awayMs + " source=" + source);
                return new Decision(true, false, "process-unknown-grace");
            }
            return away(context, prefs, now, source, "process-unknown-timeout");
        }

        // Only a reliably dead process reaches this point, and it is confirmed with the same
        // two-step stamp as Recents. Non-transient packages returned earlier, so pkg is empty or
        // transient here and exitConfirmMs gives 20 s unless the KYC guard is now active.
        long exitSince = prefs.getLong("piSessionExitSince", 0L);
        if (exitSince <= 0L) {
            prefs.edit().putLong("piSessionExitSince", now).apply();
            logDecision(context, prefs, "keep-exit-confirm", "fg=" + pkg + " source=" + source);
            return new Decision(true, false, "exit-confirm");
        }
        if (now - exitSince < exitConfirmMs(context, pkg)) {
            return new Decision(true, false, "exit-confirm");
        }
        return away(context, prefs, now, source, "process-dead-confirmed");
    }


    /**
     * Confirmation wait for a dead process: 2 s in KYC, 20 s for an empty or transient foreground,
     * 10 s otherwise.
     */
    private static long exitConfirmMs(Context context, String pkg) {
        if (KycLongGuard.isActive(context)) return KYC_LONG_EXIT_CONFIRM_MS;
        if (isTransientPackage(context, pkg) || pkg.isEmpty()) return LAUNCHER_CONFIRM_MS;
        return EXIT_CONFIRM_MS;
    }

    /**
     * Sets the away start only when it is unset, so repeated calls never push the start forward
     * and away durations are measured from the first departure.
     */
    private static void ensureAwaySince(SharedPreferences prefs, long now) {
        long awaySince = prefs.getLong("piSessionAwaySince", 0L);
        if (awaySince <= 0L) {
            prefs.edit().putLong("piSessionAwaySince", now).apply();
        }
    }

    /**
     * Plain substring match on the lowercased package name, so any package containing, say,
     * "camera" counts. Null or empty never counts.
     */
    private static boolean isKycToolPackage(Context context, String pkg) {
        if (pkg == null || pkg.isEmpty()) return false;
        String p = pkg.toLowerCase();
        return p.contains("camera") || p.contains("photo") || p.contains("filepicker")
                || p.contains("documentsui") || p.contains("mediadocument")
                || p.contains("permissioncontroller") || p.contains("packageinstaller")
                || p.contains("vpndialogs") || p.contains("systemmanager");
    }

    /**
     * Null or empty counts as transient. Pi-related packages are excluded before the list is
     * checked. The substrings are broad: any package containing "home" or "phone" matches, as does
     * this app's own package.
     */
    public static boolean isTransientPackage(Context context, String pkg) {
        if (pkg == null || pkg.isEmpty()) return true;
        String p = pkg.toLowerCase();
        if (ForegroundAppChecker.isPiRelatedPackage(context, pkg)) return false;
        return p.contains("systemui")
                || p.contains("incallui")
                || p.contains("telecom")
                || p.contains("phone")
                || p.contains("launcher")
                || p.contains("home")
                || p.contains("permissioncontroller")
                || p.contains("packageinstaller")
                || p.contains("camera")
                || p.contains("documentsui")
                || p.contains("mediastore")
                || p.contains("mediadocument")
                || p.contains("photo")
                || p.contains("filepicker")
                || p.contains("vpndialogs")
                || p.contains("systemmanager")
                || p.contains("hihonor.id")
                || p.contains("hihonor.phoneservice")
                || p.contains("com.telviza.pitick")
                || p.equals("android")
                || p.contains("android.settings");
    }

    /**
     * Window callback. The window is recorded and Recents stamped even without an active session,
     * and a ringing alarm is stopped for Pi-related windows. With a session active it mirrors
     * evaluate's classification without freshness checks: transient windows start the away clock,
     * Pi-related windows refresh the session, linked browsers refresh it in kyc mode, and anything
     * else starts the away clock.
     */
    public static void onForegroundWindow(Context context, String pkg, String cls, long now) {
        if (pkg == null || pkg.isEmpty()) return;
        SharedPreferences prefs = context.getSharedPreferences("pitick", Context.MODE_PRIVATE);
        String oldPkg = prefs.getString("accPackage", "");
        String oldCls = prefs.getString("accClass", "");
        prefs.edit()
                .putString("accPackage", pkg)
                .putString("accClass", cls == null ? "" : cls)
                .putLong("accSeenAt", now)
                .putLong("accServiceSeenAt", now)
                .apply();
        if (isRecentsWindow(pkg, cls)) {
            prefs.edit().putLong("piSessionRecentsAt", now).apply();
        }
        // A null class compares as empty, so the diagnostic fires only when the package or class
        // actually changes.
        if (!pkg.equals(oldPkg) || !(cls == null ? "" : cls).equals(oldCls)) {
            Reporter.diag(context, "accWindow pkg=" + pkg + " cls=" + cls);
        }

        if (ForegroundAppChecker.isPiRelatedPackage(context, pkg)) {
            AlarmService.requestStopRing(context, "accessibility:" + pkg);
        }
        if (!prefs.getBoolean("piSessionActive", false)) return;

        // isTransientPackage returns false for Pi-related packages, so checking it first does not
        // hide them from the branch below.
        if (isTransientPackage(context, pkg)) {
            ensureAwaySince(prefs, now);
            return;
        }

        if (ForegroundAppChecker.isPiRelatedPackage(context, pkg)) {
            prefs.edit()
                    .putString("piSessionMode", "pi")
                    .putBoolean("piSessionPiSeen", true)
                    .putLong("piSessionLastSeenAt", now)
                    .putLong("piSessionLastPiSeenAt", now)
                    .putLong("piSessionAwaySince", 0L)
                    .putLong("piSessionExitSince", 0L)
                    .putLong("piSessionRecentsAt", 0L)
                    .putString("piSessionLastFgPkg", pkg)
                    .putLong("piSessionLastFgAt", now)
                    .apply();
            return;
        }

        if (prefs.getBoolean("kycProtect", true) && ForegroundAppChecker.isBrowserPackage(context, pkg)) {
            String mode = prefs.getString("piSessionMode", "pi");
            long lastPi = prefs.getLong("piSessionLastPiSeenAt", 0L);
            // With no stored start time it defaults to now, which places the window inside the
            // start grace.
            long started = prefs.getLong("piSessionStartedAt", now);
            boolean recentPi = lastPi > 0L && now - lastPi <= KYC_LINK_MS;
            boolean withinStartGrace = now - started <= START_GRACE_MS;
            if (("kyc".equals(mode) || recentPi || withinStartGrace) && (KycLongGuard.isActive(context) || now - started <= KYC_MAX_MS)) {
                prefs.edit()
                        .putString("piSessionMode", "kyc")
                        .putLong("piSessionLastSeenAt", now)
                        .putLong("piSessionAwaySince", 0L)
                        .putLong("piSessionExitSince", 0L)
                        .putLong("piSessionRecentsAt", 0L)
                        .putString("piSessionLastFgPkg", pkg)
                        .putLong("piSessionLastFgAt", now)
                        .apply();
                return;
            }
        }

        ensureAwaySince(prefs, now);
    }

    /**
     * Both parts must match. Example: a systemui package with class RecentsActivity is true, while
     * a launcher with a class lacking "recent" or "overview" is false.
     */
    private static boolean isRecentsWindow(String pkg, String cls) {
        String p = pkg == null ? "" : pkg.toLowerCase();
        String c = cls == null ? "" : cls.toLowerCase();
        return (p.contains("launcher") || p.contains("systemui") || p.contains("hihonor"))
                && (c.contains("recent") || c.contains("overview"));
    }

    /**
     * Snapshot and evaluation run on a new thread, and the disconnect request is posted to the
     * main looper. Any non-keep result is confirmed away, including session-inactive, so a tick
     * with no active session also requests a disconnect.
     */
    public static void onAccessibilityTimer(final Context context) {
        new Thread(new Runnable() {
            @Override public void run() {
                ForegroundAppChecker.Snapshot snapshot = ForegroundAppChecker.snapshot(context);
                Decision decision = evaluate(context, snapshot, "accessibility");
                if (!decision.keep && decision.confirmedAway) {
                    Reporter.diag(context, "accExit confirmed action=disconnect " + snapshot.describe());
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override public void run() {
                            VpnDisconnectScheduler.requestNow(context, "accessibility-exit");
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * First looks for this service's full or short component name in the secure enabled-services
     * setting, then falls back to scanning the enabled service list for this package. Any
     * exception in either step moves on, ending in false.
     */
    public static boolean isAccessibilityEnabled(Context context) {
        try {
            String full = context.getPackageName() + "/" + PitickAccessibilityService.class.getName();
            String shortName = context.getPackageName() + "/.PitickAccessibilityService";
            String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (enabled != null && (enabled.contains(full) || enabled.contains(shortName))) return true;
        } catch (Throwable ignored) {}
        try {
            AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (manager == null) return false;
            List<AccessibilityServiceInfo> enabledServices = manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
            if (enabledServices != null) {
                for (AccessibilityServiceInfo info : enabledServices) {
                    if (info == null || info.getResolveInfo() == null || info.getResolveInfo().serviceInfo == null) continue;
                    if (context.getPackageName().equals(info.getResolveInfo().serviceInfo.packageName)) return true;
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Every away outcome passes through here, so each is logged with its reason before the
     * Decision is returned.
     */
    private static Decision away(Context context, SharedPreferences prefs, long now, String source, String reason) {
        logDecision(context, prefs, reason, "source=" + source);
        return new Decision(false, true, reason);
    }

    /**
     * Deduplicates on the decision name only; details are not compared. Repeated keeps with
     * growing awayMs log once, while away reasons that embed the package log again whenever the
     * package changes.
     */
    private static void logDecision(Context context, SharedPreferences prefs, String decision, String details) {
        String old = prefs.getString("piSessionLastDecision", "");
        if (!decision.equals(old)) {
            prefs.edit().putString("piSessionLastDecision", decision).apply();
            Reporter.diag(context, "piSession " + decision + " " + details);
        }
    }
}
