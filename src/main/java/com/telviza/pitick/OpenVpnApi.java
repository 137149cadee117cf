/*
 * Drives an external VPN client through its cross-process AIDL service. It finds the service by
 * intent action, binds to it, runs one handler call and unbinds right after. Start and stop both
 * go through bind, which reports failures through Cb; after three failed binds in a row it also
 * sends a startService wake-up. The .ovpn profile is downloaded on a background thread into the
 * app's files directory as vpn.ovpn, and savedConfig and profile read it back before a start.
 * Static timestamps shared across calls throttle permission prompts, repeated starts and wake-ups.
 */
package com.telviza.pitick;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import de.blinkt.openvpn.api.IOpenVPNAPIService;
import de.blinkt.openvpn.api.IOpenVPNStatusCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 极简 OpenVPN GUI-API 客户端（跨进程 AIDL）：配置下载/保存、profile、start/stop、bind。
 */
public final class OpenVpnApi {

  /**
   * Package preferred when several services answer ACTION. It is also the implicit bind or wake
   * target when none resolves, and its mere presence counts as having the API.
   */
  public static final String PKG = "com.telviza.pitick";
  // 已知 VPN 客户端包名（用于查找和列出已安装 VPN）
  private static final String[] KNOWN_PKGS = new String[]{
          "com.telviza.pitick", "de.blinkt.openvpn", "net.openvpn.openvpn",
          "com.openvpn.openvpn", "org.openvpn.android", "com.github.openvpn.android"
  };
  /**
   * Intent action used both to discover the remote service with queryIntentServices and to bind or
   * start it.
   */
  private static final String ACTION = "de.blinkt.openvpn.api.IOpenVPNAPIService";
  /**
   * SharedPreferences file holding the user's chosen VPN package under vpnPkg and the
   * lastVpnServiceDecision value read after a start.
   */
  private static final String SP = "pitick";
  /**
   * Receives each outcome as ok plus a short status such as starting, already-starting,
   * need-permission or bind-fail. For fetchConfig it is called on the download thread.
   */
  public interface Cb { void onResult(boolean ok, String msg); }
  /**
   * Work run once the remote binder connects; anything it throws is reported as call-failed, and
   * the service is still unbound.
   */
  private interface ApiHandler { void onApi(IOpenVPNAPIService api) throws Exception; }

  /**
   * Millisecond timestamps of the last permission prompt, VPN-permission prompt, start request and
   * wake-up. Zero means never, so the first call passes every throttle check.
   */
  private static long lastPermAt = 0, lastVpnPermAt = 0, lastStartAt = 0, lastWakeAt = 0;
  /**
   * Created once and reused, so each start registers the same callback object again.
   */
  private static IOpenVPNStatusCallback diagStatusCallback;
  /**
   * Registration errors are logged instead of thrown, so a start continues without status logging.
   */
  private static void registerDiagnostics(final Context c, IOpenVPNAPIService api) {
    if (diagStatusCallback == null) {
      // Holds the application context only, so an Activity passed in is not kept for the process.
      final Context app = c.getApplicationContext();
      diagStatusCallback = new IOpenVPNStatusCallback.Stub() {
        @Override
        public void newStatus(String uuid, String state, String message, String level) {
          try {
            String text = String.valueOf(message);
            // String.valueOf turns a null message into the text null; long messages are cut to 400
            // characters.
            if (text.length() > 400) text = text.substring(0, 400);
            Reporter.diag(app, "vpnStatus state=" + state + " level=" + level + " msg=" + text);
          } catch (Throwable ignored) {}
        }
      };
    }
    try {
      api.registerStatusCallback(diagStatusCallback);
    } catch (Throwable e) {
      Reporter.diag(c, "vpnStatusRegisterFailed " + e);
    }
  }
  /**
   * Consecutive bind failures; reset to zero on a successful bind, or when it reaches three and a
   * wake-up is sent.
   */
  private static int bindFailCount = 0;

