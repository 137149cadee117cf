/*
 * Keeps a diagnostic trail: diag writes each line to logcat and appends it with a timestamp to
 * files/diag.log, and upload posts that file with the seq pref and an event name from a new
 * thread. All file access holds the Reporter.class lock, so appends from any thread never
 * interleave with the read-and-trim that follows a successful upload. Both methods swallow every
 * error, so callers never get an exception from logging.
 */
package com.telviza.pitick;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 诊断日志：写 logcat 与 files/diag.log，并可上报到服务端。 */
public final class Reporter {
    private static final String LOG = "diag.log";

    private Reporter() {}

    public static void diag(Context ctx, String line) {
        try {
            Log.i("pitick", line);
            // Stamp is month-day hour:minute:second; each stored line is the stamp, a space, the
            // text and a newline.
            String stamp = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
            synchronized (Reporter.class) {
                // Opened in append mode under the class lock for every line, so writes from
                // different threads stay whole lines.
                FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), LOG), true);
                out.write((stamp + " " + line + "\n").getBytes("UTF-8"));
                out.close();
            }
        } catch (Throwable ignored) {}
    }

    /** 后台线程上报 seq、事件与日志；HTTP 200 后只删去已上报的部分，上报期间新写的行留待下次。 */
    public static void upload(final Context ctx, final String event) {
        try {
            new Thread(new Runnable() { public void run() {
                HttpURLConnection conn = null;
                try {
                    File f = new File(ctx.getFilesDir(), LOG);
                    // Snapshot of what is sent; only this prefix is removed later.
                    String sent = read(f);
                    String seq = ctx.getSharedPreferences("pitick", 0).getString("seq", "");
                    // Form-encoded body; a null event is sent as the text null and a missing seq
                    // as an empty value.
                    String body = "seq=" + URLEncoder.encode(seq, "UTF-8")
                            + "&event=" + URLEncoder.encode(String.valueOf(event), "UTF-8")
                            + "&log=" + URLEncoder.encode(sent, "UTF-8");
                    conn = (HttpURLConnection) new URL("https://api.example/api/pitick/report").openConnection();
                    conn.setConnectTimeout(10000); conn.setReadTimeout(20000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = conn.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                    int rc = conn.getResponseCode();
                    // Only HTTP 200 trims the file; any other code or an exception leaves it whole
                    // for the next upload.
                    if (rc == 200) {
                        synchronized (Reporter.class) {
                            // Re-reads under the lock and keeps what follows the sent prefix: if
                            // 120 characters were sent and the file now holds 150, the last 30,
                            // written during the upload, stay.
                            String rest = read(f).substring(sent.length());
                            FileOutputStream w = new FileOutputStream(f);
                            w.write(rest.getBytes("UTF-8"));
                            w.close();
                        }
                    }
                    // Logged after the trim, so this line itself goes out with the next upload.
                    diag(ctx, "reportUpload event=" + event + " rc=" + rc);
                } catch (Throwable t) {
                    diag(ctx, "reportUpload event=" + event + " ex=" + t);
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }}).start();
        } catch (Throwable ignored) {}
    }

    /**
     * Returns empty when the file does not exist; the lock is re-entrant, so upload can call this
     * inside its own synchronized block.
     */
    private static String read(File f) throws Exception {
        if (!f.exists()) return "";
        synchronized (Reporter.class) {
            InputStream in = new FileInputStream(f);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            return bos.toString("UTF-8");
        }
    }
}
