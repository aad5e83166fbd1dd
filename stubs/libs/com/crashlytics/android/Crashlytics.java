// Stand-in for Crashlytics (a crash-report service, not served by any registry): only records what
// it is given, in memory and in the log; nothing is sent anywhere.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    // Only the latest exceptions are kept, so a long-running app does not grow without bound.
    private static final int MAX_EXCEPTIONS = 64;

    private static final Map<String, Object> keys = new LinkedHashMap<>();
    private static final List<Throwable> exceptions = new ArrayList<>();
    private static String userEmail;
    private static String userName;

    @Override
    protected void onAttach(Context context) {
        Log.i(TAG, "Crash reports are kept on this device only");
    }

    public static synchronized void setUserEmail(String email) {
        userEmail = email;
    }

    public static synchronized void setUserName(String name) {
        userName = name;
    }

    public static synchronized void setInt(String key, int value) {
        keys.put(key, value);
    }

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    /**
     * Keeps the exception and writes it to the log together with the user and the keys set so far.
     */
    public static synchronized void logException(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        if (exceptions.size() == MAX_EXCEPTIONS) {
            exceptions.remove(0);
        }
        exceptions.add(throwable);
        Log.w(TAG, "user=" + userName + " email=" + userEmail + " keys=" + keys, throwable);
    }
}
