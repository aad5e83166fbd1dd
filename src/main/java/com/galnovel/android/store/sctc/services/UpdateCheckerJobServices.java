package com.galnovel.android.store.sctc.services;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.PageWerkzApp;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The daily update check MainActivity schedules. It asks the server about the version in the
 * job's extras and stores the reply as MainActivity's own check does; the next MainActivity start
 * then shows the update dialog for update types 2 and 3.
 */
public class UpdateCheckerJobServices extends JobService {
    private static final String EXTRA_CLIENT_CURRENT_VERSION = "com.galnovel.services.extra.client_current_version";

    @Override
    public boolean onStartJob(final JobParameters job) {
        String version = job.getExtras().getString(EXTRA_CLIENT_CURRENT_VERSION, "");
        Timber.i("UPDATE CHECK JOB %s", version);
        PageWerkzApp.checkClientUpdate(version, new CallBackAPI() {
            @Override
            public void onSuccess(String s, CallBackSource callBackSource) {
                // Same reply handling as MainActivity.onCreate: only a JSON object is read.
                if (s != null && s.startsWith("{")) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        PageWerkzApp.setUpdateType(jsonObject.getInt("updateType"));
                        PageWerkzApp.setLatestVersion(jsonObject.getString("version"));
                        PageWerkzApp.setPlayStoreUrl(jsonObject.getString("url"));
                        PageWerkzApp.setChangeLog(jsonObject.getString("changelog"));
                        PageWerkzApp.setMinimumVersion(jsonObject.getString("minimum"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                jobFinished(job, false);
            }

            @Override
            public void onFailure(String s, CallBackSource callBackSource) {
                // The job is recurring, so the next day's run tries again.
                Timber.e("UPDATE CHECK FAILED %s", s);
                jobFinished(job, false);
            }

            @Override
            public void onStart(String s, CallBackSource callBackSource) {
            }

            @Override
            public void onProgress(long l, long l1, String s, CallBackSource callBackSource) {
            }

            @Override
            public void onScrollTop(CallBackSource callBackSource) {
            }

            @Override
            public void onScroll(CallBackSource callBackSource) {
            }

            @Override
            public void onScrollBottom(CallBackSource callBackSource) {
            }
        });
        // The reply comes back later; jobFinished ends the job then.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }
}
