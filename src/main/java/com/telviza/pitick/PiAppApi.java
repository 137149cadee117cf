/*
 * Finds which installed app is the Pi App and builds an intent to open it. Candidates come from
 * known package names, the saved choice under piPkg, launcher activities and all installed apps.
 * Each is scored by package and label matches, and browser entries are excluded by name.
 * preferredPackage picks a launchable saved choice, then the main package, then the known list in
 * order, and only then the top-scored candidate.
 */
package com.telviza.pitick;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 识别并打开 Pi App。系统 App 名称可能是 Pi / 派网络 / Pi Network。 */
public final class PiAppApi {
  /**
   * Main package; it scores a base of 110 instead of 10 and is tried right after the saved choice
   * when launching.
   */
  public static final String PKG = "com.blockchainvault";
  /**
   * Same preferences file as OpenVpnApi; the chosen Pi package lives under piPkg.
   */
  private static final String SP = "pitick";
  // 已知 Pi App 包名
  private static final String[] KNOWN_PKGS = new String[]{
          "com.blockchainvault", "com.pi.app", "pi.app", "com.pinetwork.app", "com.socialchain.pinetwork", "io.pinetwork.pi"
  };

  /**
   * score is fixed at creation; a higher score sorts first.
   */
  public static final class PiApp {
    public final String pkg;
    public final String label;
    public final int score;
    PiApp(String pkg, String label, int score) { this.pkg = pkg; this.label = label; this.score = score; }
  }

  public static boolean isInstalled(Context c) { return !installedPiApps(c).isEmpty(); }

  private static boolean packagePresent(Context c, String pkg) {
    if (pkg == null || pkg.length() == 0) return false;
    try { c.getPackageManager().getPackageInfo(pkg, 0); return true; }
    catch (Throwable ignored) { return false; }
  }

  /**
   * True only if the package has a launcher entry; lookup errors count as not launchable.
   */
  private static boolean launchable(Context c, String pkg) {
    try { return c.getPackageManager().getLaunchIntentForPackage(pkg) != null; }
    catch (Throwable ignored) { return false; }
  }

  /**
   * Case-insensitive match on package or label, so looksLikePi rejects any browser match first.
   */
  private static boolean isPiBrowser(String pkg, String label) {
    String p = String.valueOf(pkg).toLowerCase();
    String n = String.valueOf(label).toLowerCase();
    return p.contains("pi.browser") || n.contains("pi browser") || n.contains("pi浏览器") || n.contains("pi 浏览器");
  }

  private static boolean looksLikePi(String pkg, String label) {
    if (isPiBrowser(pkg, label)) return false;
    String p = String.valueOf(pkg).toLowerCase();
    // The label is trimmed, so " Pi " still equals pi. Any package hit above returns true before
    // the label is checked.
    String n = String.valueOf(label).toLowerCase().trim();
    if (p.contains("blockchainvault") || p.contains("pinetwork") || p.contains("pi.network") || p.contains("com.pi.app") || p.equals("pi.app") || p.contains("io.pinetwork.pi")) return true;
    return n.equals("pi") || n.equals("派") || n.equals("pi network") || n.equals("pi网络") || n.equals("派网络") || n.contains("pi network") || n.contains("pi网络") || n.contains("派网络");
  }

  /**
   * Adds independent bonuses. E.g. saved com.blockchainvault labelled Pi scores 110 + 80 + 60
   * (index 0) + 50 + 25 = 325. An unsaved io.pinetwork.pi labelled Pi Network scores 10 + 55
   * (index 5) + 30 + 20 = 115.
   */
  private static int score(String pkg, String label, boolean preferred) {
    int s = PKG.equals(pkg) ? 110 : 10;
    if (preferred) s += 80;
    for (int i = 0; i < KNOWN_PKGS.length; i++) if (KNOWN_PKGS[i].equals(pkg)) s += 60 - i;
    String p = String.valueOf(pkg).toLowerCase();
    String n = String.valueOf(label).toLowerCase().trim();
    if (p.contains("blockchainvault")) s += 50;
    if (p.contains("pinetwork") || p.contains("pi.network")) s += 30;
    if (n.equals("pi") || n.equals("派")) s += 25;
    if (n.contains("pi network") || n.contains("派网络")) s += 20;
    return s;
  }

