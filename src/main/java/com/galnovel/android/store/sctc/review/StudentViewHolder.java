/*
 * Fills one reused child row from a Student and the Review it belongs to, and wires the tap that
 * opens the submission. Because rows are recycled, bind sets every text and the click handler on
 * each call. A tap is handled by openSubmission in one of three ways: open the stored book
 * directly, fetch the book first through the shared PageWerkzApp.contentObj and progressDialog, or
 * report that there is no network. Dates are read as UTC by readFormat and shown in the device's
 * zone by formatter.
 */
package com.galnovel.android.store.sctc.review;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ChildViewHolder;
import com.galnovel.android.store.sctc.R;
import com.galnovel.android.store.sctc.activity.BookActivity;
import com.galnovel.android.store.sctc.fragment.ReviewFragment;
import com.galnovel.android.store.sctc.utils.Utality;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.PageWerkzApp;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Child row for one student of an assignment: name, submitted date, score and grading state.
 * Tapping a submitted student opens the submission in BookActivity's review mode. When the book
 * is not on the device it is fetched first (getBookByID, answered to ReviewAdapter, which opens
 * MyDetailActivity with the review context kept in PageWerkzApp.contentObj).
 */
public class StudentViewHolder extends ChildViewHolder<Student> {
    /**
     * The 'Z' is matched as a literal, so the parse is correct only because the constructor sets
     * this format to UTC.
     */
    SimpleDateFormat readFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * Uses the device's time zone and locale. For example, 14:30 UTC on a device set to UTC shows
     * as "02:30 PM" once formatDate upper-cases the marker.
     */
    SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy hh:mm aa");
    private TextView txtStudentName, txtSubmittedDate, txtScore, txtStatus;
    private View studentDivider;

    public StudentViewHolder(@NonNull View itemView) {
        super(itemView);
        // The submitted date comes as a UTC time.
        readFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        txtStudentName = (TextView) itemView.findViewById(R.id.txtStudentName);
        txtStudentName.setTypeface(PageWerkzApp.roboRegular);
        txtSubmittedDate = (TextView) itemView.findViewById(R.id.txtSubmittedDate);
        txtSubmittedDate.setTypeface(PageWerkzApp.roboRegular);
        txtScore = (TextView) itemView.findViewById(R.id.txtScore);
        txtScore.setTypeface(PageWerkzApp.roboRegular);
        txtStatus = (TextView) itemView.findViewById(R.id.txtStatus);
        txtStatus.setTypeface(PageWerkzApp.roboRegular);
        studentDivider = itemView.findViewById(R.id.studentDivider);
    }

    /**
     * childCount is the number of students in this assignment; only the last row, childCount - 1,
     * hides its divider.
     */
    public void bind(@NonNull final Review review, @NonNull final Student student, final CallBackAPI callback,
                     int childPosition, final Context context, int childCount) {
        txtStudentName.setText(student.getStudentname());
        // No divider under the last student of the assignment.
        studentDivider.setVisibility(childPosition == childCount - 1 ? View.INVISIBLE : View.VISIBLE);

        // A recycled row may still hold another student's listener, so AWAITING rows clear it and
        // return before any submission field is read.
        if (student.getType() == Student.AWAITING) {
            txtSubmittedDate.setText("");
            txtScore.setText("");
            txtStatus.setText("Not submitted");
            itemView.setOnClickListener(null);
            itemView.setClickable(false);
            return;
        }

        txtSubmittedDate.setText(formatDate(student.getSubmittedDate()));
        String base = student.getBase();
        String score = student.getScore();
        // Both values must be set. For example, base "10" with score "7" shows "7 / 10"; if score
        // is the text "null", the score is left blank.
        if (isSet(base) && isSet(score)) {
            txtScore.setText(score + " / " + base);
        } else {
            txtScore.setText("");
        }
        switch (student.getType()) {
            case Student.GRADED:
                txtStatus.setText("Graded");
                break;
            case Student.RETURNED:
                txtStatus.setText("Returned");
                break;
            // SUBMITTED, and any other type value, shows "To grade".
            default:
                txtStatus.setText("To grade");
                break;
        }

        // Each bind replaces the previous listener, so a tap always uses this bind's review and
        // student.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSubmission(review, student, callback, context);
            }
        });
    }

    /**
     * The book opens directly only if it is both in the user's books table and unpacked on disk;
     * if either is missing, it takes the fetch path.
     */
    private void openSubmission(Review review, Student student, CallBackAPI callback, Context context) {
        // getContentsDir() already ends with "/", so zip is appended as a bare folder name.
        File bookFolder = new File(PageWerkzApp.getContentsDir() + review.getZip());
        if (PageWerkzApp.isBookinDB(review.getIdBook()) && bookFolder.exists()) {
            Intent intent = new Intent(context, BookActivity.class);
            intent.putExtra("isReview", "true");
            intent.putExtra("idBook", review.getIdBook());
            intent.putExtra("book_dir", review.getZip());
            intent.putExtra("idUser", student.getIdUser());
            intent.putExtra("Activity", review.getIdActivity());
            intent.putExtra("idSubmission", student.getIdSubmission());
            intent.putExtra("bookName", review.getBookname());
            intent.putExtra("className", review.getClassname());
            // The context may not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (Utality.isNetworkAvailable()) {
            Timber.i("REVIEW BOOK NOT ON DEVICE %s", review.getIdBook());
            // The same extras BookActivity needs, for MyDetailActivity to open the submission once
            // the book is downloaded.
            JSONObject reviewObj = new JSONObject();
            try {
                reviewObj.put("isReview", "true");
                reviewObj.put("idBook", review.getIdBook());
                reviewObj.put("book_dir", review.getZip());
                reviewObj.put("idUser", student.getIdUser());
                reviewObj.put("Activity", review.getIdActivity());
                reviewObj.put("idSubmission", student.getIdSubmission());
                reviewObj.put("bookName", review.getBookname());
                reviewObj.put("className", review.getClassname());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // This is one static slot, so a second tap before the book arrives overwrites the
            // first submission's context.
            PageWerkzApp.contentObj = reviewObj;
            // ReviewAdapter dismisses this dialog when the book arrives. It ignores failures, so
            // the dialog can be cancelled.
            PageWerkzApp.progressDialog = new ProgressDialog(context);
            PageWerkzApp.progressDialog.setMessage(context.getString(R.string.str_loading));
            PageWerkzApp.progressDialog.setCancelable(true);
            PageWerkzApp.progressDialog.show();
            // The reply comes later on the main thread to the callback the adapter passed into
            // bind, not to this holder.
            PageWerkzApp.getBookByID(review.getIdBook(), callback);
        } else {
            // Reached only when the book is not usable locally and there is no network.
            ReviewFragment.showDialog(context, context.getString(R.string.str_network_error_text));
        }
    }

    /**
     * Unset dates show as empty; text that does not parse is shown as it came.
     */
    private String formatDate(String date) {
        if (!isSet(date)) {
            return "";
        }
        try {
            return formatter.format(readFormat.parse(date)).replace("am", "AM").replace("pm", "PM");
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * The literal text "null" counts as unset, the same as null and "".
     */
    private static boolean isSet(String value) {
        return value != null && !value.equals("") && !value.equals("null");
    }
}
