/*
 * Watchdog that keeps CloudService alive through JobScheduler. Each time it is started as a plain
 * service, onStartCommand schedules a persisted periodic job that needs any network. When the job
 * fires, onStartJob scans running services for CloudService by class name and starts it again if
 * it is absent, as a foreground service on API 26 and later. The job completes within onStartJob,
 * and the system is asked to reschedule it if it is stopped early.
 */
package com.ixritec.ralvitra.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ixritec.ralvitra.util.Logger;

import java.util.List;

/**
 * Periodic job that restarts CloudService when it is no longer running.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobHandleService extends JobService {

    private static final String TAG = "JobHandleService";

    /**
     * A fixed id means repeated onStartCommand calls replace the same scheduled job instead of
     * adding new ones.
     */
    private int jobId = 8;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        scheduleJob(buildJobInfo());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onStartJob(JobParameters params) {

        // Starting with startForegroundService obliges CloudService to call startForeground soon,
        // which its onCreate does through startForegroundNotification.
        if (!isServiceRunning("com.ixritec.ralvitra.service.CloudService")) {
            Logger.info(TAG, "JobHandle restart app Service");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(this, CloudService.class);
                startForegroundService(intent);
            } else {
                startService(new Intent(this, CloudService.class));
            }
        }

        // the check is done here, so the job is finished (true would keep it running until the
        // system times it out, as jobFinished is never called)
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks JobScheduler to reschedule the job when the system stops it early.
        return true;
    }

    private void scheduleJob(JobInfo jobInfo) {
        Logger.info(TAG, "JobHandle Service start");
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(jobInfo);
    }

    private JobInfo buildJobInfo() {
        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(this, JobHandleService.class));
        // A persisted job survives reboot, which requires the RECEIVE_BOOT_COMPLETED permission.
        builder.setPersisted(true);
        // 15 minutes is the shortest period JobScheduler runs a periodic job at
        builder.setPeriodic(15 * 60 * 1000);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        return builder.build();
    }

    private boolean isServiceRunning(String serviceName) {
        boolean isRunning = false;

        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // At most 128 entries are checked; the loop does not stop at a match, and the result is
        // true if any entry names the class.
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(128);

        for (ActivityManager.RunningServiceInfo info : serviceList) {
            if (info.service.getClassName().equals(serviceName)) {
                isRunning = true;
            }
        }
        return isRunning;
    }

}
