/*
 * Acts as a fallback when AlarmManager does not deliver. A persisted 15-minute periodic job and a
 * one-shot job set 15 seconds after the next due time both run onStartJob. Each run restores
 * pending VPN work, then checkAndFireIfMissed fires the alarm if now is within two hours after
 * today's target and lastFiredDate is not today. The run re-checks the periodic job, and the
 * one-shot job re-arms itself for the next occurrence.
 */
package com.telviza.pitick;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * AlarmManager 兜底：JobScheduler 周期任务（15 分钟）加上正式闹钟附近的保险 Job。
 * onStartJob 每次运行都确保周期任务已排 + 补拨漏掉的正式闹钟（超过 2 小时的不补）。
 */
public class BackupJobService extends JobService {

    private static final int JOB_PERIODIC = 9001;
    private static final int JOB_TARGET = 9002;
    // 15 分钟是 JobScheduler 允许的最小周期。
    private static final long PERIODIC_MS = 15 * 60 * 1000L;

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            // Runs inside the same try as the check, so if it throws, the missed-alarm check is
            // skipped for this run.
            VpnDisconnectScheduler.restoreIfPending(this);
            checkAndFireIfMissed(params.getJobId());
        } catch (Throwable t) {
            Reporter.diag(this, "backupJob ex=" + t);
        }
        // Kept outside the try so the periodic job is re-checked even when the steps above threw.
        schedule(this); // 确保周期任务仍在排队
        if (params.getJobId() == JOB_TARGET) {
            SharedPreferences sp = getSharedPreferences("pitick", 0);
            // A one-shot job does not repeat, so it re-arms itself; scheduleAlarmBackup cancels
            // and recreates the same id.
            scheduleAlarmBackup(this, sp.getInt("hour", 9), sp.getInt("minute", 0));
        }
        return false; // 同步完成
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false; // 系统要回收时不重试
    }

    /** 排周期兜底（setPersisted 跨重启），已排则跳过。 */
    public static void schedule(Context ctx) {
        try {
            JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            // 先检查是否已排，避免重复
            for (JobInfo j : js.getAllPendingJobs()) {
                if (j.getId() == JOB_PERIODIC) return;
            }
            JobInfo job = new JobInfo.Builder(JOB_PERIODIC,
                    new ComponentName(ctx, BackupJobService.class))
                    .setPersisted(true)
                    .setPeriodic(PERIODIC_MS)
                    .build();
            int r = js.schedule(job);
            Reporter.diag(ctx, "backupJob periodic result=" + r);
        } catch (Throwable t) {
            Reporter.diag(ctx, "backupJob schedule ex=" + t);
        }
    }

    /** 在正式闹钟附近安排一个临近保险 Job。 */
    public static void scheduleAlarmBackup(Context ctx, int hour, int minute) {
        try {
            JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            js.cancel(JOB_TARGET);
            long now = System.currentTimeMillis();
            Calendar due = Calendar.getInstance();
            due.set(Calendar.HOUR_OF_DAY, hour);
            due.set(Calendar.MINUTE, minute);
            due.set(Calendar.SECOND, 0);
            due.set(Calendar.MILLISECOND, 0);
            long dueAt = due.getTimeInMillis();
            long ringStart = ctx.getSharedPreferences("pitick", 0).getLong("ringStartedAt", 0L);
            // nearDue covers the first 15 minutes after today's due time. Example: due 07:00, now
            // 07:05, not ringing, so dueAt stays today and delay = max(15 s, -300 s + 15 s) = 15
            // s; at 08:00 nextTrigger moves it to the next day.
            boolean nearDue = now - dueAt >= 0 && now - dueAt <= 15 * 60_000L;
            boolean ringing = ringStart > 0 && now - ringStart < 15 * 60_000L;
            if (!nearDue || ringing) {
                dueAt = AlarmScheduler.nextTrigger(hour, minute);
            }
            // 比闹钟时间晚 15 秒，让 AlarmManager 先接管。
            long delay = Math.max(15_000L, dueAt - now + 15_000L);
            JobInfo job = new JobInfo.Builder(JOB_TARGET,
                    new ComponentName(ctx, BackupJobService.class))
                    .setPersisted(true)
                    .setMinimumLatency(delay)
                    .setOverrideDeadline(delay + 120_000L)
                    .build();
            int r = js.schedule(job);
            Reporter.diag(ctx, "backupAlarmSchedule at="
                    + new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date(dueAt))
                    + " delaySec=" + (delay / 1000L) + " result=" + r);
        } catch (Throwable t) {
            Reporter.diag(ctx, "backupAlarmSchedule ex=" + t);
        }
    }

    /** AlarmManager 未触发 → 起 AlarmService + 开全屏 UI 兜底。 */
    private void checkAndFireIfMissed(int jobId) {
        SharedPreferences sp = getSharedPreferences("pitick", 0);
        if (!sp.getBoolean("enabled", true)) return;
        int h = sp.getInt("hour", 9);
        int m = sp.getInt("minute", 0);

        Calendar target = Calendar.getInstance();
        target.set(Calendar.HOUR_OF_DAY, h);
        target.set(Calendar.MINUTE, m);
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);
        long now = System.currentTimeMillis();
        long diffFromTarget = now - target.getTimeInMillis();
        // 只在准点后 2 小时内响应，太久前的不补
        if (diffFromTarget < 0 || diffFromTarget > 2 * 60 * 60 * 1000L) return;

        // Uses the same pattern and locale as AlarmReceiver, so the string comparison below
        // matches its dates.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(now));
        // 已触发过正式闹钟（lastFiredDate == today）→ 跳过，避免重复拨号
        if (today.equals(sp.getString("lastFiredDate", ""))) {
            Reporter.diag(this, "backupJob skip after-main-fired date=" + today);
            return;
        }

        // 自动拉起额度由 AutoLaunchGate 统一控制。
        boolean allowAuto = AutoLaunchGate.remaining(this) > 0;
        try {
            Intent svc = new Intent(this, AlarmService.class);
            svc.putExtra("skipAuto", !allowAuto);
            svc.putExtra("testOnly", false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(svc);
            } else {
                startService(svc);
            }
        } catch (Throwable t) {
            Reporter.diag(this, "backupJob service-fail " + t);
            // service 拉不起来也要留痕
            sp.edit().putBoolean("missedAlarmDetected", true).apply();
            return;
        }
        // Written only after the service start succeeded, so later runs the same day skip at the
        // date check.
        sp.edit().putString("lastFiredDate", today).putLong("backupFiredAt", now).apply();

        // 离目标时间超过 3 分钟才补 → 标记漏响并显示锁屏提示
        if (diffFromTarget > 3 * 60 * 1000L) {
            sp.edit().putBoolean("missedAlarmDetected", true).apply();
            try {
                Notifier.showLockTip(this);
            } catch (Throwable ignored) {}
        }
        sp.edit().remove("piOpenedAt").apply();
        Reporter.diag(this, "backupJob fire id=" + jobId + " h=" + h + " m=" + m
                + " diffMin=" + (diffFromTarget / 60000) + " allowAuto=" + allowAuto);

        // 拉起主界面的闹钟页
        try {
            Intent ui = new Intent(this, MainActivity.class);
            ui.putExtra("fromAlarm", true);
            ui.putExtra("showAlarm", true);
            ui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(ui);
        } catch (Throwable t) {
            Reporter.diag(this, "backupJob ui-fail " + t);
        }

        // 再发提醒通知
        Notifier.show(this, allowAuto ? 1 : 0);
        // 排明天
        AlarmScheduler.schedule(this, h, m);
    }
}
