/*
 * Shows one assignment's header row in the expandable review list and runs the teacher actions on
 * it. bind fills the texts, counts, colours and button states from the Review and from counts read
 * through PageWerkzApp. It then attaches click handlers for ending the assignment, returning
 * graded work and sending reminders; each handler checks the network and passes the adapter's
 * callback to the call it starts, so results land in the adapter. setExpanded and
 * onExpansionToggled swap the arrow angle, colours and header visibility, and onFailure turns
 * upload error codes into a snackbar.
 */
package com.galnovel.android.store.sctc.review;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ParentViewHolder;
import com.galnovel.android.store.sctc.R;
import com.galnovel.android.store.sctc.activity.AttachMessageActivity;
import com.galnovel.android.store.sctc.utils.ButtonBackGroundDrawable;
import com.galnovel.android.store.sctc.utils.Utality;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.PageWerkzApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class ReviewViewHolder extends ParentViewHolder implements CallBackAPI {
    /**
     * Arrow angles in degrees: 0 when collapsed, 90 when expanded.
     */
    private static final float INITIAL_POSITION = 0.0f;
    private static final float ROTATED_POSITION = 90f;
    private Button btnReturn;
    SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy hh:mm:ss aa");
    /**
     * Parses the due date; the quoted 'Z' is matched as literal text, not read as a time zone.
     */
    SimpleDateFormat readFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private Review myReview;
    private TextView bookName;
    private TextView chapterName;
    private TextView className;
    private TextView dueDate, classStatus;
    private ImageView imgArrow;
    private Button btnEndAssignment, btnSendReminder;
    private RelativeLayout reviewLayout;
    private ButtonBackGroundDrawable btnDrawable;
    private RelativeLayout headerView;
    private View bottomDivider;
    /**
     * Marked submissions for the bound assignment, refilled on each bind and read again when the
     * return button is clicked.
     */
    private JSONArray subArray = new JSONArray();

    public ReviewViewHolder(@NonNull View itemView) {
        super(itemView);
        // The due date comes as a UTC time.
        readFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        bookName = (TextView) itemView.findViewById(R.id.bookName);
        bookName.setTypeface(PageWerkzApp.roboRegular);
        chapterName = (TextView) itemView.findViewById(R.id.chapterName);
        chapterName.setTypeface(PageWerkzApp.roboRegular);
        className = (TextView) itemView.findViewById(R.id.className);
        className.setTypeface(PageWerkzApp.roboRegular);
        dueDate = (TextView) itemView.findViewById(R.id.dueDate);
        dueDate.setTypeface(PageWerkzApp.roboRegular);
        imgArrow = (ImageView) itemView.findViewById(R.id.imgArrow);
        btnEndAssignment = (Button) itemView.findViewById(R.id.btnEndAssignment);
        btnEndAssignment.setTypeface(PageWerkzApp.roboMedium);
        reviewLayout = (RelativeLayout) itemView.findViewById(R.id.reviewParent);
        btnDrawable = new ButtonBackGroundDrawable();
        headerView = (RelativeLayout) itemView.findViewById(R.id.menuGroup);
        btnReturn = (Button) itemView.findViewById(R.id.btnReturnGraded);
        btnReturn.setTypeface(PageWerkzApp.roboMedium);
        classStatus = (TextView) itemView.findViewById(R.id.classStatus);
        classStatus.setTypeface(PageWerkzApp.roboMedium);
        btnSendReminder = (Button) itemView.findViewById(R.id.btnSendRemider);
        btnSendReminder.setTypeface(PageWerkzApp.roboMedium);
        bottomDivider = itemView.findViewById(R.id.bottomDivider);
    }

    /**
     * Runs each time the holder is reused for a Review, so every text, button state and listener
     * is set again here rather than kept from an earlier row. callback is the adapter, and it is
     * handed on to the network calls the buttons start.
     */
    public void bind(@NonNull Review review, CallBackAPI callback, Context mContext) {
        myReview = review;
        btnReturn.setText("");
        // Dropped before the new assignment's array is read further down.
        subArray = null;
        // Any exception in the steps below goes to the catch at the end, so every step after the
        // failing one is skipped for this bind, listener setup included.
        try {
            bookName.setText(review.getBookname());
            chapterName.setText(review.getActivityName() );
            className.setText("( " + review.getClassname() + " )");
            final List<String> reminderList = new ArrayList<String>();
            for (int i = 0; i < myReview.getChildList().size(); i++) {
                // Children of type AWAITING are the ones counted and sent reminders. If none
                // match, the button shows a count of zero and is disabled.
                if (myReview.getChildList().get(i).getType() == Student.AWAITING) {
                    reminderList.add(myReview.getChildList().get(i).getIdUser());
                }
            }
            String[] myReminder = reminderList.toArray(new String[reminderList.size()]);
            // The label is filled with the number of AWAITING ids, for example 3 when three
            // children are awaiting.
            btnSendReminder.setText(String.format(mContext.getString(R.string.str_sendreminder), myReminder.length));
            if (myReminder.length == 0) {
                btnSendReminder.setEnabled(false);
            } else {
                btnSendReminder.setEnabled(true);
            }
            Date date = readFormat.parse(myReview.getDueDate());
            // If the formatted am/pm marker comes out lowercase, it is switched to uppercase
            // before being shown after the due prefix.
            dueDate.setText(mContext.getString(R.string.str_due) + formatter.format(date).replace("am", "AM").replace("pm", "PM"));
            // getColor() holds a number used to pick the row colour from PageWerkzApp; a
            // non-numeric value or an unparsable colour string throws here.
            reviewLayout.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorRight(Integer.parseInt(myReview.getColor()))));
            Timber.e("isClose %s", (myReview.getIsClose() + "Date Check ") + Utality.checkDate(myReview.getCloseDate()));
            // The assignment counts as completed when its isClose flag is the text "true" or when
            // Utality.checkDate accepts its close date; the end label is shown only when neither
            // holds.
            if (myReview.getIsClose().equals("true")) {
                Timber.e("CLass %s", "CLOSE");
                btnEndAssignment.setText(mContext.getString(R.string.str_completed_assignment));
            } else if (Utality.checkDate(myReview.getCloseDate())) {
                Timber.e("CLass %s", "OVER");
                btnEndAssignment.setText(mContext.getString(R.string.str_completed_assignment));
            } else {
                btnEndAssignment.setText(mContext.getString(R.string.str_end_assignment));
            }
            Timber.e("ACtivityName %s", myReview.getActivityName());
            int ungradedCount = Integer.parseInt(PageWerkzApp.getAllUnGradedCount(myReview.getIdAssignment()));
            int gradedCount = Integer.parseInt(PageWerkzApp.getAllGradedCount(myReview.getIdAssignment()));
            // Worked cases: 2 ungraded and 5 graded show the full status; 0 and 5 show the
            // all-graded text with 5; 3 and 0 show the to-grade text with 3. With both at 0, both
            // checks below run and the to-grade text with 0 is the one left.
            if (ungradedCount > 0 && gradedCount > 0) {
                classStatus.setText(String.format(mContext.getString(R.string.str_full_status), ungradedCount, gradedCount));
            } else {
                if (ungradedCount == 0) {
                    classStatus.setText(String.format(mContext.getString(R.string.str_all_graded), gradedCount));
                }
                if (gradedCount == 0) {
                    classStatus.setText(String.format(mContext.getString(R.string.str_to_grade), ungradedCount));
                }
            }


            // The network state is checked at click time; with a connection the user confirms
            // before the close request, and without one only a message is shown.
            btnEndAssignment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Utality.isNetworkAvailable()) {
                        Timber.e("CHECKINGEND ASSIGNMENT");
                        showEndAssignmentDialog(mContext, callback);
                    } else {
                        showDialog(mContext, PageWerkzApp.getAppContext().getString(R.string.str_require_connection));
                    }
                }
            });


            String markedsubmissions = PageWerkzApp.getAllMarkedSubmission(myReview.getIdAssignment());
            subArray = new JSONArray(markedsubmissions);
            Timber.e("MARKED SUB %d %s", subArray.length(), subArray.toString());
            // The earlier filter is cleared before the top colour is applied over the background
            // with SRC_ATOP, tinting the button for this row.
            btnReturn.getBackground().clearColorFilter();
            btnReturn.getBackground().setColorFilter(Color.parseColor(PageWerkzApp.getColorTop(Integer.parseInt(myReview.getColor()))), PorterDuff.Mode.SRC_ATOP);
            // The return button is usable only when at least one marked submission exists;
            // otherwise it is disabled and drawn at 70% opacity.
            if (subArray.length() > 0) {
                Timber.i("SUB LENGTH NOT ZERO " + subArray.length());
                Timber.e("DATA " + subArray.toString());
                btnReturn.setEnabled(true);
                btnReturn.setAlpha(1.00f);
            } else {
                Timber.i("SUB LENGTH ZERO " + subArray.length());
                btnReturn.setEnabled(false);
                btnReturn.setAlpha(0.7f);
            }
            btnReturn.setText(String.format(mContext.getString(R.string.str_return_graded), subArray.length()));
            Timber.i("GRADED COUNT %s %s", myReview.getActivityName(), btnReturn.getText().toString());




            // The handler reads the subArray field when clicked, so it uses the array from the
            // most recent bind of this holder.
            btnReturn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Utality.isNetworkAvailable()) {
                        try {
                            if (subArray.length() > 0) {
                                // Upload the feedback of every marked submission
                                for (int i = 0; i < subArray.length(); i++) {
                                    // Each submission has its own try, so an entry missing a key
                                    // is logged and skipped while the rest are still uploaded;
                                    // each upload reports to the adapter's callback.
                                    try {
                                        JSONObject jsonObject = subArray.getJSONObject(i);
                                        Timber.e("SUB OBJECT" + jsonObject.toString());
                                        String id = jsonObject.getString("idSubmission");
                                        String idUser = jsonObject.getString("idUser");
                                        String bookDir = jsonObject.getString("BookDir");
                                        String idActivity = jsonObject.getString("idActivity");
                                        String idAssignment = jsonObject.getString("idAssignment");
                                        Timber.i("CHECK BOOK" + bookDir);
                                        PageWerkzApp.uploadFeedback(idUser, bookDir, idActivity, id, idAssignment, callback);
                                    } catch (Exception e) {
                                        Timber.i("Review" + e.getMessage());
                                    }

                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        Timber.i("ReviewSubmit All");
                    } else {
                        showDialog(mContext, mContext.getString(R.string.str_network_error_text));
                    }

                }
            });


            // The AWAITING ids are collected again at click time, so they follow the child list as
            // it is then rather than as it was when bound, and the label is refreshed with the new
            // count.
            btnSendReminder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Utality.isNetworkAvailable()) {
                        final List<String> reminderList = new ArrayList<String>();
                        for (int i = 0; i < myReview.getChildList().size(); i++) {
                            if (myReview.getChildList().get(i).getType() == Student.AWAITING) {
                                reminderList.add(myReview.getChildList().get(i).getIdUser());
                            }
                        }
                        String[] myReminder = reminderList.toArray(new String[reminderList.size()]);
                        btnSendReminder.setText(String.format(mContext.getString(R.string.str_sendreminder), myReminder.length));
                        // The student ids go in as a String array extra; NEW_TASK lets the
                        // activity start from a Context that need not be an Activity.
                        Intent intent = new Intent(mContext, AttachMessageActivity.class);
                        intent.putExtra("ActivityName", myReview.getActivityName());
                        intent.putExtra("DueDate", myReview.getDueDate());
                        intent.putExtra("idAssignment", myReview.getIdAssignment());
                        intent.putExtra("Students", myReminder);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    } else {
                        showDialog(mContext, mContext.getString(R.string.str_network_error_text));
                    }
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Plain message dialog; its only button, OK, just closes it.
     */
    private void showDialog(Context context, String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setPositiveButton(context.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    private void showNoSubmitDialog(Context context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
        alertDialogBuilder.setTitle("No Submissions");
        alertDialogBuilder.setMessage(context.getString(R.string.str_no_submission));
        alertDialogBuilder.setPositiveButton(context.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    /**
     * Asks for confirmation before closing the assignment; only OK calls closeAssignment with the
     * given callback. When that callback is the adapter, as bind passes it, the reply reaches the
     * adapter's CLOSE_ASSIGNMENT branch.
     */
    private void showEndAssignmentDialog(Context context, final CallBackAPI callBack) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
        alertDialogBuilder.setTitle(context.getString(R.string.str_confirmation));
        alertDialogBuilder.setMessage(context.getString(R.string.str_confirm_end));
        alertDialogBuilder.setPositiveButton(context.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
// A pressed OK
                        PageWerkzApp.closeAssignment(callBack, myReview.getIdAssignment());
                    }
                });
        alertDialogBuilder.setNegativeButton(context.getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
// A pressed Cancel

                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Set whether the view is that of an expanded parent or that of a collapsed parent.
     * <p/>
     * Rotates the parent arrow view to 90 degrees and shows the header and end button if it is
     * expanded; rotates it to 0 degrees and hides them if it is collapsed.
     *
     * @param expanded {@code true} if expanded, {@code false} otherwise
     */
    @SuppressLint("NewApi")
    @Override
    public void setExpanded(boolean expanded) {
        super.setExpanded(expanded);
        // setRotation needs API 11, so on older versions none of these changes are made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (expanded) {
                imgArrow.setRotation(ROTATED_POSITION);
                btnEndAssignment.setVisibility(View.VISIBLE);
                headerView.setVisibility(View.VISIBLE);
                // When expanded, the bottom divider is hidden but keeps its space (INVISIBLE);
                // when collapsed, the header is removed from layout (GONE).
                bottomDivider.setVisibility(View.INVISIBLE);

            } else {
                imgArrow.setRotation(INITIAL_POSITION);
                btnEndAssignment.setVisibility(View.INVISIBLE);
                headerView.setVisibility(View.GONE);
                bottomDivider.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * Triggered whenever the parent is expanded/collapsed. Child classes can optionally implement
     * UI animations using a custom {@link android.view.animation.Animation}.
     *
     * @param expanded true if the parent is expanding, false otherwise
     */
    @Override
    public void onExpansionToggled(boolean expanded) {
        // Unlike setExpanded, this also recolours the row: true gives the right-colour background
        // with the review text colour; false gives the bottom-colour background, white text, and
        // an end button tinted with the top colour.
        super.onExpansionToggled(expanded);
        Timber.i("CHECK TOOGLE" + String.valueOf(expanded));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            RotateAnimation rotateAnimation;
            if (expanded) {
                rotateAnimation = new RotateAnimation(ROTATED_POSITION,
                        INITIAL_POSITION,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);

                reviewLayout.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorRight(Integer.parseInt(myReview.getColor()))));
                bookName.setTextColor(PageWerkzApp.getAppContext().getResources().getColor(R.color.txtReviewColor));
                chapterName.setTextColor(PageWerkzApp.getAppContext().getResources().getColor(R.color.txtReviewColor));
                className.setTextColor(PageWerkzApp.getAppContext().getResources().getColor(R.color.txtReviewColor));
                dueDate.setTextColor(PageWerkzApp.getAppContext().getResources().getColor(R.color.txtReviewColor));
                classStatus.setTextColor(PageWerkzApp.getAppContext().getResources().getColor(R.color.txtReviewColor));
            } else {
                rotateAnimation = new RotateAnimation(-1 * ROTATED_POSITION,
                        INITIAL_POSITION,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                reviewLayout.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(Integer.parseInt(myReview.getColor()))));

                btnEndAssignment.setVisibility(View.VISIBLE);
                // btnDrawable is reused across toggles, so its colour is set again from this row's
                // colour index each time.
                btnDrawable.setColor(PageWerkzApp.getColorTop(Integer.parseInt(myReview.getColor())));
                btnEndAssignment.setBackground(btnDrawable);
                headerView.setVisibility(View.VISIBLE);
                bookName.setTextColor(Color.WHITE);
                chapterName.setTextColor(Color.WHITE);
                dueDate.setTextColor(Color.WHITE);
                classStatus.setTextColor(Color.WHITE);
                className.setTextColor(Color.WHITE);
            }


            // The animation angles are added on top of the rotation that setExpanded sets, and
            // fillAfter keeps the final offset of 0, so the arrow settles at that rotation; true
            // turns in from +90, false from -90.
            rotateAnimation.setDuration(200);
            rotateAnimation.setFillAfter(true);
            imgArrow.startAnimation(rotateAnimation);
        }
    }

    @Override
    public void onStart(String value, CallBackSource source) {

    }

    @Override
    public void onScroll(CallBackSource source) {

    }

    @Override
    public void onScrollTop(CallBackSource source) {

    }

    @Override
    public void onScrollBottom(CallBackSource source) {

    }

    @Override
    public void onSuccess(String response, CallBackSource source) {

    }

    @Override
    public void onProgress(long value, long total, String response, CallBackSource source) {

    }

    @Override
    public void onFailure(String response, CallBackSource source) {
        // Only feedback upload failures are reported, with response holding the status code as
        // text. 500, 502 and 504 share one message, "0" means a socket timeout, and any other code
        // shows nothing.
        if (source == CallBackSource.UPLOAD_FEEDBACK) {
            switch (response) {
                case "401":
                    showSnack(PageWerkzApp.getAppContext().getString(R.string.str_unauthorzed));
                    break;
                case "404":
                    showSnack(PageWerkzApp.getAppContext().getString(R.string.str_url_not_found));
                    break;
                case "502":
                    showSnack(PageWerkzApp.getAppContext().getString(R.string.str_bad_gateway));
                    break;
                case "500":
                    showSnack(PageWerkzApp.getAppContext().getString(R.string.str_bad_gateway));
                    break;
                case "504":
                    showSnack(PageWerkzApp.getAppContext().getString(R.string.str_bad_gateway));
                    break;
                case "400":
                    showSnack(PageWerkzApp.getAppContext().getString(R.string.str_bad_request));
                    break;
                case "0":
                    showSnack(PageWerkzApp.getAppContext().getString(R.string.str_socket_timeout));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The snackbar is attached to this row's view and moved to the top at full width with a fixed
     * red background. The cast assumes its layout params are FrameLayout.LayoutParams; otherwise a
     * ClassCastException is thrown.
     */
    public void showSnack(String msg) {
        Snackbar snackbar = Snackbar.make(itemView, msg, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.TOP;
        snackbarView.setBackgroundColor(Color.parseColor("#fe003c"));
        snackbarView.setLayoutParams(params);
        snackbar.show();
    }
}
