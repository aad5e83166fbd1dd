// Stand-in for Firebase JobDispatcher's GooglePlayDriver (a job scheduling library, not served by
// any registry): instead of Google Play services it uses Android's own JobScheduler.
package com.firebase.jobdispatcher;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.Process;

public final class GooglePlayDriver {
    // The tag travels with the job's extras under this key and is taken out again by JobService.
    static final String EXTRA_TAG = "com.firebase.jobdispatcher.stand_in.tag";

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    /**
     * The JobScheduler id of a job: the same tag always gives the same id.
     */
    static int jobId(String tag) {
        // Two tags with the same hashCode share one id, so one job replaces or hides the other,
        // unlike the library, which keys jobs by tag.
        return tag.hashCode();
    }

    /**
     * Returns true if the job is scheduled (or, when it must not replace the current one, is
     * already pending). JobScheduler came with Android 5.0; before that nothing can be scheduled.
     */
    boolean schedule(Job job) {
        // Before Android 5.0 every job is refused, unlike the library, which schedules through
        // Google Play services there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        JobScheduler scheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return false;
        }
        int id = jobId(job.tag);
        if (!job.replaceCurrent) {
            for (JobInfo pending : scheduler.getAllPendingJobs()) {
                if (pending.getId() == id) {
                    return true;
                }
            }
        }

        JobInfo.Builder builder = new JobInfo.Builder(id, new ComponentName(context, job.service));
        if ((job.constraints & Constraint.ON_ANY_NETWORK) != 0) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        }
        long startMs = job.trigger == null ? 0 : job.trigger.windowStart * 1000L;
        long endMs = job.trigger == null ? 0 : job.trigger.windowEnd * 1000L;
        if (job.recurring && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setPeriodic(endMs, endMs - startMs);
        } else if (job.recurring) {
            builder.setPeriodic(endMs);
        } else {
            builder.setMinimumLatency(startMs);
            builder.setOverrideDeadline(endMs);
        }
        // Keeping a job over a reboot is only allowed to apps holding RECEIVE_BOOT_COMPLETED.
        if (job.lifetime == Job.LIFETIME_FOREVER
                && context.checkPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
            builder.setPersisted(true);
        }
        PersistableBundle extras = toPersistable(job.extras);
        extras.putString(EXTRA_TAG, job.tag);
        builder.setExtras(extras);

        return scheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS;
    }

    @SuppressWarnings("deprecation")
    private static PersistableBundle toPersistable(Bundle bundle) {
        PersistableBundle result = new PersistableBundle();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value == null || value instanceof String) {
                result.putString(key, (String) value);
            } else if (value instanceof Integer) {
                result.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                result.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                result.putBoolean(key, (Boolean) value);
            } else if (value instanceof Double) {
                result.putDouble(key, (Double) value);
            } else {
                throw new IllegalArgumentException("Extra " + key + " of type "
                        + value.getClass().getName() + " can't be kept with a job");
            }
        }
        return result;
    }
}
