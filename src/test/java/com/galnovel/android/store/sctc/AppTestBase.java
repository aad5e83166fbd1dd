package com.galnovel.android.store.sctc;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovel.android.store.sctc.activity.MainActivity;
import com.galnovel.library.PageWerkzApp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import lms.LmsServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server stand-in for each test and points the app's server-address setting at it, as
 * the start does; runs the app's screens and waits for the stand-in's replies.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected LmsServer server;

    @Before
    public void startServer() throws IOException {
        server = LmsServer.start();
        // commit writes synchronously, so the address is stored before the test body builds any
        // screen.
        PageWerkzApp.getAppContext().getSharedPreferences("com.galnovel.android.store.sctc", Context.MODE_PRIVATE)
                .edit().putString(PageWerkzApp.PREF_API_BASE_URL, server.baseUrl()).commit();
    }

    /** Lets the test's requests end first: one still in flight would fail later and land in the next test. */
    @After
    public void stopServer() {
        await(() -> !requestRunning());
        server.stop();
    }

    /** Whether a thread still sends one of the app's requests (loopj's or OkHttp's). */
    private static boolean requestRunning() {
        // A request counts as running while any live thread has that class's frame on its stack,
        // on whatever pool thread runs it.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("com.loopj.android.http.AsyncHttpRequest")
                        || frame.getClassName().equals("okhttp3.RealCall$AsyncCall")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper, where replies are delivered, until the condition holds (10 s at most). */
    protected void await(BooleanSupplier condition) {
        // Wall-clock deadline. The condition is checked after each idle, so await(() -> true)
        // drains the main looper once and returns.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the main-thread tasks queued so far, including replies that network threads
            // have posted.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // fail throws, which is what ends the loop on a timeout.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                // Gives network threads time to post their replies between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the alert showing that message, whatever other dialogs the app shows meanwhile, and returns it. */
    protected AlertDialog alert(String message) {
        // A one-element array, because the lambda cannot assign to a local.
        AlertDialog[] found = new AlertDialog[1];
        await(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView text = dialog.findViewById(android.R.id.message);
                // Checks isShowing as well as membership in the shown list; the first match wins.
                if (dialog instanceof AlertDialog && dialog.isShowing() && text != null && text.getText().toString().equals(message)) {
                    found[0] = (AlertDialog) dialog;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Starts the app as a user who has seen the onboarding pages and has the library installed. */
    protected MainActivity startApp() {
        PageWerkzApp.setFirstTimeLunch("yes");
        PageWerkzApp.setAppVersion(BuildConfig.VERSION_NAME);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Signs in through the account tab's form, as a user does. */
    protected MainActivity signIn(String username, String password) {
        MainActivity activity = startApp();
        ((EditText) activity.findViewById(R.id.et_email)).setText(username);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        // Waits for a non-empty token; if none arrives, the await fails after 10 s.
        await(() -> !PageWerkzApp.getToken().isEmpty());
        return activity;
    }

    /** How many files this process holds open whose path contains that text (Linux's /proc/self/fd). */
    protected static long openFiles(String part) throws IOException {
        // Each entry is a link to the opened file's path. This only works where /proc exists.
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            return descriptors.map(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString();
                } catch (IOException closedMeanwhile) {
                    return "";
                }
            }).filter(path -> path.contains(part)).count();
        }
    }

    protected static boolean shown(View view) {
        // A view that is not in the layout yet counts as not shown.
        return view != null && view.isShown();
    }
}
