/*
 * On any received broadcast, schedules AccountUpdateService as a job that needs a network
 * connection of any type but not charging.
 */
package com.taltevel.auerswald;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class AccountUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final ComponentName componentName = new ComponentName(context, AccountUpdateService.class);
        // The job id is fixed at 1. Scheduling again with the same id replaces a pending job with
        // this id instead of queueing a second one.
        final JobInfo jobInfo = new JobInfo.Builder(1, componentName)
                .setRequiresCharging(false)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        final JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(jobInfo);
    }
}
