// Stand-in for Firebase JobDispatcher (a job scheduling library, not served by any registry):
// hands jobs to its driver, which passes them on to Android's JobScheduler.
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {
    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * Schedules the job, or throws ScheduleFailedException if the system refused it.
     */
    public void mustSchedule(Job job) {
        boolean scheduled;
        try {
            scheduled = driver.schedule(job);
        } catch (RuntimeException e) {
            throw new ScheduleFailedException("Could not schedule job " + job.tag, e);
        }
        if (!scheduled) {
            throw new ScheduleFailedException("Job " + job.tag + " was refused", null);
        }
    }

    public static final class ScheduleFailedException extends RuntimeException {
        ScheduleFailedException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
