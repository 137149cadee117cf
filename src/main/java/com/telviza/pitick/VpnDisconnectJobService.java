/*
 * JobScheduler entry for the VPN disconnect: schedule and cancel manage a single persisted job
 * under one id, and a run hands over to VpnDisconnectScheduler.restoreIfPending, which decides
 * from prefs whether to disconnect now or reschedule. A run that comes early therefore only
 * reschedules for the time left.
 */
package com.telviza.pitick;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/** 到点执行 VpnDisconnectScheduler 里待执行的断开请求（跨重启保留）。 */
public class VpnDisconnectJobService extends JobService {
    // BackupJobService 占用 9001/9002。
    private static final int JOB_ID = 9003;

    public static void schedule(Context ctx, long delayMs) {
        try {
            JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            // Negative delays are clamped to zero; the deadline is one minute after the earliest
            // start, so a 30 s delay runs between 30 s and 90 s.
            long delay = Math.max(0L, delayMs);
            // Scheduling under the same id replaces any pending job, so at most one disconnect job
            // exists.
            JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(ctx, VpnDisconnectJobService.class))
                    .setPersisted(true)
                    .setMinimumLatency(delay)
                    .setOverrideDeadline(delay + 60_000L)
                    .build();
            int r = js.schedule(job);
            Reporter.diag(ctx, "vpnDisconnectJob delaySec=" + (delay / 1000L) + " result=" + r);
        } catch (Throwable t) {
            Reporter.diag(ctx, "vpnDisconnectJob schedule ex=" + t);
        }
    }

    public static void cancel(Context ctx) {
        try {
            JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js != null) js.cancel(JOB_ID);
        } catch (Throwable ignored) {}
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        VpnDisconnectScheduler.restoreIfPending(this);
        // false tells JobScheduler the work is finished; the disconnect itself completes in
        // OpenVpnApi's stop callback.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false means an interrupted run is not rescheduled by the system.
        return false;
    }
}
