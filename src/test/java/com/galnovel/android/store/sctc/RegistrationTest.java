/*
 * Covers resetting a forgotten password, redeeming claim codes, and registering a guest with a
 * claim code. The tests click and type into the screens and check error views, dialogs and
 * PageWerkzApp state. server.fail makes one method and path answer with an error status, so each
 * failure path can be reached. The private http helper does what the user's browser would with the
 * reset mail and the new-password page. next builds each started activity from the intent its
 * caller sent. dialogText waits for, reads and dismisses the success dialog, so it is called once
 * for each dialog expected.
 */
package com.galnovel.android.store.sctc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovel.android.store.sctc.activity.MainActivity;
import com.galnovel.android.store.sctc.claimcode.ClaimCodeActivity;
import com.galnovel.android.store.sctc.claimcode.QRCodeCaptureActivity;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.activity.ForgetPasswordActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9, 19 and 20: reset a forgotten password, redeem a claim code, register with a claim code. */
public class RegistrationTest extends AppTestBase {

    @Test
    public void resetForgottenPasswordThenSignInWithTheNewOne() throws Exception {
        MainActivity main = startApp();
        main.findViewById(R.id.txtForgetPassword).performClick();
        Activity forget = next(main, ForgetPasswordActivity.class);
        TextView error = forget.findViewById(R.id.txtError);
        // An unknown username gets an error text, which appears asynchronously.
        reset(forget, "nobody@school.test");
        await(() -> shown(error));
        assertEquals("No account with this username", error.getText().toString());

        reset(forget, "student@school.test");
        // Success shows a custom toast layout inside the screen.
        await(() -> shown(forget.findViewById(R.id.success_toast_layout)));
        assertEquals("Password reset sent to student@school.test",
                ((TextView) forget.findViewById(R.id.toast_text)).getText().toString());
        // The user opens the mail and sets the new password on the page it links to.
        String mail = http("GET", "mail?to=student@school.test", null);
        // "(?s)" lets the dot match newlines, and the greedy ".*" removes everything up to the
        // last "code="; for a mail ending "...code=abc", the code is "abc".
        String code = mail.replaceAll("(?s).*code=", "").trim();
        assertEquals("Your password is changed", http("POST", "password/new", "code=" + code + "&password=fresh456"));

        // Signing in with the new password proves the reset took effect.
        signIn("student@school.test", "fresh456");
        assertEquals("u-student", PageWerkzApp.getUserID());

        // Sending the reset code fails: the user is told and can try again.
        server.fail("POST api/password/reset", 503);
        // A fresh screen, so the earlier success state does not affect the failure check.
        Activity again = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        TextView failed = again.findViewById(R.id.txtError);
        reset(again, "student@school.test");
        // The wait needs the exact message, because the error view may already be showing.
        await(() -> shown(failed) && failed.getText().toString().equals("Server error. Please try again later."));
        // After a failure the button and the field are usable again.
        assertTrue(again.findViewById(R.id.btn_reset).isClickable());
        assertTrue(again.findViewById(R.id.et_user_name).isEnabled());
    }

    @Test
    public void redeemClaimCodesTypedAndScanned() throws Exception {
        MainActivity main = signIn("teacher@school.test", "teacher123");
        main.findViewById(R.id.btnClaim).performClick();
        Activity scanner = next(main, QRCodeCaptureActivity.class);
        // Switches the scanner to typed entry.
        scanner.findViewById(R.id.btnKeyboard).performClick();
        // The spaces around the code are trimmed: the code is accepted.
        enterCode(scanner, "  CLASS-6B ");
        assertEquals("2 books has been added on Reading Room.", dialogText());

        Activity scanner2 = Robolectric.buildActivity(QRCodeCaptureActivity.class).setup().get();
        // Reads the private scan callback by reflection, so a scan can be simulated without a
        // camera.
        Field field = QRCodeCaptureActivity.class.getDeclaredField("callback");
        field.setAccessible(true);
        BarcodeCallback callback = (BarcodeCallback) field.get(scanner2);
        // A decoded QR result carrying only its text; raw bytes, points and the source image are
        // null.
        callback.barcodeResult(new BarcodeResult(new Result("BOOK-USED", null, null, BarcodeFormat.QR_CODE), null));
        TextView error = scanner2.findViewById(R.id.tv_err_info);
        await(() -> shown(error));
        assertEquals("This code has already been used", error.getText().toString());
        callback.barcodeResult(new BarcodeResult(new Result("BOOK-NUMBERS", null, null, BarcodeFormat.QR_CODE), null));
        // A good code after an error still succeeds on the same scanner.
        assertEquals("1 book has been added on Reading Room.", dialogText());

        server.fail("GET api/claimcode", 503);
        // With the lookup failing, the scanner shows the server error.
        callback.barcodeResult(new BarcodeResult(new Result("CLASS-6B", null, null, BarcodeFormat.QR_CODE), null));
        await(() -> shown(error) && error.getText().toString().equals("Server error. Please try again later."));
    }

