// Stand-in for Firebase JobDispatcher's Constraint (a job scheduling library, not served by any
// registry): the conditions a job can wait for. Only the network one is supported.
package com.firebase.jobdispatcher;

public final class Constraint {
    /** The job runs only while some network is connected. */
    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}
