/*
 * Forwards Timber log entries to Crashlytics as recorded exceptions. Each entry's priority, tag
 * and message are first stored as custom keys, then either the supplied throwable or a new
 * Exception wrapping the message is logged.
 */
package com.galnovel.library;

import android.support.annotation.Nullable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import timber.log.Timber;

/**
 * A logging implementation which sends <code>WARN</code> and above logs to Crashlytics.
 */
public class ProductionTree extends Timber.Tree {

    private static final String CRASHLYTICS_KEY_PRIORITY = "priority";
    private static final String CRASHLYTICS_KEY_TAG = "tag";
    private static final String CRASHLYTICS_KEY_MESSAGE = "message";

    @Override
    protected void log(int priority, @Nullable String tag, @Nullable String message, @Nullable Throwable t) {


        // WARN, ERROR and ASSERT pass this check.
        if (priority == Log.VERBOSE || priority == Log.DEBUG || priority == Log.INFO) {
            return;
        }


        // Setting the keys before logException attaches them to that report; each call overwrites
        // the previous values.
        Crashlytics.setInt(CRASHLYTICS_KEY_PRIORITY, priority);
        Crashlytics.setString(CRASHLYTICS_KEY_TAG, tag);
        Crashlytics.setString(CRASHLYTICS_KEY_MESSAGE, message);

        if (t == null) {
            Crashlytics.logException(new Exception(message));
        } else {
            Crashlytics.logException(t);
        }
    }
}
