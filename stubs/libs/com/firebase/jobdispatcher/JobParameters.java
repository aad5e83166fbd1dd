// Stand-in for Firebase JobDispatcher's JobParameters (a job scheduling library, not served by any
// registry): what a JobService is told about the job it runs.
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {

    String getTag();

    Bundle getExtras();
}
