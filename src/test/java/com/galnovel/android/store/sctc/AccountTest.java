/*
 * Tests of signing in and out, driven through the real activities: first launch with onboarding,
 * sign-in with a password, refused input, guest access, logout and an expired token. Each test
 * starts an activity, acts on its views, then follows the chain of started activities with next,
 * which pops the recorded intent and builds the activity it names. The shared helpers fill and
 * submit the login form, search a window's view tree for visible text, send raw HTTP requests
 * without following redirects, and find the open dialog holding a view. Login and guest access
 * finish asynchronously, so tests wait on the stored token through await.
 */
package com.galnovel.android.store.sctc;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovel.android.store.sctc.activity.MainActivity;
import com.galnovel.library.PageWerkzApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import lms.AccountApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestBase {

    @Test
    public void firstLaunchShowsTheOnboardingPagesThenTheLoginForm() {
        // With no saved state the launch goes to onboarding and the launched activity finishes
        // itself.
        MainActivity launched = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity onboarding = next(launched);
        assertTrue(launched.isFinishing());
        // Two presses of next reach the page where the finish button is shown.
        onboarding.findViewById(R.id.intro_btn_next).performClick();
        onboarding.findViewById(R.id.intro_btn_next).performClick();
        assertTrue(shown(onboarding.findViewById(R.id.intro_btn_finish)));
        onboarding.findViewById(R.id.intro_btn_finish).performClick();

        // Finishing onboarding records the first-launch flag as "yes".
        assertEquals("yes", PageWerkzApp.getFirstTimeLunch());
        MainActivity app = next(onboarding);
        assertEquals("AUTHORIZE", text(app, R.id.btn_login));
        assertTrue(shown(app.findViewById(R.id.et_email)));
    }

    @Test
    public void signInWithUsernameAndPassword() {
        MainActivity app = next(signIn("student@school.test", "student123"));
        assertEquals("u-student", PageWerkzApp.getUserID());
        // This account's user type is "2" and its main screen has two tabs.
        assertEquals("2", PageWerkzApp.getUserType());
        assertEquals(2, ((TabLayout) app.findViewById(R.id.tabs_main)).getTabCount());
        assertEquals("student@school.test", text(app, R.id.tv_user_email));
        // Once signed in, the login button's label turns from AUTHORIZE to CHANGE USER.
        assertEquals("CHANGE USER", text(app, R.id.btn_login));
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefused() {
        MainActivity app = startApp();
        // An empty password is refused on the device; the wrong password is refused by the server,
        // and in neither case is a token stored.
        login(app, "student@school.test", "");
        await(() -> shows(app, app.getString(R.string.str_fields_empty)));
        login(app, "student@school.test", "wrong");
        await(() -> shows(app, app.getString(R.string.str_unauthorzed)));
        assertEquals("", PageWerkzApp.getToken());
    }

    @Test
    public void continueAsGuest() {
        MainActivity app = startApp();
        app.findViewById(R.id.btn_guest).performClick();
        // Guest access completes asynchronously; a non-empty token marks it done.
        await(() -> !PageWerkzApp.getToken().isEmpty());
        assertTrue(PageWerkzApp.getIsGuest());
        assertEquals("guest1", text(next(app), R.id.tv_user_email));
    }

    @Test
    public void logOutAndChangeUser() {
        MainActivity app = next(signIn("student@school.test", "student123"));
        app.findViewById(R.id.btn_login).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> PageWerkzApp.getToken().isEmpty());
        MainActivity after = next(app);
        assertEquals("AUTHORIZE", text(after, R.id.btn_login));
        // Signed out, the main screen keeps a single tab.
        assertEquals(1, ((TabLayout) after.findViewById(R.id.tabs_main)).getTabCount());
    }

    @Test
    @Config(qualifiers = "large")
    public void openingReviewAfterTheTokenExpiryDateLogsOut() {
        AccountApi.sessionMillis = -60000; // the stand-in's sign-ins now carry an expiry date already passed
        MainActivity app = next(signIn("teacher@school.test", "teacher123"));
        TabLayout tabs = app.findViewById(R.id.tabs_main);
        assertEquals(4, tabs.getTabCount());
        assertTrue(!PageWerkzApp.getToken().isEmpty());
        // Opening the tab at index 3 checks the token's expiry; with it passed, the token and the
        // username are cleared.
        tabs.getTabAt(3).select();
        await(() -> PageWerkzApp.getToken().isEmpty());
        assertEquals("", PageWerkzApp.getUsername());
    }

    // ------------------------------------------------------------------ helpers (also used by the other account tests)

    /** Starts the activity the given one asked for, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity activity) {
        // Robolectric's getNextStartedActivity removes the intent it returns, so each call moves
        // one step along the chain and returns null when nothing more was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        try {
            // The class is loaded from the intent's component name; T comes from the caller, so a
            // mismatch fails as a ClassCastException at the call site.
            return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Types into the account tab's form and presses its button. */
    static void login(Activity app, String username, String password) {
        ((EditText) app.findViewById(R.id.et_email)).setText(username);
        ((EditText) app.findViewById(R.id.et_password)).setText(password);
        // Submits with whatever the fields hold, so empty strings test the form's own check.
        app.findViewById(R.id.btn_login).performClick();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Whether the activity's window shows a text view with that text. */
    static boolean shows(Activity activity, String text) {
        // The search starts at the decor view, so it also covers views outside the content layout.
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        // isShown is true only if the view and every ancestor are visible; the text must match
        // whole.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        // The instanceof test in the loop condition makes leaf views skip the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Sends a request as a browser or another client would (no redirects followed); headers are name, value pairs. */
    static HttpURLConnection http(String method, String url, String form, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 3xx status and its Location header stay readable.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        // Headers come in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        // A null form sends no body; setDoOutput must come before getOutputStream.
        if (form != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the status forces the request to be sent and the reply read, so the caller gets
        // a completed exchange.
        connection.getResponseCode();
        return connection;
    }

    /** The showing dialog that holds the view with that id, else null. */
    static Dialog dialogWith(int id) {
        // getShownDialogs also lists dialogs shown before and since closed, hence the isShowing
        // check; the first open match wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(id) != null) {
                return dialog;
            }
        }
        return null;
    }
}