  public static boolean isInstalled(Context c) { return hasAutoApi(c); }
  /**
   * True when any service answers ACTION, or when the own package is installed even without such a
   * service.
   */
  public static boolean hasAutoApi(Context c) { return apiComponent(c) != null || packagePresent(c, PKG); }
  public static boolean isAnyVpnInstalled(Context c) {
    // Counts as installed when a VPN is already up or any app passes the listing heuristics.
    return VpnChecker.isVpnOn(c) || !installedVpnApps(c).isEmpty();
  }
  /**
   * Returns the service in PKG if one answers ACTION, else the first other responder, else null. A
   * PackageManager failure returns whatever was found before it.
   */
  public static ComponentName apiComponent(Context c) {
    ComponentName first = null;
    try {
      PackageManager pm = c.getPackageManager();
      Intent it = new Intent(ACTION);
      List<ResolveInfo> rs = pm.queryIntentServices(it, 0);
      if (rs != null) {
        for (ResolveInfo r : rs) {
          ServiceInfo si = r == null ? null : r.serviceInfo;
          if (si == null) continue;
          ComponentName cn = new ComponentName(si.packageName, si.name);
          if (PKG.equals(si.packageName)) return cn;
          if (first == null) first = cn;
        }
      }
      return first;
    } catch (Throwable ignored) { return first; }
  }

  /**
   * Null or empty names are rejected up front; getPackageInfo throws for absent packages, which
   * becomes false.
   */
  private static boolean packagePresent(Context c, String pkg) {
    if (pkg == null || pkg.length() == 0) return false;
    try { c.getPackageManager().getPackageInfo(pkg, 0); return true; }
    catch (Throwable ignored) { return false; }
  }

  private static boolean looksLikeVpn(String label, String pkg) {
    // Label and package are joined and lower-cased, so a substring hit in either one counts.
    String s = (label + " " + pkg).toLowerCase();
    return s.contains("openvpn")
            || s.contains("vpn")
            || s.contains("???")
            || s.contains("???")
            || s.contains("wireguard")
            || s.contains("clash")
            || s.contains("v2ray")
            || s.contains("shadowsocks")
            || s.contains("ssr")
            || s.contains("tunnel")
            || s.contains("proxy");
  }

  /**
   * api marks the entry whose package hosts the resolved API service; such entries sort first.
   */
  public static final class VpnApp {
    public final String pkg;
    public final String label;
    public final boolean api;
    VpnApp(String pkg, String label, boolean api) {
      this.pkg = pkg;
      this.label = label;
      this.api = api;
    }
  }

  /** 列出用户已安装的 VPN/代理类 App。API 客户端优先，其它 VPN App 按名称排序。 */
  public static List<VpnApp> installedVpnApps(final Context c) {
    // Later puts for the same package replace the entry. Each one recomputes api from the same
    // component, so only the label source can change.
    Map<String,VpnApp> m = new LinkedHashMap<String,VpnApp>();
    ComponentName api = apiComponent(c);
    if (api != null) m.put(api.getPackageName(), new VpnApp(api.getPackageName(), appLabel(c, api.getPackageName()), true));
    String saved = "";
    try { saved = c.getSharedPreferences(SP, Context.MODE_PRIVATE).getString("vpnPkg", ""); } catch (Throwable ignored) {}
    // The saved choice is listed even if its name matches no heuristic, as long as the package
    // still exists.
    if (packagePresent(c, saved)) m.put(saved, new VpnApp(saved, appLabel(c, saved), api != null && saved.equals(api.getPackageName())));
    for (String p : KNOWN_PKGS) {
      if (packagePresent(c, p)) m.put(p, new VpnApp(p, appLabel(c, p), api != null && p.equals(api.getPackageName())));
    }
    try {
      PackageManager pm = c.getPackageManager();
      // Sweeps every installed app through looksLikeVpn; a failure here keeps the entries gathered
      // so far.
      List<ApplicationInfo> apps = pm.getInstalledApplications(0);
      for (ApplicationInfo ai : apps) {
        if (ai == null || ai.packageName == null) continue;
        String label = String.valueOf(ai.loadLabel(pm));
        if (looksLikeVpn(label, ai.packageName)) {
          m.put(ai.packageName, new VpnApp(ai.packageName, label, api != null && ai.packageName.equals(api.getPackageName())));
        }
      }
    } catch (Throwable ignored) {}
    List<VpnApp> out = new ArrayList<VpnApp>(m.values());
    // API entries first, then case-insensitive by label; e.g. an API entry labelled Zeta sorts
    // before a non-API Alpha.
    Collections.sort(out, new Comparator<VpnApp>() {
      public int compare(VpnApp a, VpnApp b) {
        if (a.api != b.api) return a.api ? -1 : 1;
        return a.label.compareToIgnoreCase(b.label);
      }
    });
    return out;
  }