    @Test
    public void guestRegistersWithClaimCode() throws Exception {
        MainActivity main = startApp();
        main.findViewById(R.id.btn_guest).performClick();
        // The guest button signs in a guest session asynchronously.
        await(() -> !PageWerkzApp.getToken().isEmpty());
        main.findViewById(R.id.btnClaim).performClick();
        Activity scanner = next(main, QRCodeCaptureActivity.class);
        enterCode(scanner, "CLASS-6B");
        // For a guest, a valid code finishes the scanner and opens the registration screen instead
        // of adding books.
        await(scanner::isFinishing);
        Activity claim = next(scanner, ClaimCodeActivity.class);
        assertEquals("Class 6B", ((TextView) claim.findViewById(R.id.tv_course_name)).getText().toString());

        type(claim, R.id.et_email_reg, "student@school.test");
        claim.findViewById(R.id.btn_email_reg).performClick();
        await(() -> !texts(claim, "This email is already registered").isEmpty());
        type(claim, R.id.et_email_reg, "new.student@school.test");
        // A failed check, by the server or for want of a connection, lets the user send the address again.
        View send = claim.findViewById(R.id.btn_email_reg);
        // The email check fails with a server error; the button and the field must be enabled
        // again.
        server.fail("GET api/register/email", 500);
        send.performClick();
        await(() -> send.isEnabled() && claim.findViewById(R.id.et_email_reg).isEnabled());
        ConnectivityManager network = (ConnectivityManager) claim.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network the send is refused and the button re-enabled.
        shadowOf(network).setActiveNetworkInfo(null);
        send.performClick();
        await(send::isEnabled);
        // Restores the saved network, so the third send succeeds and the password step appears in
        // the same activity.
        shadowOf(network).setActiveNetworkInfo(online);
        send.performClick();
        await(() -> claim.findViewById(R.id.btn_continue_password) != null);

        // The app stops a mismatch, empty passwords and an empty name itself: nothing is sent (Continue stays enabled).
        View next = claim.findViewById(R.id.btn_continue_password);
        // The checks run in order: name set, password empty and confirmation filled gives the
        // mismatch; both empty gives the password error; equal passwords with an empty name give
        // the name error.
        type(claim, R.id.et_pref_name, "Nia New");
        type(claim, R.id.et_password_reg_confirm, "new12345");
        next.performClick();
        assertEquals("Passwords do not match", ((TextInputLayout) claim.findViewById(R.id.til_password_reg_confirm)).getError());
        type(claim, R.id.et_password_reg_confirm, "");
        next.performClick();
        assertEquals("Please enter a password", ((TextInputLayout) claim.findViewById(R.id.til_new_password)).getError());
        assertTrue(next.isEnabled());
        type(claim, R.id.et_pref_name, "");
        type(claim, R.id.et_new_password, "new12345");
        type(claim, R.id.et_password_reg_confirm, "new12345");
        next.performClick();
        assertEquals("Please enter your name", ((TextInputLayout) claim.findViewById(R.id.til_et_pref_name)).getError());
        assertTrue(next.isEnabled());
        // Still a guest, so none of the refused attempts registered the account.
        assertTrue(PageWerkzApp.getIsGuest());

        type(claim, R.id.et_pref_name, "Nia New");
        next.performClick();
        // The valid form registers the account and redeems the code, which adds two books.
        assertEquals("2 books has been added on Reading Room.", dialogText());
        assertFalse(PageWerkzApp.getIsGuest());
        assertEquals("new.student@school.test", PageWerkzApp.getUsername());
    }

    private static ArrayList<View> texts(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        // Searches the whole window's view tree for views showing the text.
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views;
    }

    private void reset(Activity forget, String username) {
        type(forget, R.id.et_user_name, username);
        // Submits the reset for the typed username.
        forget.findViewById(R.id.btn_reset).performClick();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Types a claim code in the scanner's input box and presses the keyboard's Done key. */
    private static void enterCode(Activity scanner, String code) {
        // Done triggers the submission, as the keyboard's key would.
        type(scanner, R.id.input_code, code);
        ((EditText) scanner.findViewById(R.id.input_code)).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** The activity the given one started, created from the intent it sent. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the recorded intent, so each started activity is taken
        // only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails unless the intent names the expected activity class.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The message of the success dialog once it shows; the user then closes it. */
    private String dialogText() {
        // The dialog appears asynchronously; dialogWith finds it by the view it holds.
        await(() -> AccountTest.dialogWith(R.id.txt_msg) != null);
        Dialog dialog = AccountTest.dialogWith(R.id.txt_msg);
        // Dismissed before reading, so the next dialogText does not find this one; its text stays
        // readable.
        dialog.dismiss();
        return ((TextView) dialog.findViewById(R.id.txt_msg)).getText().toString();
    }

    /** What a browser does with the stand-in's mail and reset pages. */
    private String http(String method, String path, String form) throws Exception {
        // path is relative to the server's base URL.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        // With no form the request has no body, as for the mail GET.
        if (form != null) {
            connection.setDoOutput(true);
            // Closing the stream completes the form body before the response is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws for an error status, so a failing page surfaces as an exception;
        // the "\\A" delimiter returns the whole body.
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }
}
