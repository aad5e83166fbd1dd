/*
 * Lets a user submit a book activity to one class assignment. onCreate sizes the window and reads
 * ActivityID and Book from the intent. When ActivityID is present it asks
 * PageWerkzApp.getAssignment for the assignment list, which comes back through the CallBackAPI
 * methods. onSuccess closes on an empty list, checks and auto-submits a single entry, or fills the
 * adapter so the user can tap a row. checkForSubmit decides from due date, grace period and
 * submission flags whether a row may be chosen, and records idAssignment and idClass.
 * submitToTeacher then sends them with PageWerkzApp.submitActivity, whose outcome also arrives in
 * onSuccess or onFailure.
 */
package com.galnovel.android.store.sctc.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovel.android.store.sctc.R;
import com.galnovel.android.store.sctc.adapter.ClassCellAdapter;
import com.galnovel.android.store.sctc.fragment.AccountFragment;
import com.galnovel.android.store.sctc.model.SpacesItemDecoration;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.PageWerkzApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.apache.cordova.Config;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SubmissionActivity extends AppCompatActivity implements CallBackAPI {


    ArrayList<String> TEACHERS = new ArrayList<>();
    JSONArray teachers = new JSONArray();
    ArrayList<String> CLASSES = new ArrayList<>();
    /**
     * Assignment rows from the server; row positions from the touch listener index into it, and
     * onSuccess replaces it with the parsed response.
     */
    JSONArray assignmentArr = new JSONArray();
    /**
     * Static, so the chosen class id is shared by every instance and outlives this one; it starts
     * empty and is set only when checkForSubmit accepts a row.
     */
    public static String idClass = "";
    private ClassCellAdapter classes_adapter;
    private String ActivityID;
    private String Book;
    private Button btnCancel;
    private Button btnSubmit;
    private RecyclerView classes;

    /**
     * Refers to this activity so the anonymous listeners and dialogs can finish it or use it as a
     * context.
     */
    private SubmissionActivity submission;
    /**
     * 'T' and 'Z' are quoted literals, so the trailing Z is not read as a zone; dueDate is a UTC
     * time, so checkForSubmit sets the zone to UTC before parsing it.
     */
    SimpleDateFormat readFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private MaterialProgressBar submitpBar;
    private RelativeLayout submitRoot;
    private String bookID;
    /**
     * The _id of the accepted assignment row; it stays null until checkForSubmit accepts one and
     * is sent together with idClass on submit.
     */
    private String idAssignment;
    String teacherName = "";
    /**
     * Marker passed as checkForSubmit's last argument for a row chosen automatically: no row view
     * is restyled and submission follows at once.
     */
    private String AUTO_SUBMIT = "autoSubmit";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_submission);
        // On tablets the window takes 90% of the display in each dimension, centred; a 2000x1200
        // display gives an 1800x1080 window. Phones are locked to portrait instead.
        if (PageWerkzApp.isTablet()) {
            Display display = (getWindowManager()).getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            int width = point.x;
            int height = point.y;
            WindowManager.LayoutParams params = this.getWindow().getAttributes();
            params.height = (int) (height - (height * 0.1));
            params.width = (int) (width - (0.1 * width));
            this.getWindow().setAttributes(params);
            this.getWindow().setGravity(Gravity.CENTER);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        submission = this;
        Intent fromCookbook = getIntent();
        ActivityID = fromCookbook.getStringExtra("ActivityID");
        Book = fromCookbook.getStringExtra("Book");
        bookID = PageWerkzApp.getSelectedBookID();

        // Without an ActivityID no assignment list is requested, and initUI relabels the submit
        // button as Done and hides the spinner.
        if (ActivityID != null) {
            // The ID is lower-cased before the request, and this activity is passed as the
            // callback for the result.
            PageWerkzApp.getAssignment(ActivityID.toLowerCase(), bookID, this);
        }
        initUI();
        // catchEvent must come after initUI, because it attaches listeners to the buttons initUI
        // looks up.
        catchEvent();
        Config.init(this);

    }

    /**
     * Cancel just closes the screen; Submit goes through submitToTeacher.
     */
    private void catchEvent() {

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submission.finish();
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitToTeacher();
            }
        });

    }

    /**
     * Branches on the button label. "Done" is set when there is no ActivityID and closes the
     * screen. Any other label sends the book, activity, chosen class and assignment ids, with this
     * activity as the callback.
     */
    private void submitToTeacher() {
        if (btnSubmit.getText().equals("Done")) {
            submission.finish();
        } else {
            Timber.i("BEFORE CLASS NAME" + SubmissionActivity.idClass);
            PageWerkzApp.submitActivity(Book, ActivityID, submission, idClass, idAssignment);
        }
    }


    private void initUI() {
        submitRoot = findViewById(R.id.submitRoot);
        submitpBar = findViewById(R.id.submitpBar);
        btnCancel = findViewById(R.id.btnCancel);
        btnSubmit = findViewById(R.id.btnSubmit);
        // Submit starts disabled; checkForSubmit enables it when it accepts a row.
        btnSubmit.setEnabled(false);
        classes = findViewById(R.id.classList);
        int spacing = getResources().getDimensionPixelSize(R.dimen.contentcellspacing);

        classes.addItemDecoration(new SpacesItemDecoration(spacing));
        classes.setLayoutManager(new LinearLayoutManager(PageWerkzApp.getAppContext(), LinearLayoutManager.VERTICAL, false));
        classes_adapter = new ClassCellAdapter(PageWerkzApp.getAppContext(), assignmentArr);
        classes_adapter.setBookID(Book);
        classes.setAdapter(classes_adapter);

        // A tap looks up the same position in assignmentArr and runs the check with an empty
        // marker, so the tapped row view is restyled when accepted; long presses do nothing.
        classes.addOnItemTouchListener(new AccountFragment.RecyclerTouchListener(PageWerkzApp.getAppContext(), classes, new AccountFragment.ClickListener() {
            @Override
            public void onClick(View view, int position) {

                try {
                    JSONObject classCell = assignmentArr.getJSONObject(position);
                    checkForSubmit(classCell, position, view, "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        if (ActivityID == null) {
            btnSubmit.setText("Done");
            submitpBar.setVisibility(View.INVISIBLE);
        }


    }

    /**
     * Reads reSubmission, submitted and gracePeriod. A missing key throws JSONException, which is
     * only logged, so nothing is selected. dueDate is parsed and compared with now. After the due
     * date a row is accepted only in the grace period and only if it was neither submitted nor
     * marked for resubmission. Before it, only a row already submitted without resubmission is
     * refused. For example, reSubmission=true and submitted=true is accepted before the due date
     * but refused in grace.
     */
    private void checkForSubmit(JSONObject classCell, int position, View view, String autoSubmit) {
        try {
            boolean reSubmit = classCell.getBoolean("reSubmission");
            boolean submitted = classCell.getBoolean("submitted");
            boolean isGrace = classCell.getBoolean("gracePeriod");

            Timber.i("RESUBMIT " + reSubmit + " GRACE " + isGrace);
            try {
                String endDate = classCell.getString("dueDate");
                readFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                // A dueDate that does not match readFormat ends in the ParseException catch, where
                // it is only logged and nothing is selected.
                Date rEnd = readFormat.parse(endDate);
                Date now = new Date();
                if (now.after(rEnd)) {
                    Timber.e("reSubmit" + reSubmit, " submitted " + submitted);
                    Timber.e("RESULT " + (!reSubmit && !submitted), !reSubmit + " --- " + !submitted);
                    if (isGrace) {
                        if (reSubmit || submitted) {
                            showCustomDialog(getString(R.string.str_no_resubmit));
                        } else {
                            // Accepting stores the row's _id and idClass, records the class with
                            // PageWerkzApp for the selected book, marks the row selected in the
                            // adapter and enables Submit.
                            idAssignment = classCell.getString("_id");
                            Timber.e("ID Class" + SubmissionActivity.idClass);
                            PageWerkzApp.setClass(PageWerkzApp.getSelectedBookID(), classCell.getString("idClass"));
                            SubmissionActivity.idClass = classCell.getString("idClass");
                            classes_adapter.setSelected(position);
                            btnSubmit.setEnabled(true);
                            classes_adapter.setFirstTime(false);

                            // Restyling looks up children of the passed view, so it runs only for
                            // a tapped row; the automatic path passes a plain View and skips it.
                            if (!autoSubmit.equals(AUTO_SUBMIT)) {

                                TextView txtClassName = view.findViewById(R.id.txtClassName);
                                ImageView selectedTick = view.findViewById(R.id.iv_check_image);
                                txtClassName.setTextColor(Color.parseColor("#3878de"));
                                selectedTick.setBackgroundResource(0);
                                selectedTick.setBackgroundResource(R.drawable.ic_checked);


                            }

                            classes_adapter.notifyDataSetChanged();


                            // In the automatic case the submission is sent at once, without a tap
                            // on Submit.
                            if (autoSubmit.equals(AUTO_SUBMIT)) {
                                submitToTeacher();

                            }

                        }
                    } else {
                        // Past due and outside the grace period the row is refused whatever its
                        // flags.
                        showCustomDialog(getString(R.string.str_overdue));
                    }
                } else {
                    Timber.e("reSubmit" + reSubmit, " submitted " + submitted);
                    Timber.e("RESULT " + (!reSubmit && !submitted), !reSubmit + " --- " + !submitted + "condition " + (!reSubmit && submitted));
                    // Before the due date, a row is refused only when it was already submitted and
                    // resubmission is not allowed.
                    if (!reSubmit && submitted) {
                        showCustomDialog(getString(R.string.str_no_resubmit));

                    } else {
                        // Same acceptance steps as in the grace-period branch above.
                        idAssignment = classCell.getString("_id");
                        Timber.e("ID Class" + SubmissionActivity.idClass);
                        PageWerkzApp.setClass(PageWerkzApp.getSelectedBookID(), classCell.getString("idClass"));
                        SubmissionActivity.idClass = classCell.getString("idClass");
                        classes_adapter.setSelected(position);
                        btnSubmit.setEnabled(true);
                        classes_adapter.setFirstTime(false);

                        if (!autoSubmit.equals(AUTO_SUBMIT)) {

                            TextView txtClassName = view.findViewById(R.id.txtClassName);
                            ImageView selectedTick = view.findViewById(R.id.iv_check_image);
                            txtClassName.setTextColor(Color.parseColor("#3878de"));
                            selectedTick.setBackgroundResource(0);
                            selectedTick.setBackgroundResource(R.drawable.ic_checked);


                        }

                        classes_adapter.notifyDataSetChanged();


                        if (autoSubmit.equals(AUTO_SUBMIT)) {
                            submitToTeacher();

                        }
                    }
                }


            } catch (ParseException e) {
                e.printStackTrace();
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The start, progress and scroll callbacks have no work to do on this screen and are left
     * empty.
     */
    @Override
    public void onStart(String status, CallBackSource type) {

    }

    @Override
    public void onProgress(long current, long total, String message, CallBackSource type) {

    }

    /**
     * ASSIGNMENT carries the assignment list as a JSON array and also ends the loading spinner; a
     * SUBMISSION success shows a toast and closes the screen.
     */
    @Override
    public void onSuccess(String response, CallBackSource type) {
        if (type == CallBackSource.ASSIGNMENT) {
            submitpBar.setVisibility(View.INVISIBLE);

            try {
                assignmentArr = new JSONArray(response);
                Timber.e("Classes SIZE" + assignmentArr.length());
                Timber.e("Classes Length" + assignmentArr.length());
                // An empty list shows a dialog whose only button closes the screen.
                if (assignmentArr.length() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
                    builder.setMessage(getString(R.string.str_no_assignment));
                    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            submission.finish();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else if (assignmentArr.length() == 1) {
                    // A single class is checked and submitted without user selection
                    try {

                        JSONObject classCell = assignmentArr.getJSONObject(0);
                        // With AUTO_SUBMIT, an accepted row is submitted at once, and a refused
                        // one shows the refusal dialog.
                        checkForSubmit(classCell, 0, new View(this), AUTO_SUBMIT);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Two or more rows are handed to the adapter for the user to choose from;
                    // nothing is selected until a tap.
                    for (int i = 0; i < assignmentArr.length(); i++) {
                        JSONObject classCell = assignmentArr.getJSONObject(i);
                        classes_adapter.add(classCell);
                    }
                    classes_adapter.notifyDataSetChanged();
                    classes.invalidate();
                    classes.refreshDrawableState();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


        } else if (type == CallBackSource.SUBMISSION) {
            Toast.makeText(this, getString(R.string.str_submit_success), Toast.LENGTH_LONG).show();
            finish();

        }
    }

    /**
     * The response is a status string, such as "0" or an HTTP code, that is turned into a snackbar
     * message.
     */
    @Override
    public void onFailure(String response, CallBackSource type) {
        if (type == CallBackSource.SUBMISSION) {
            // The raw status is always toasted before the mapped message.
            Toast.makeText(submission, "STATUS " + response, Toast.LENGTH_SHORT).show();

            // Two steps: the status string becomes an index from 0 to 6, and the index picks the
            // text. 500, 502 and 504 all show the bad-gateway text. Any other status maps to -1,
            // which matches no case, so no snackbar is shown.
            int errorCode = 0;
            switch (response) {
                case "0":
                    errorCode = 0;
                    break;
                case "400":
                    errorCode = 1;
                    break;
                case "401":
                    errorCode = 2;
                    break;
                case "404":
                    errorCode = 3;
                    break;
                case "500":
                    errorCode = 4;
                    break;
                case "502":
                    errorCode = 5;
                    break;
                case "504":
                    errorCode = 6;
                    break;
                default:
                    errorCode = -1;
                    break;

            }

            switch (errorCode) {
                case 0:
                    showSnack(getString(R.string.str_socket_timeout));
                    break;
                case 1:
                    showSnack(getString(R.string.str_bad_request));
                    break;
                case 2:
                    showSnack(getString(R.string.str_unauthorzed));
                    break;
                case 3:
                    showSnack(getString(R.string.str_url_not_found));

                    break;
                case 4:
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case 5:
                    showSnack(getString(R.string.str_bad_gateway));
                    break;

                case 6:
                    showSnack(getString(R.string.str_bad_gateway));

                    break;

            }

            // Every failed submission closes the screen, whether or not a message matched.
            finish();

        } else if (type == CallBackSource.CLASSES) {
            // A class-list failure (getAssignment reports its failure as CLASSES) uses the same code
            // mapping but leaves the screen open, without the spinner.
            submitpBar.setVisibility(View.INVISIBLE);
            // Same two-step mapping as for submissions, so an unlisted status again shows no
            // snackbar.
            int errorCode = 0;
            switch (response) {
                case "0":
                    errorCode = 0;
                    break;
                case "400":
                    errorCode = 1;
                    break;
                case "401":
                    errorCode = 2;
                    break;
                case "404":
                    errorCode = 3;
                    break;
                case "500":
                    errorCode = 4;
                    break;
                case "502":
                    errorCode = 5;
                    break;
                case "504":
                    errorCode = 6;
                    break;
                default:
                    errorCode = -1;
                    break;

            }

            switch (errorCode) {
                case 0:
                    showSnack(getString(R.string.str_socket_timeout));
                    break;
                case 1:
                    showSnack(getString(R.string.str_bad_request));
                    break;
                case 2:
                    showSnack(getString(R.string.str_unauthorzed));
                    break;
                case 3:
                    showSnack(getString(R.string.str_url_not_found));

                    break;
                case 4:
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case 5:
                    showSnack(getString(R.string.str_bad_gateway));
                    break;

                case 6:
                    showSnack(getString(R.string.str_bad_gateway));

                    break;

            }
        }
    }

    @Override
    public void onScroll(CallBackSource type) {

    }

    @Override
    public void onScrollTop(CallBackSource type) {

    }

    @Override
    public void onScrollBottom(CallBackSource type) {

    }

    /**
     * Shows the message in a red, full-width bar at the top of submitRoot instead of the default
     * bottom. The cast needs the Snackbar view's layout params to be FrameLayout.LayoutParams.
     */
    public void showSnack(final String message) {
        final Snackbar strSnackbar = Snackbar.make(submitRoot, message, Snackbar.LENGTH_LONG);
        View view = strSnackbar.getView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        view.setBackgroundColor(Color.parseColor("#fe003c"));
        view.setLayoutParams(params);

        strSnackbar.show();
    }

    /**
     * Each refusal ends the screen: pressing OK finishes the activity rather than returning to the
     * list.
     */
    private void showCustomDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setMessage(message);
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                submission.finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
