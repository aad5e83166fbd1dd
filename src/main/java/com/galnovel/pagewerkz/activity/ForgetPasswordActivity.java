/*
 * Runs a two-step password reset: the typed username is checked by PageWerkzApp.ForgetPassword,
 * and the reply's code, email and user type are passed on to PageWerkzApp.SendResetCode. Both
 * requests report back through this activity's CallBackAPI methods, and the CallBackSource tag
 * tells which step answered. The username, code, email and role are kept in fields so later
 * callbacks can reuse what earlier steps produced. Failures show a message in txtError, while a
 * sent code shows a bold confirmation and then closes the screen after two seconds.
 */
package com.galnovel.pagewerkz.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovel.android.store.sctc.R;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.PageWerkzApp;

import org.json.JSONObject;

import timber.log.Timber;

public class ForgetPasswordActivity extends AppCompatActivity implements CallBackAPI {
    private Button btnReset, btnBack;
    private EditText etUsername;
    private TextView txtError, toastText;
    private RelativeLayout toastLayout;
    /**
     * Holds this activity so the click lambda and the first success callback can hand it on as the
     * listener for the next request.
     */
    CallBackAPI callBackAPI;

    /**
     * Kept untrimmed as typed, because the confirmation message formats this field after the reset
     * code is sent.
     */
    String username;
    String code;
    String email;
    int role;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_paswword);

        callBackAPI = this;
        btnReset = findViewById(R.id.btn_reset);
        btnBack = findViewById(R.id.btnBack);
        etUsername = findViewById(R.id.et_user_name);
        txtError = findViewById(R.id.txtError);
        toastLayout = findViewById(R.id.success_toast_layout);
        toastText = findViewById(R.id.toast_text);

        // Each tap hides any earlier error before a new check starts, and only the trimmed name is
        // sent to the server.
        btnReset.setOnClickListener(view -> {
            username = etUsername.getText().toString();
            txtError.setVisibility(View.GONE);
            PageWerkzApp.ForgetPassword(username.trim(), callBackAPI);
        });
        btnBack.setOnClickListener(view->onBackPressed());


    }

    @Override
    public void onStart(String message, CallBackSource callBackReference) {

    }

    @Override
    public void onSuccess(String result, CallBackSource callBackReference) {

        // Input is locked only once the username is accepted, so another tap cannot start a second
        // reset while the code is being sent.
        if (callBackReference == CallBackSource.CHECK_USER_NAME) {
            View view = this.getCurrentFocus();
            hideSoftKeyboard(view);
            btnReset.setClickable(false);
            etUsername.setEnabled(false);
            try {
                // getString and getInt throw if a key is missing or has the wrong type, which
                // lands in the catch that unlocks the input again.
                JSONObject jsnobject = new JSONObject(result);
                code = jsnobject.getString("code");
                email = jsnobject.getString("email");
                role = jsnobject.getInt("usertype");
                Timber.d("amm: success response %s %s", email, role);
                PageWerkzApp.SendResetCode(code, email, role, callBackAPI);
            } catch (Exception e) {
                e.printStackTrace();
                btnReset.setClickable(true);
                etUsername.setEnabled(true);
            }
        } else if(callBackReference == CallBackSource.SEND_RESET_CODE){
            toastLayout.setVisibility(View.VISIBLE);
            SpannableString spStr = new SpannableString(String.format(getResources().getString(R.string.str_success_msg), username));
            // Bolds from character 23 to the end of the formatted text; the offset is fixed, so
            // changing the leading wording of str_success_msg changes what is bolded.
            spStr.setSpan(new StyleSpan(Typeface.BOLD), 23, spStr.length(), 0);
            toastText.setText(spStr);
            // After 2000 ms the confirmation is hidden and the activity finishes.
            new Handler().postDelayed(() -> {
                toastLayout.setVisibility(View.GONE);
                finish();
            },2000);

        }
    }

    @Override
    public void onFailure(String result, CallBackSource callBackReference) {
        // No input has been locked on this path yet, since locking happens only on success, so
        // nothing is re-enabled here.
        if (callBackReference == CallBackSource.CHECK_USER_NAME) {
            // The result is read as a comma-separated string whose first part is a status. For
            // "400,msg" the text after the comma is shown as is, "0" maps to the timeout text,
            // "401" maps to the unauthorized text, and any other status maps to the bad-gateway
            // text.
            String[] res = result.split(",");
            Timber.d("amm: user name result is %s", result);
            switch (res[0]) {
                case "400":
                    showErrorMessage(res[1]);
                    break;
                case "0":
                    showErrorMessage(getResources().getString(R.string.str_socket_timeout));
                    break;
                case "401":
                    showErrorMessage(getResources().getString(R.string.str_unauthorzed));
                    break;
                default:
                    showErrorMessage(getResources().getString(R.string.str_bad_gateway));
                    break;
            }
        } else if(callBackReference == CallBackSource.SEND_RESET_CODE){
            // The username check disabled both; they come back so the user can try again.
            btnReset.setClickable(true);
            etUsername.setEnabled(true);
            // Uses the same status mapping as the username check.
            String[] res = result.split(",");
            Timber.d("amm: user name result is %s", result);
            switch (res[0]) {
                case "400":
                    showErrorMessage(res[1]);
                    break;
                case "0":
                    showErrorMessage(getResources().getString(R.string.str_socket_timeout));
                    break;
                case "401":
                    showErrorMessage(getResources().getString(R.string.str_unauthorzed));
                    break;
                default:
                    showErrorMessage(getResources().getString(R.string.str_bad_gateway));
                    break;
            }

        }
    }

    @Override
    public void onProgress(long progress, long total, String message, CallBackSource callBackReference) {

    }

    @Override
    public void onScrollTop(CallBackSource callBackReference) {

    }

    @Override
    public void onScrollBottom(CallBackSource callBackReference) {

    }

    @Override
    public void onScroll(CallBackSource callBackReference) {

    }

    /**
     * Used by both failure paths; the message stays visible until the next reset tap hides it.
     */
    private void showErrorMessage(String errorMsg) {
        txtError.setVisibility(View.VISIBLE);
        txtError.setText(errorMsg);
    }

    private void hideSoftKeyboard(View view) {
        // check if no view has focus:
        if (view != null) {
            // hideSoftInputFromWindow needs the focused view's window token, which is why a null
            // view is skipped.
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

}
