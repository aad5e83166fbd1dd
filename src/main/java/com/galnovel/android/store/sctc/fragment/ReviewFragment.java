/*
 * Shows submissions grouped by assignment in an expandable list, fetching and storing them locally
 * before they are displayed. On creation it asks PageWerkzApp for awaiting students, and each
 * reply comes back through onSuccess, keyed by its CallBackSource. AWAITING starts a submission
 * read. READ_SUBMISSIONS flattens the reply into one entry per student and downloads whatever is
 * not stored yet. DOWNLOAD_SUBMISSION counts completions until the expected total is reached, then
 * binds the offline copy to the RecyclerView. Views, the adapter, the callback and the fragment
 * itself sit in static fields, so the static methods act on whichever instance last built its
 * view.
 */
package com.galnovel.android.store.sctc.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;
import com.galnovel.android.store.sctc.R;
import com.galnovel.android.store.sctc.activity.MainActivity;
import com.galnovel.android.store.sctc.review.Review;
import com.galnovel.android.store.sctc.review.ReviewAdapter;
import com.galnovel.android.store.sctc.utils.Utality;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.PageWerkzApp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ReviewFragment extends Fragment implements CallBackAPI {


    public static MaterialProgressBar progressBar;
    public static TextView txtDownloading;
    /**
     * Number of DOWNLOAD_SUBMISSION completions seen so far in the current batch; onSuccess
     * pre-increments it and compares it with totalSubmit.
     */
    public static int currentSubmit;
    /**
     * Size of the flattened downloadList for the current batch, set by the READ_SUBMISSIONS
     * handler before any download starts.
     */
    public static int totalSubmit;
    public static int SUBMISSION_SIZE;
    public static int SUBMIT_COUNT;
    private Timer timer = null;
    private TimerTask timerTask = null;
    private Button btnDownloadAll;
    private Button btnCollapse;
    private TextView txtTitle;
    private TextView txtTotalCount;
    private View rootView;
    public static ArrayList<Review> subList = new ArrayList<Review>();
    private RelativeLayout rootReview;
    /**
     * Flat list of per-student entries built from the latest READ_SUBMISSIONS reply; each entry
     * copies its parent assignment's fields.
     */
    public JSONArray downloadList = new JSONArray();
    public static CallBackAPI callback;
    SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy hh:mm:ss aa");
    public static ReviewAdapter mAdapter;
    public static RecyclerView submission;
    public static ReviewFragment root;
    /**
     * Position of the parent row expanded last, or -1 before any expansion; the collapse button
     * and the expand listener both rely on it.
     */
    private int lastExpandedPosition = -1;

    public ReviewFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.review_demo, container, false);
        rootReview = (RelativeLayout) rootView.findViewById(R.id.rootReview);
        // The static root and callback let static methods such as InitReview and setAdapter reach
        // this instance's activity and route replies back here, so they must be set before initUI
        // and InitReview run.
        root = this;

        callback = this;
        MainActivity.setStatusBarColor("#E0E0E0");

        // The logout check only runs when the device is online and a non-empty token is stored.
        if (Utality.isNetworkAvailable()&&PageWerkzApp.getToken()!=null&&!PageWerkzApp.getToken().equalsIgnoreCase("")) {
            Utality.checkForLogout();
        }
        // Order matters: initUI assigns the views that InitReview and catchEvents use.
        initUI();
        InitReview();
        catchEvents();
        return rootView;
    }

    private void catchEvents() {
        btnDownloadAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Re-reading submissions directly skips the AWAITING step that InitReview goes
                // through; the list stays hidden until the batch is bound again.
                if (Utality.isNetworkAvailable()) {
                    submission.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    PageWerkzApp.readSubmissions(callback);
                } else {
                    showDialog(getActivity(), getString(R.string.str_network_error_text));
                }
            }
        });
        btnCollapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until some parent has been expanded at least once.
                if (lastExpandedPosition != -1) {
                    mAdapter.collapseParent(lastExpandedPosition);
                }
            }
        });

    }


    /**
     * Rebuilds the list from the offline store and is used after a feedback upload. Unlike
     * bindSubmission, it attaches no expand/collapse listener and leaves the title and count texts
     * as they were. If mAdapter is still null, the exception is caught and nothing is rebuilt.
     */
    public static void setAdapter() {
        try {

            mAdapter.clear();
            subList.clear();

            subList = PageWerkzApp.readSubmissionsOffline();
            mAdapter = new ReviewAdapter(root.getActivity(), subList);
            submission.setAdapter(mAdapter);

            mAdapter.notifyDataSetChanged();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Hides the list and shows the progress bar while the AWAITING request runs; the rest of the
     * chain continues in onSuccess.
     */
    public static void InitReview() {
        submission.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        if (Utality.isNetworkAvailable()) {
            PageWerkzApp.getAwaitingStudents(callback);

        } else {
            showDialog(root.getActivity(), PageWerkzApp.getAppContext().getString(R.string.str_network_error_text));
        }

    }


    /**
     * Resets both batch counters so the next READ_SUBMISSIONS reply starts counting from zero, and
     * restores the plain downloading label.
     */
    public void submitFinish() {
        totalSubmit = 0;
        currentSubmit = 0;
        txtDownloading.setText(getString(R.string.str_downloading));
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    private void initUI() {
        submission = (RecyclerView) rootView.findViewById(R.id.submissionRecycler);
        submission.setLayoutManager(new LinearLayoutManager(root.getActivity()));
        progressBar = (MaterialProgressBar) rootView.findViewById(R.id.progressReview);
        btnDownloadAll = (Button) rootView.findViewById(R.id.btnDownloadAllSub);
        btnCollapse = (Button) rootView.findViewById(R.id.btnCollapse);
        btnCollapse.setTypeface(PageWerkzApp.roboMedium);
        txtDownloading = (TextView) rootView.findViewById(R.id.txtDownloading);
        txtDownloading.setTypeface(PageWerkzApp.roboLight);
        txtTitle = (TextView) rootView.findViewById(R.id.reviewTitle);
        // The title initially shows str_reviewlite minus its last four characters; bindSubmission
        // later replaces it with a student count.
        txtTitle.setText(getString(R.string.str_reviewlite).substring(0, getString(R.string.str_reviewlite).length() - 4));
        txtTotalCount = (TextView) rootView.findViewById(R.id.totalCount);
    }


    /**
     * The OK button only closes the dialog. The context must be able to host a dialog, which is
     * why callers pass the activity.
     */
    public static void showDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
        builder.setMessage(message).setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }




    @Override
    public void onStart(String response, CallBackSource source) {
    }

    @Override
    public void onSuccess(String response, CallBackSource source) {


        // Only a reply of exactly "200" moves on to reading submissions; any other reply leaves
        // the progress bar showing.
        if (source == CallBackSource.AWAITING) {
            if (response.equals("200")) {
                PageWerkzApp.readSubmissions(callback);
            }

        } else if (source == CallBackSource.DOWNLOAD_SUBMISSION) {
            // Returns early, as below, once the fragment has left its activity: getString and the
            // bind need it attached.
            if (!isAdded()) {
                return;
            }
            // Pre-increment counts this completion before the comparison. With totalSubmit 3, the
            // third call makes currentSubmit 3 and triggers the final bind.
            if (totalSubmit == ++currentSubmit) {
                submitFinish();
                progressBar.setVisibility(View.INVISIBLE);

                subList = PageWerkzApp.readSubmissionsOffline();
                txtDownloading.setVisibility(View.INVISIBLE);

                bindSubmission(subList);
            } else {
                // Shows the item being worked on, one ahead of the finished count: after the first
                // of three completes, the label reads "(2 of 3)".
                txtDownloading.setText(String.format(getString(R.string.str_downloading) + "(%d of %d)", currentSubmit + 1, totalSubmit));
            }

        } else if (source == CallBackSource.READ_SUBMISSIONS) {
            if (!isAdded()) {
                return;
            }
            try {
                SpannableStringBuilder builder = new SpannableStringBuilder();
                String check = getString(R.string.str_check_and_download) + "\n";
                SpannableString checkSpan = new SpannableString(check);
                checkSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 0, check.length(), 0);
                builder.append(checkSpan);

                // The last-checked time is shown with its am/pm marker in upper case, and the
                // whole second line is greyed under the black first line.
                String checked = getString(R.string.str_lastchecked) + " " + PageWerkzApp.getSubmissionSaveTime().replace("am", "AM").replace("pm", "PM");
                SpannableString checkedSpan = new SpannableString(checked);
                checkedSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#A4AAB3")), 0, checked.length(), 0);
                builder.append(checkedSpan);
                btnDownloadAll.setText(builder, TextView.BufferType.SPANNABLE);

                JSONArray parentSubmissions = new JSONArray(response);
                // The list is rebuilt from every response, so an empty one leaves nothing to fetch.
                downloadList = new JSONArray();

                if (parentSubmissions.length() > 0) {


                    for (int i = 0; i < parentSubmissions.length(); i++) {
                        String idAssignment = parentSubmissions.getJSONObject(i).getString("idAssignment");
                        String idClass = parentSubmissions.getJSONObject(i).getString("idClass");
                        String className = parentSubmissions.getJSONObject(i).getString("classname");
                        String color = parentSubmissions.getJSONObject(i).getString("color");
                        String idActivity = parentSubmissions.getJSONObject(i).getString("idActivity");
                        String activity = parentSubmissions.getJSONObject(i).getString("activityName");
                        String dueDate = parentSubmissions.getJSONObject(i).getString("dueDate");
                        String closeDate = parentSubmissions.getJSONObject(i).getString("closeDate");
                        String idBook = parentSubmissions.getJSONObject(i).getString("idBook");
                        String zip = parentSubmissions.getJSONObject(i).getString("zip");
                        String bookname = parentSubmissions.getJSONObject(i).getString("bookname");
                        // The nested submissions array is read from the field's string value and
                        // parsed as its own JSONArray.
                        JSONArray submissions = new JSONArray(parentSubmissions.getJSONObject(i).getString("submissions"));


                        Timber.e("WHOLE OBJ " + parentSubmissions.getJSONObject(i).toString());
                        Timber.i("ID ASSIGNMENT " + idAssignment, "CHILD COUNT " + submissions.length());

                        // one flat entry per student submission, carrying its assignment's data
                        for (int ch = 0; ch < submissions.length(); ch++) {

                            JSONObject object = new JSONObject();

                            try {

                                object.put("idAssignment", idAssignment);
                                object.put("idClass", idClass);
                                object.put("classname", className);
                                object.put("color", color);
                                object.put("idActivity", idActivity);
                                object.put("activityName", activity);
                                object.put("dueDate", dueDate);
                                object.put("closeDate", closeDate);
                                object.put("idBook", idBook);
                                object.put("zip", zip);
                                object.put("bookname", bookname);
                                object.put("idUser", submissions.getJSONObject(ch).getString("idUser"));
                                object.put("studentname", submissions.getJSONObject(ch).getString("studentname"));
                                object.put("submittedDate", submissions.getJSONObject(ch).getString("submittedDate"));
                                object.put("idSubmission", submissions.getJSONObject(ch).getString("idSubmission"));
                                object.put("base", submissions.getJSONObject(ch).getString("base"));
                                object.put("score",submissions.getJSONObject(ch).getString("score"));
                                // The feedback boolean is stored as the text "true" or "false",
                                // which is what the comparison further down expects.
                                object.put("feedback", String.valueOf(submissions.getJSONObject(ch).getBoolean("feedback")));
                                object.put("url", submissions.getJSONObject(ch).getString("url"));
                                downloadList.put(object);


                            } catch (JSONException ie) {
                                ie.printStackTrace();
                            }

                        }


                    }



                    // totalSubmit must be set before the loop below, because entries that are
                    // already stored call onSuccess inline and increment currentSubmit at once.
                    totalSubmit = downloadList.length();
                    Timber.e("CHECKKK SYNCCC" + PageWerkzApp.totalSync);
                    currentSubmit = 0;
                    txtDownloading.setText(String.format(getString(R.string.str_downloading) + "(%d of %d)", currentSubmit + 1, totalSubmit));

                } else {
                    // With no assignments, totalSubmit and currentSubmit keep their earlier
                    // values; the empty-list branch below handles the display.
                    txtDownloading.setText(String.format("No Submissions have been Submitted"));
                    progressBar.setVisibility(View.INVISIBLE);
                }


                for (int i = 0; i < downloadList.length(); i++) {

                    String idSubmission = downloadList.getJSONObject(i).getString("idSubmission");

                    String idActivity = downloadList.getJSONObject(i).getString("idActivity");
                    String base=downloadList.getJSONObject(i).getString("base");
                    String score=downloadList.getJSONObject(i).getString("score");

                    String fb = downloadList.getJSONObject(i).getString("feedback");
                    String idAssignment = downloadList.getJSONObject(i).getString("idAssignment");
                    String closeDate = downloadList.getJSONObject(i).getString("closeDate");
                    // Local answers file path: sync dir +
                    // zip/userID/Grading/idUser/Answers_<IDACTIVITY>.db. For idActivity "ab12" the
                    // name is Answers_AB12.db.
                    File checkFile = new File(PageWerkzApp.getSyncDir() + downloadList.getJSONObject(i).getString("zip") + File.separator + PageWerkzApp.getUserID() + File.separator + "Grading" + File.separator + downloadList.getJSONObject(i).getString("idUser") + File.separator + "Answers_" + idActivity.toUpperCase() + ".db");
                    int isInDB = PageWerkzApp.isSubmitinDB(idSubmission, idActivity);


                    Timber.e("FILE " + checkFile.getAbsolutePath());


                    Timber.e("idSubmission " + idSubmission,"IN DB " + isInDB+checkFile.exists());
                    Timber.e("FILE CHECK "+!checkFile.exists());
                    Timber.e("CHECK COND "+(isInDB == 0||!checkFile.exists()));
                    // An entry is fetched again if the database has no record of it (isInDB 0) or
                    // its answers file is gone. Otherwise it counts as finished straight away,
                    // through a direct onSuccess call.
                    if (isInDB == 0||!checkFile.exists()) {
                        Timber.e("THIS IS NEWDOWNLOAD AGAIN"  );
                        PageWerkzApp.downloadSubmission(downloadList.getJSONObject(i), callback, i);
                    } else {
                        Timber.e("THIS IS ALREADYDOWNLOADED");
                        PageWerkzApp.updateDueDate(downloadList);
                        callback.onSuccess("", CallBackSource.DOWNLOAD_SUBMISSION);
                    }

                    // Base and score are refreshed only when the server reports feedback, the
                    // submission is already in the database, and its local feedback flag is still
                    // "false".
                    if(fb.equals("true")&&isInDB==1&&PageWerkzApp.getFeedbackFlag(idSubmission,idActivity).equals("false")){
                        Timber.i(idSubmission,base+"///"+score);

                        PageWerkzApp.updateBaseScore(idSubmission,base,score);
                        if(mAdapter!=null)
                            mAdapter.notifyDataSetChanged();
                    }



                    // A close date whose text is "null" is skipped, so an existing stored close
                    // date is not overwritten.
                    if (!closeDate.equals("null")) {
                        PageWerkzApp.updateCloseDate(idAssignment, closeDate);
                    }




                }





                //if downloadList is empty should handle this case
                if(downloadList.length()==0){
                    // With nothing to download, no DOWNLOAD_SUBMISSION call will ever finish the
                    // batch, so the stored data is bound here instead.
                    progressBar.setVisibility(View.INVISIBLE);
                    txtDownloading.setVisibility(View.INVISIBLE);
                    subList.clear();
                    subList = PageWerkzApp.readSubmissionsOffline();
                    bindSubmission(subList);

                }





            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // This is a separate check, not part of the else-if chain above, so a feedback upload
        // reply always rebuilds the list.
        if(source == CallBackSource.UPLOAD_FEEDBACK){
            setAdapter();
        }

    }

    private void downloadError() {
        Toast.makeText(PageWerkzApp.getAppContext(), "SUBMIT DOWNLOAD UNSUCCESSFUL", Toast.LENGTH_LONG).show();
    }

    /**
     * Replaces the adapter on each call, so the expand listener and lastExpandedPosition
     * bookkeeping start fresh with the new list.
     */
    private void bindSubmission(ArrayList<Review> subList) {
        submission.setVisibility(View.VISIBLE);
        mAdapter = new ReviewAdapter(root.getActivity(), subList);
        mAdapter.setExpandCollapseListener(new ExpandableRecyclerAdapter.ExpandCollapseListener() {

            @UiThread
            @Override
            public void onParentExpanded(int position) {
                // Keeps one parent open at a time: expanding a different row collapses the one
                // expanded last.
                if (lastExpandedPosition != -1 && position != lastExpandedPosition) {
                    mAdapter.collapseParent(lastExpandedPosition);
                }

                lastExpandedPosition = position;
                Timber.i("Parent " + position, "Expanded");
            }


            @UiThread
            @Override
            public void onParentCollapsed(int position) {
                Timber.i("Parent " + position, "Collapsed");
            }
        });
        submission.setAdapter(mAdapter);

        // Counts parents (assignments) for the total text, while the title counts children. Two
        // parents with 3 and 1 children give 2 and "ReviewLite(4)".
        txtTotalCount.setText(String.format(getString(R.string.str_active_assignment), subList.size()));
        int studentCount = 0;
        for (int i = 0; i < subList.size(); i++) {
            studentCount += subList.get(i).getChildList().size();
        }
        txtTitle.setText(String.format("ReviewLite(%s)", studentCount));


    }

    /**
     * The progress, failure and scroll callbacks of CallBackAPI do nothing in this fragment.
     */
    @Override
    public void onProgress(long now, long total, String fileName, CallBackSource source) {

    }

    @Override
    public void onFailure(String response, CallBackSource source) {
    }


    /**
     * Shows a full-width red snackbar pinned to the top. The cast assumes the snackbar view's
     * layout params are FrameLayout.LayoutParams.
     */
    public void showSnack(String message) {
        Snackbar snackbar = Snackbar.make(rootReview, message, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT; // Width of Snackbar
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP; // Show it on top of the screen
        snackbarView.setBackgroundColor(Color.parseColor("#fe003c"));
        snackbarView.setLayoutParams(params);
        snackbar.show();
    }


    @Override
    public void onScrollTop(CallBackSource source) {

    }

    @Override
    public void onScrollBottom(CallBackSource source) {

    }

    @Override
    public void onScroll(CallBackSource source) {

    }

}
