/*
 * Drives the teacher's review tab through Robolectric: opening a submission to grade, returning
 * the graded work, ending an assignment, sending a reminder, and reloading the list after the
 * server deletes the assignments. reviewTab and expand work on the main field, which each test
 * sets when it signs in. List rows are read by position: row 0 is the expanded assignment, and the
 * rows after it are that assignment's students. The step helper runs the main looper one task at a
 * time, so a download can be left part-way. Every change to the default time zone is undone in a
 * finally block.
 */
package com.galnovel.android.store.sctc;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovel.android.store.sctc.activity.AttachMessageActivity;
import com.galnovel.android.store.sctc.activity.BookActivity;
import com.galnovel.android.store.sctc.activity.MainActivity;
import com.galnovel.android.store.sctc.activity.MyDetailActivity;
import com.galnovel.library.PageWerkzApp;

import org.apache.cordova.PageScript;
import org.json.JSONException;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The teacher's Review tab, on a tablet: Sam's second try at the planet quiz waits to be graded, Toni has sent nothing. */
@Config(qualifiers = "xlarge")
public class ReviewTest extends BookScreens {

    /**
     * The signed-in teacher's main screen, set by reviewTab or directly by a test; next() and tab
     * switches start from it.
     */
    private MainActivity main;

    @Test
    public void checkGradeAndReturnASubmission() throws JSONException {
        // reviewTab leaves the first assignment expanded, so rows 1 and 2 are its two students and
        // row 0 holds the buttons for the whole assignment.
        RecyclerView list = reviewTab();
        assertEquals("Sam Student", text(list.getChildAt(1), R.id.txtStudentName));
        assertEquals("To grade", text(list.getChildAt(1), R.id.txtStatus));
        assertEquals("Toni Two", text(list.getChildAt(2), R.id.txtStudentName));
        assertEquals("Not submitted", text(list.getChildAt(2), R.id.txtStatus));
        // The bracketed count starts at 0 and reads 1 once a submission has been graded below.
        assertEquals("Return Graded (0)", text(list.getChildAt(0), R.id.btnReturnGraded));

        list.getChildAt(1).performClick(); // the book is not on this device yet: its page comes first
        // Waits until the shared progress dialog has closed, by which time the detail activity has
        // been started.
        await(() -> !PageWerkzApp.progressDialog.isShowing());
        MyDetailActivity detail = next(main, MyDetailActivity.class);
        detail.findViewById(R.id.btnDownload).performClick();
        // The detail page finishes after the download, and the review reader is started from it.
        await(detail::isFinishing);
        BookActivity review = next(detail, BookActivity.class);
        // Before any new marks the submission scores 6 out of 10, with one question correct, one
        // partial and one incorrect.
        assertEquals("6", text(review, R.id.txtScore));
        assertEquals("10", text(review, R.id.txtBase));
        assertEquals("1 1 1", text(review, R.id.btnCorrect) + " " + text(review, R.id.btnPartial) + " " + text(review, R.id.btnInCorrect));

        // The teacher's grading copy of the student's answers: book folder, the teacher's id,
        // Grading, then the student's id.
        File graded = new File(PageWerkzApp.getSyncDir() + "our_planets/u-teacher/Grading/u-student/Answers_ACT1.db");
        AnswersTest.score(graded, "q2", 3); // the teacher marks a question on the page
        // Makes the page-script bridge re-read the marks; after q2 is rescored to 3, the total
        // goes from 6 to 7.
        PageScript.call(review, "writeScoremark", "");
        assertEquals("7", text(review, R.id.txtScore));
        review.findViewById(R.id.buttonFinishReview).performClick();
        // Finishing the review records submission s-2 as reviewed.
        assertTrue(PageWerkzApp.checkReview("s-2"));

        expand(list); // back on the list, built again
        assertEquals("Graded", text(list.getChildAt(1), R.id.txtStatus));
        assertEquals("Return Graded (1)", text(list.getChildAt(0), R.id.btnReturnGraded));
        list.getChildAt(0).findViewById(R.id.btnReturnGraded).performClick();
        // Returning the work runs asynchronously, so the test polls until the feedback flag for
        // s-2 and ACT1 reads "true".
        await(() -> PageWerkzApp.getFeedbackFlag("s-2", "ACT1").equals("true"));

        // Sam opens the book on his device and finds the marks.
        PageWerkzApp.logout();
        // Signs in as the student and opens the first book. The returned marks arrive in the
        // student's answers file, whose total matches the teacher's 7.
        openNewBook(readingRoom("student@school.test", "student123").get(), 0);
        File answers = AnswersTest.answers();
        await(answers::exists);
        assertEquals(7, AnswersTest.total(answers));
    }

