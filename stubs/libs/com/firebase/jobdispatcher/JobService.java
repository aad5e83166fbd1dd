// Stand-in for Firebase JobDispatcher's JobService (a job scheduling library, not served by any
// registry): an Android JobService that passes each job on in the dispatcher's terms.
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * This stub runs on the platform JobScheduler, unlike the library, whose JobService is a plain
 * Service that the dispatcher binds to.
 */
public abstract class JobService extends android.app.job.JobService {

    /**
     * Called when the job starts; return true if work goes on in the background, and call
     * jobFinished when it is done.
     */
    public abstract boolean onStartJob(JobParameters job);

    /**
     * Called when the job must stop early; return true to have it run again later.
     */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public final boolean onStartJob(android.app.job.JobParameters params) {
        return onStartJob(new Params(params));
    }

    @Override
    public final boolean onStopJob(android.app.job.JobParameters params) {
        return onStopJob(new Params(params));
    }

    /**
     * Tells the system that the job, started earlier with these parameters, is done.
     */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        if (!(job instanceof Params)) {
            throw new IllegalArgumentException("These parameters were not given to this service");
        }
        jobFinished(((Params) job).platform, needsReschedule);
    }

    private static final class Params implements JobParameters {
        final android.app.job.JobParameters platform;
        private final String tag;
        private final Bundle extras;

        Params(android.app.job.JobParameters platform) {
            this.platform = platform;
            extras = new Bundle(platform.getExtras());
            tag = extras.getString(GooglePlayDriver.EXTRA_TAG);
            extras.remove(GooglePlayDriver.EXTRA_TAG);
        }

        @Override
        public String getTag() {
            return tag;
        }

        @Override
        public Bundle getExtras() {
            return extras;
        }
    }
}