  /**
   * Falls back to the package name when the app cannot be looked up.
   */
  private static String appLabel(Context c, String pkg) {
    try {
      PackageManager pm = c.getPackageManager();
      return String.valueOf(pm.getApplicationInfo(pkg, 0).loadLabel(pm));
    } catch (Throwable e) { return pkg; }
  }

  /**
   * First entry after sorting, so an API client wins; empty string when nothing matched.
   */
  public static String bestVpnLabel(Context c) {
    List<VpnApp> apps = installedVpnApps(c);
    return apps.isEmpty() ? "" : apps.get(0).label;
  }

  /** 点"打开VPN"时应打开的包：优先用户选择，其次 API 客户端，最后任意已安装 VPN。 */
  public static String preferredLaunchPackage(Context c) {
    // Each candidate must also have a launcher intent. E.g. a saved package without one falls
    // through to the API package, then to the sorted list.
    try {
      String saved = c.getSharedPreferences(SP, Context.MODE_PRIVATE).getString("vpnPkg", "");
      if (packagePresent(c, saved) && c.getPackageManager().getLaunchIntentForPackage(saved) != null) return saved;
    } catch (Throwable ignored) {}
    ComponentName api = apiComponent(c);
    if (api != null && c.getPackageManager().getLaunchIntentForPackage(api.getPackageName()) != null) return api.getPackageName();
    for (VpnApp v : installedVpnApps(c)) {
      if (c.getPackageManager().getLaunchIntentForPackage(v.pkg) != null) return v.pkg;
    }
    // Reached when no listed VPN app can be launched.
    return null;
  }

  // --- 保存的 .ovpn 配置 ---
  public static String savedConfig(Context c) {
    try {
      File f = new File(c.getFilesDir(), "vpn.ovpn");
      // Files under 200 bytes count as no config, the same floor fetchConfig applies before
      // saving.
      if (!f.exists() || f.length() < 200) return null;
      byte[] b = new byte[(int) f.length()];
      FileInputStream in = new FileInputStream(f);
      int n = in.read(b); in.close();
      // An empty read yields null rather than an empty string.
      if (n <= 0) return null;
      return new String(b, 0, n, "UTF-8");
    } catch (Throwable e) { return null; }
  }

