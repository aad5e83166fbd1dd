/*
 * Lets a user write a reminder for a list of students and send it for one assignment, closing on
 * success. The intent extras fill the student array, activity name, due date and assignment id
 * before initIDs reads them, so onCreate's order matters. The send button calls
 * PageWerkzApp.sendReminder with this activity as the CallBackAPI. The result returns through
 * onSuccess or onFailure tagged SEND_REMINDER. On tablets the window is shrunk and centred; on
 * phones it is locked to portrait.
 */
package com.galnovel.android.store.sctc.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovel.android.store.sctc.R;
import com.galnovel.android.store.sctc.utils.Utality;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.PageWerkzApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

import timber.log.Timber;

public class AttachMessageActivity extends AppCompatActivity implements CallBackAPI {
    String[] stuList;
    TextView txtStudentCount, txtActivityName, txtDueDate, txtCharCount;
    Button btnSend, btnCanel;
    EditText etTextMsg;
    RelativeLayout rootReminder;
    TextInputLayout msgLayout;
    /**
     * Caps the message length both in the EditText filter and in the characters-left counter, so
     * the two stay consistent.
     */
    int DEFAULT_CHAR_LENGTH = 2000;
    SimpleDateFormat formatter = new
            SimpleDateFormat("dd MMMM yyyy hh:mm:ss aa");
    /**
     * Parses the server's ISO-style due date; the literal 'Z' needs the UTC zone set in initIDs to
     * be read correctly.
     */
    SimpleDateFormat readFormat = new
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    String activityName = "", dueDate = "", idAssignment = "";

