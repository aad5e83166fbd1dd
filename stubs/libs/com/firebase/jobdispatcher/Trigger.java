// Stand-in for Firebase JobDispatcher's Trigger (a job scheduling library, not served by any
// registry): the time window in which a job should run.
package com.firebase.jobdispatcher;

public final class Trigger {
    final int windowStart;
    final int windowEnd;

    private Trigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    /**
     * A window from windowStart to windowEnd seconds from now (for a recurring job: the period is
     * windowEnd and the job may run in its last windowEnd - windowStart seconds).
     */
    public static Trigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0 || windowEnd < windowStart) {
            throw new IllegalArgumentException(
                    "Bad execution window: " + windowStart + " to " + windowEnd + " seconds");
        }
        return new Trigger(windowStart, windowEnd);
    }
}