  /** 在后台线程从服务端下载 ovpn 配置并保存到本地。 */
  public static void fetchConfig(final Context ctx, final String seq, final String code, final Cb cb) {
    // Runs on a new thread, so cb is invoked there, not on the caller's thread.
    new Thread(new Runnable() { public void run() {
      HttpURLConnection conn = null;
      try {
        // seq and code are URL-encoded; String.valueOf turns a null into the literal null before
        // encoding.
        URL u = new URL("https://api.example/api/pitick/vpn/config?seq=" + URLEncoder.encode(String.valueOf(seq), "UTF-8")
                + "&code=" + URLEncoder.encode(String.valueOf(code), "UTF-8"));
        conn = (HttpURLConnection) u.openConnection();
        // 10-second connect and 20-second read limits; a timeout lands in the catch and is
        // reported as a failure.
        conn.setConnectTimeout(10000); conn.setReadTimeout(20000);
        int rc = conn.getResponseCode();
        // Any status other than 200 is a failure, and nothing is written.
        if (rc != 200) { cb.onResult(false, "HTTP " + rc + "????????"); return; }
        InputStream is = conn.getInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
        is.close();
        byte[] raw = bos.toByteArray();
        // Bodies under 200 bytes are rejected before the file is opened, so an earlier vpn.ovpn
        // stays untouched.
        if (raw.length < 200) { cb.onResult(false, "??????"); return; }
        FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), "vpn.ovpn"));
        out.write(raw); out.close();
        cb.onResult(true, "??????? " + raw.length + "B");
      } catch (Throwable e) { cb.onResult(false, "???? " + e); }
      finally { if (conn != null) conn.disconnect(); }
    }}).start();
  }

  // --- 配置 ---
  public static String profile(Context c) {
    // Requires more than 200 characters. savedConfig's floor counts bytes, so multi-byte text can
    // pass there and still be rejected here.
    String cfg = savedConfig(c);
    if (cfg != null && cfg.length() > 200) return cfg;
    return null;
  }

  // --- 启动 / 停止 ---
  public static void start(final Context c, final Cb cb) {
    final String cfg = profile(c);
    // A missing or short profile fails before any bind.
    if (cfg == null || cfg.length() < 100) { cb.onResult(false, "????????"); return; }
    bind(c, new ApiHandler() {
      public void onApi(IOpenVPNAPIService api) throws Exception {
        // One timestamp per connection serves all three throttles below.
        long now = System.currentTimeMillis();
        // 未授权时拉起授权界面（12 秒内不重复拉起）
        try { Intent i = api.prepare(c.getPackageName()); if (i != null) { if (now - lastPermAt > 12000) { lastPermAt = now; launchForResult(c, i); } cb.onResult(false, "need-permission"); return; } } catch (Throwable ignored) {}
        // Same pattern as the permission check above, here for the system VPN consent. The screen
        // opens at most once per 12 seconds, yet need-vpn-permission is reported and the start
        // stops each time. E.g. a second tap 5 s after a prompt reports again without reopening
        // it. Errors from either prepare call are swallowed and the start proceeds.
        try { Intent i = api.prepareVPNService(); if (i != null) { if (now - lastVpnPermAt > 12000) { lastVpnPermAt = now; launchForResult(c, i); } cb.onResult(false, "need-vpn-permission"); return; } } catch (Throwable ignored) {}
        // 3.5 秒内重复调用不再 startVPN，直接返回 already-starting。
        if (now - lastStartAt < 3500) { cb.onResult(true, "already-starting"); return; }
        // Stamped only after both permission checks pass, so a request refused for permission does
        // not block a retry within 3.5 seconds.
        lastStartAt = now;
        // Registered before startVPN, so states reported during this start can be logged.
        registerDiagnostics(c, api);
        Reporter.diag(c, "vpnStartRequest cfgLen=" + cfg.length() + " pkg=" + PKG);
        // Hands the whole profile text to the remote service; an exception here becomes
        // call-failed through bind.
        api.startVPN(cfg);
        // After 1.5 seconds logs lastVpnServiceDecision, or missing when nothing stored it; the
        // callback below does not wait for it.
        new Thread(new Runnable() { public void run() {
          try { Thread.sleep(1500); } catch (Throwable ignored) {}
          String d = c.getSharedPreferences(SP, Context.MODE_PRIVATE).getString("lastVpnServiceDecision", "missing");
          Reporter.diag(c, "vpnServiceDecision=" + d);
        }}).start();
        // starting only means the request was handed over, not that the tunnel is up.
        cb.onResult(true, "starting");
      }
    }, cb);
  }

  public static void stop(final Context c, final Cb cb) {
    bind(c, new ApiHandler() {
      // No profile is needed to stop; the result only reports that disconnect returned.
      public void onApi(IOpenVPNAPIService api) throws Exception { api.disconnect(); cb.onResult(true, "disconnected"); }
    }, cb);
  }

  /**
   * One line: the resolved component or NONE, own-package presence, then each listed app as
   * pkg(label,auto or manual) joined by pipes.
   */
  public static String diagInfo(Context c) {
    StringBuilder sb = new StringBuilder();
    ComponentName api = apiComponent(c);
    sb.append("api=").append(api == null ? "NONE" : api.flattenToShortString());
    sb.append("; dePresent=").append(packagePresent(c, PKG));
    sb.append("; apps=");
    List<VpnApp> apps = installedVpnApps(c);
    if (apps.isEmpty()) sb.append("NONE");
    else {
      for (int i = 0; i < apps.size(); i++) {
        if (i > 0) sb.append(" | ");
        VpnApp a = apps.get(i);
        sb.append(a.pkg).append("(").append(a.label).append(a.api ? ",auto" : ",manual").append(")");
      }
    }
    return sb.toString();
  }

  private static void launchForResult(Context c, Intent i) {
    // An Activity gets startActivityForResult with request code 9911. Any other context, or a
    // failure there, falls back to startActivity with NEW_TASK, which a non-Activity context
    // needs.
    try { if (c instanceof Activity) { ((Activity) c).startActivityForResult(i, 9911); return; } }
    catch (Throwable ignored) {}
    try { i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); c.startActivity(i); } catch (Throwable ignored) {}
  }

  /** 唤醒 VPN 客户端的 API 服务。60s 节流。 */
  public static void tryWake(Context c) {
    long now = System.currentTimeMillis();
    // At most one attempt per 60 seconds; the timestamp is set before trying, so a failed attempt
    // also counts.
    if (now - lastWakeAt < 60000) return;
    lastWakeAt = now;
    try {
      Intent it = new Intent(ACTION);
      ComponentName cn = apiComponent(c);
      // Targets the resolved component, else an implicit intent limited to PKG.
      if (cn != null) it.setComponent(cn); else it.setPackage(PKG);
      c.startService(it);
    } catch (Throwable ignored) {}
  }

  /**
   * Every call opens a fresh BIND_AUTO_CREATE connection, runs handler once on connect, then
   * unbinds in finally. Results reach cb from the handler or from the failure paths below.
   */
  private static void bind(final Context c, final ApiHandler handler, final Cb cb) {
    Intent i = new Intent(ACTION);
    ComponentName cn = apiComponent(c);
    if (cn != null) i.setComponent(cn); else i.setPackage(PKG);
    final ServiceConnection conn = new ServiceConnection() {
      public void onServiceConnected(ComponentName name, android.os.IBinder service) {
        IOpenVPNAPIService api = IOpenVPNAPIService.Stub.asInterface(service);
        try { handler.onApi(api); }
        catch (Throwable e) { cb.onResult(false, "call-failed " + e); }
        finally { try { c.unbindService(this); } catch (Throwable ignored) {} }
      }
      // Nothing to do here, since the connection is dropped right after the handler runs.
      public void onServiceDisconnected(ComponentName name) {}
    };
    boolean ok = false; String err = "";
    // An exception from bindService is kept as err text and handled like a false return.
    try { ok = c.bindService(i, conn, Context.BIND_AUTO_CREATE); } catch (Throwable e) { err = String.valueOf(e); }
    if (!ok) {
      // A failed bind still leaves the connection registered until it is unbound.
      try { c.unbindService(conn); } catch (Throwable ignored) {}
      bindFailCount++;
      // E.g. failures one and two report bind-fail; the third resets the count, wakes the service
      // and reports bind-fail-wake, each with diagInfo appended.
      if (bindFailCount >= 3) { bindFailCount = 0; tryWake(c); cb.onResult(false, "bind-fail-wake " + err + " | " + diagInfo(c)); }
      else cb.onResult(false, "bind-fail " + err + " | " + diagInfo(c));
    } else bindFailCount = 0;
  }
}