    @Test
    public void endAnAssignmentAndRemindTheOthers() {
        // Fixes the assignment's due time on the test server at noon UTC, so the date shown in a
        // known zone can be checked.
        server.dueAt("a-5a-act1", Instant.parse("2030-01-15T12:00:00Z").toEpochMilli());
        RecyclerView list = reviewTab();
        View assignment = list.getChildAt(0);
        assignment.findViewById(R.id.btnEndAssignment).performClick();
        // Ending the assignment asks for confirmation; the positive button ends it, and the row's
        // button then reads Completed.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> text(list.getChildAt(0), R.id.btnEndAssignment).equals("Completed"));

        list.getChildAt(0).findViewById(R.id.btnSendRemider).performClick();
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo")); // a device 9 hours ahead of UTC
        AttachMessageActivity reminder;
        try {
            // The reminder screen is built inside the try so that it formats the due date in Tokyo
            // time; the finally block puts the old zone back either way.
            reminder = next(main, AttachMessageActivity.class);
        } finally {
            TimeZone.setDefault(zone);
        }
        // 12:00 UTC plus 9 hours is 21:00 on the same day, shown as 09:00:00 PM.
        assertEquals("15 January 2030 09:00:00 PM", text(reminder, R.id.txtDueDate));
        // Only one student is counted, although the expanded assignment lists two.
        assertEquals("1 Student", text(reminder, R.id.txtStudentCount));
        ((EditText) reminder.findViewById(R.id.etTextMsg)).setText("Please send your quiz.");
        reminder.findViewById(R.id.btnSend).performClick();
        await(reminder::isFinishing);
        assertEquals("Reminder sent to 1 student(s)", ShadowToast.getTextOfLatestToast());

        PageWerkzApp.logout(); // review on and live books off: Review is the third tab
        MainActivity reviewer = TeacherTest.tab(readingRoom("reviewer@school.test", "review123").get(), 2);
        // The reviewer's title counts 1, where the teacher's title counts 3.
        await(() -> shown(reviewer.findViewById(R.id.reviewTitle)) && text(reviewer, R.id.reviewTitle).equals("ReviewLite(1)"));
    }

    @Test
    public void leaveWhileASubmissionLoadsThenTheAssignmentsAreDeleted() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo")); // the server's due dates are UTC times
        try {
            // Opening the review tab at once starts the submission download.
            main = TeacherTest.tab(readingRoom("teacher@school.test", "teacher123").get(), 3);
            TextView downloading = main.findViewById(R.id.txtDownloading);
            // Uses step rather than await so that looping stops as soon as the progress text shows
            // "x of y", before later replies run; the switch to tab 0 then leaves the tab
            // mid-download.
            step(() -> downloading.getText().toString().contains(" of ")); // Sam's submission is on its way
            TeacherTest.tab(main, 0);
            // Even after the teacher leaves the tab, the submission still reaches the device
            // database.
            await(() -> PageWerkzApp.isSubmitinDB("s-2", "ACT1") == 1);

            RecyclerView list = TeacherTest.tab(main, 3).findViewById(R.id.submissionRecycler);
            await(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 2);
            // Parses the row's due-date label with the same pattern it is shown in, in the device
            // zone set above.
            Date due = new SimpleDateFormat("'Due: 'dd MMMM yyyy hh:mm:ss aa").parse(text(list.getChildAt(0), R.id.dueDate));
            // The due time must fall within one minute of now plus 14 days: 14 × 24 × 3600000 ms =
            // 1209600000 ms.
            assertTrue(Math.abs(due.getTime() - System.currentTimeMillis() - 14 * 24 * 3600000L) < 60000); // due in 14 days

            for (String assignment : new String[]{"a-5a-act1", "a-6b-act1"}) { // in the teacher portal
                // Deletes each assignment through the server's API, passing the app's token and
                // API key as headers.
                AccountTest.http("POST", server.baseUrl() + "api/review/delete", "idAssignment=" + assignment,
                        "PASSWORD", PageWerkzApp.getToken(), "APIKEY", PageWerkzApp.getApiKey());
            }
            // Nothing is left on the server, so the list shows what the device already holds, and
            // the title still counts 3.
            main.findViewById(R.id.btnDownloadAllSub).performClick();
            await(() -> list.getVisibility() == View.VISIBLE); // what the device holds, as nothing is left to fetch
            assertEquals("ReviewLite(3)", text(main, R.id.reviewTitle));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Runs the main looper's tasks one at a time until the condition holds, so no later reply runs with them. */
    private static void step(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Allows ten seconds of wall time; after that the assertion fails with "timed out
        // waiting".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // When the looper is idle, sleeps 20 ms so background threads can post their replies;
            // otherwise it runs exactly one task before testing the condition again.
            if (looper.isIdle()) {
                Thread.sleep(20);
            } else {
                looper.runOneTask();
            }
        }
    }

    /** Signs the teacher in and opens the Review tab; returns its list once checked, with Class 5A's assignment open. */
    private RecyclerView reviewTab() {
        main = TeacherTest.tab(readingRoom("teacher@school.test", "teacher123").get(), 3);
        RecyclerView list = main.findViewById(R.id.submissionRecycler);
        await(() -> list.getVisibility() == View.VISIBLE);
        assertEquals("ReviewLite(3)", text(main, R.id.reviewTitle));
        expand(list);
        return list;
    }

    /**
     * Waits for the two collapsed rows, taps the first to expand it, and then waits until the list
     * has grown to four rows.
     */
    private void expand(RecyclerView list) {
        await(() -> list.getChildCount() == 2);
        list.getChildAt(0).performClick();
        await(() -> list.getChildCount() == 4);
    }
}