    /**
     * Set to this activity in onCreate so anonymous listeners can pass it to sendReminder without
     * an outer-class reference.
     */
    private CallBackAPI callback;
    private AttachMessageActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_attach_message);
        activity = this;
        callback = this;
        Intent intent = getIntent();
        if (intent != null) {
            activityName = getIntent().getStringExtra("ActivityName");
            dueDate = getIntent().getStringExtra("DueDate");
            idAssignment = getIntent().getStringExtra("idAssignment");
            stuList = getIntent().getStringArrayExtra("Students");
            Timber.e("STUDENT SIZE" + stuList.length);
            Timber.e("CHECK ID" + idAssignment);
        }

        // Sizes the dialog-like window from the screen: on a 1280x800 display height becomes 800 -
        // 80 = 720 and width 1280 - 192 = 1088.
        if (PageWerkzApp.isTablet()) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;

            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.height = (int) (height - (height * .1));
            params.width = (int) (width - (width * .15));
            getWindow().setAttributes(params);
            getWindow().setGravity(Gravity.CENTER);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        initIDs();
        catchEvent();
    }

    /**
     * Recomputes the tablet window with larger margins than onCreate: 40% off the height and 45%
     * off the width, so 1280x800 gives 704x480. Phones keep their locked portrait layout
     * untouched.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (PageWerkzApp.isTablet()) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;

            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.height = (int) (height - (height * .40));
            params.width = (int) (width - (width * .45));
            getWindow().setAttributes(params);
            getWindow().setGravity(Gravity.CENTER);
        }
    }

    /**
     * Must run after the intent extras are read, since it uses stuList.length for the button label
     * and count text.
     */
    private void initIDs() {
        rootReminder = (RelativeLayout) findViewById(R.id.rootReminder);
        msgLayout = (TextInputLayout) findViewById(R.id.inputLayout);
        etTextMsg = (EditText) findViewById(R.id.etTextMsg);
        txtCharCount = (TextView) findViewById(R.id.charLeft);
        txtStudentCount = (TextView) findViewById(R.id.txtStudentCount);
        txtStudentCount.setTypeface(PageWerkzApp.roboLight);
        txtActivityName = (TextView) findViewById(R.id.txtActivityName);
        txtActivityName.setTypeface(PageWerkzApp.roboMedium);
        txtDueDate = (TextView) findViewById(R.id.txtDueDate);
        txtDueDate.setTypeface(PageWerkzApp.roboMedium);
        btnCanel = (Button) findViewById(R.id.btnCancel);
        btnCanel.setTypeface(PageWerkzApp.roboLight);
        btnSend = (Button) findViewById(R.id.btnSend);
        btnSend.setTypeface(PageWerkzApp.roboLight);
        btnSend.setText(String.format(getString(R.string.str_send), stuList.length));
        // Picks singular or plural wording, e.g. 1 gives "1 Student" and 3 gives "3 Students".
        if (stuList.length == 1) {
            txtStudentCount.setText(String.format("%d Student", stuList.length));
        } else {
            txtStudentCount.setText(String.format("%d Students", stuList.length));
        }
        txtActivityName.setText(activityName);
        txtCharCount.setText(String.format(getString(R.string.str_char_left), DEFAULT_CHAR_LENGTH));

        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(DEFAULT_CHAR_LENGTH);
        etTextMsg.setFilters(filterArray);
        try {

            // The due date is a UTC time; the quoted 'Z' is not read as a zone.
            readFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Any parse failure, including a missing DueDate extra, is swallowed below, leaving
            // txtDueDate with its layout text.
            Date date = readFormat.parse(dueDate);
            // Reformats to day, full month name, year and 12-hour time. The AM/PM marker is forced
            // to upper case in case the locale renders it lower case.
            txtDueDate.setText(formatter.format(date).replace("am", "AM").replace("pm", "PM"));

        } catch (Exception exp) {
            exp.getLocalizedMessage();
        }

    }

    private void catchEvent() {
        // Only onTextChanged does work. It recounts the remaining characters on every edit, using
        // the full current text length.
        etTextMsg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Timber.e("TYPE CHAR " + s.length());
                //check CHARS
                int checkSize = DEFAULT_CHAR_LENGTH - s.length();
                Timber.d("CHAR COUNT" + checkSize);
                txtCharCount.setText(String.format(getString(R.string.str_char_left),
                        checkSize));

            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reminder goes out only when a network is available. Otherwise a snackbar
                // explains why nothing was sent.
                if (Utality.isNetworkAvailable()) {
                    // Sends the trimmed message to every student in stuList. The result arrives
                    // later in onSuccess or onFailure.
                    PageWerkzApp.sendReminder(idAssignment, stuList, etTextMsg.getText().toString().trim(), callback);
                } else {
                    showSnack(getString(R.string.str_check_internet_library));
                }

            }
        });

        btnCanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

    }

    @Override
    public void onStart(String message, CallBackSource callBackSource) {

    }

    /**
     * Callbacks from other sources are ignored. For SEND_REMINDER the response body is read as
     * JSON and its "message" field is toasted.
     */
    @Override
    public void onSuccess(String message, CallBackSource callBackSource) {

        if (callBackSource == CallBackSource.SEND_REMINDER) {

            try {
                JSONObject object = new JSONObject(message);
                Toast.makeText(activity, object.getString("message"), Toast.LENGTH_SHORT).show();
                activity.finish();
            } catch (Exception e) {
                e.getLocalizedMessage();

            }
            // The screen closes even when the body isn't JSON or lacks a "message" field, because
            // the exception above is swallowed.
            activity.finish();

        }
    }

    @Override
    public void onFailure(String message, CallBackSource callBackSource) {

        // Here the message is an HTTP status code as a string. 500, 502 and 504 share the
        // bad-gateway text, and "0" is treated as a socket timeout. Any other code shows nothing.
        if (callBackSource == CallBackSource.SEND_REMINDER) {
            switch (message) {
                case "500":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "401":
                    showSnack(getString(R.string.str_unauthorzed));
                    break;
                case "502":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "504":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "404":
                    showSnack(getString(R.string.str_url_not_found));
                    break;
                case "0":
                    showSnack(getString(R.string.str_socket_timeout));
                    break;
                case "400":
                    showSnack(getString(R.string.str_bad_request));
                    break;
            }

        }
    }

    /**
     * The remaining callbacks are required by CallBackAPI, but the send flow never needs them.
     */
    @Override
    public void onProgress(long bytesWritten, long totalSize, String progress, CallBackSource callBackSource) {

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

    /**
     * Anchors the snackbar to rootReminder, stretches it to full width and moves it to the top. It
     * is given a fixed background colour so errors stand out.
     */
    public void showSnack(String msg) {
        Snackbar snack = Snackbar.make(rootReminder, msg, Snackbar.LENGTH_LONG);
        View view = snack.getView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.TOP;
        //set complete snackbar background
        view.setBackgroundColor(Color.parseColor("#fe003c"));
        view.setLayoutParams(params);
        snack.show();

    }
}