  /** 候选列表，按得分从高到低排序，同分按名称排序。 */
  public static List<PiApp> installedPiApps(Context c) {
    // Later sources overwrite earlier entries for the same package; the saved flag is computed the
    // same way each time, so only the label can differ.
    Map<String, PiApp> map = new LinkedHashMap<String, PiApp>();
    String saved = "";
    try { saved = c.getSharedPreferences(SP, Context.MODE_PRIVATE).getString("piPkg", ""); } catch (Throwable ignored) {}

    for (String p : KNOWN_PKGS) {
      if (packagePresent(c, p)) {
        String label = appLabel(c, p);
        // Known packages also need a launcher entry or a Pi-like name.
        if (launchable(c, p) || looksLikePi(p, label)) map.put(p, new PiApp(p, label, score(p, label, p.equals(saved))));
      }
    }
    // The saved choice is added whatever its name, as long as it can be launched.
    if (packagePresent(c, saved) && launchable(c, saved)) {
      String label = appLabel(c, saved);
      map.put(saved, new PiApp(saved, label, score(saved, label, true)));
    }

    try {
      Intent q = new Intent(Intent.ACTION_MAIN);
      q.addCategory(Intent.CATEGORY_LAUNCHER);
      // A package with several launcher activities is put once per activity, and the last one
      // wins.
      List<ResolveInfo> apps = c.getPackageManager().queryIntentActivities(q, 0);
      if (apps != null) {
        for (ResolveInfo ri : apps) {
          if (ri == null || ri.activityInfo == null) continue;
          String p = ri.activityInfo.packageName;
          String label = String.valueOf(ri.loadLabel(c.getPackageManager()));
          if (looksLikePi(p, label)) map.put(p, new PiApp(p, label, score(p, label, p.equals(saved))));
        }
      }
    } catch (Throwable ignored) {}

    try {
      PackageManager pm = c.getPackageManager();
      List<ApplicationInfo> apps = pm.getInstalledApplications(0);
      for (ApplicationInfo ai : apps) {
        if (ai == null || ai.packageName == null) continue;
        String label = String.valueOf(ai.loadLabel(pm));
        // Tests the application label, which can differ from the activity labels checked above.
        if (looksLikePi(ai.packageName, label) && launchable(c, ai.packageName)) {
          map.put(ai.packageName, new PiApp(ai.packageName, label, score(ai.packageName, label, ai.packageName.equals(saved))));
        }
      }
    } catch (Throwable ignored) {}

    List<PiApp> out = new ArrayList<PiApp>(map.values());
    Collections.sort(out, new Comparator<PiApp>() {
      public int compare(PiApp a, PiApp b) {
        // Descending by score, then case-insensitive by label.
        if (a.score != b.score) return b.score - a.score;
        return a.label.compareToIgnoreCase(b.label);
      }
    });
    return out;
  }

  /**
   * Falls back to the package name when lookup fails.
   */
  private static String appLabel(Context c, String pkg) {
    try {
      PackageManager pm = c.getPackageManager();
      return String.valueOf(pm.getApplicationInfo(pkg, 0).loadLabel(pm));
    } catch (Throwable e) { return pkg; }
  }

  /** 最佳候选的显示名，无候选时返回空串。 */
  public static String bestPiLabel(Context c) {
    List<PiApp> apps = installedPiApps(c);
    return apps.isEmpty() ? "" : apps.get(0).label;
  }

  public static String preferredPackage(Context c) {
    try {
      String saved = c.getSharedPreferences(SP, Context.MODE_PRIVATE).getString("piPkg", "");
      // A fixed order, not the score, so a launchable saved choice beats a higher-scored
      // candidate.
      if (packagePresent(c, saved) && launchable(c, saved)) return saved;
    } catch (Throwable ignored) {}
    if (launchable(c, PKG)) return PKG;
    for (String p : KNOWN_PKGS) if (launchable(c, p)) return p;
    List<PiApp> apps = installedPiApps(c);
    // Reached only when no fixed package launches; null when there is no candidate.
    return apps.isEmpty() ? null : apps.get(0).pkg;
  }

  public static Intent launchIntent(Context c) {
    String pkg = preferredPackage(c);
    // null when there is nothing to open.
    if (pkg == null) return null;
    try {
      Intent it = c.getPackageManager().getLaunchIntentForPackage(pkg);
      // NEW_TASK lets a non-Activity context start it; NO_ANIMATION suppresses the transition.
      if (it != null) it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
      return it;
    } catch (Throwable e) { return null; }
  }

  public static String diagInfo(Context c) {
    StringBuilder sb = new StringBuilder();
    // A null preferred package is printed as null; candidates follow as pkg(label,score=n) joined
    // by pipes.
    sb.append("best=").append(preferredPackage(c)).append("; apps=");
    List<PiApp> apps = installedPiApps(c);
    if (apps.isEmpty()) sb.append("NONE");
    else for (int i = 0; i < apps.size(); i++) {
      if (i > 0) sb.append(" | ");
      PiApp a = apps.get(i);
      sb.append(a.pkg).append("(").append(a.label).append(",score=").append(a.score).append(")");
    }
    return sb.toString();
  }
}
