/*
 * Covers what a student hands in and what a teacher marks. That includes submitting an activity
 * through the page-script bridge, and the submission screen with no activity, when signed out, and
 * past its due time. It also covers taking, cropping, uploading and cancelling a photo answer, and
 * recomputing review totals from a marks database. Each screen is built with Robolectric from the
 * intent the previous one started, through next from the base class. PageScript.call either
 * returns an answer at once or leaves one in PageScript.lastAnswer.
 */
package com.galnovel.android.store.sctc;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.galnovel.android.store.sctc.activity.BookActivity;
import com.galnovel.android.store.sctc.activity.SubmissionActivity;
import com.galnovel.android.store.sctc.phototaking.PhotoTakingActivity;
import com.galnovel.android.store.sctc.phototaking.presenter.PhotoTakingPresenter;
import com.galnovel.library.PageWerkzApp;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.apache.cordova.PageScript;
import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a page hands to the teacher: an activity's answers, a photo answer, and the marks of a review. */
public class SubmissionTest extends BookScreens {

    @Test
    public void submitAnActivityToTheTeacherOnce() throws JSONException {
        BookActivity reader = openNewBook(readingRoom("student@school.test", "student123").get(), 0).get();
        File answers = AnswersTest.answers();
        await(answers::exists); // the teacher's feedback on the first try, which allows another
        // Scores q2 as 4 in the local answers before submitting.
        AnswersTest.score(answers, "q2", 4);
        // The bridge answers "ok:" at once and opens the submission screen.
        assertEquals("ok:", PageScript.call(reader, "submitActivity", "our_planets,ACT1"));
        SubmissionActivity submission = next(reader, SubmissionActivity.class);
        await(submission::isFinishing); // one class has the assignment: sent without a choice
        assertEquals("Submitted successfully", ShadowToast.getTextOfLatestToast());

        PageScript.call(reader, "submitActivity", "our_planets,ACT1");
        SubmissionActivity again = next(reader, SubmissionActivity.class);
        // A second submission of the same activity gets a refusal dialog; pressing its positive
        // button closes the screen.
        AlertDialog refusal = alert("You have already submitted this activity.");
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(again::isFinishing);
    }

    @Test
    public void theScreenWithoutAnActivityOrItsAssignments() {
        SubmissionActivity none = submission(null); // nothing to fetch: Done only closes it
        assertEquals("Done", text(none, R.id.btnSubmit));
        assertFalse(shown(none.findViewById(R.id.submitpBar)));

        SubmissionActivity failed = submission("ACT1"); // not signed in: the assignments request fails
        // The error shows in a snackbar, so the test waits until the snackbar's text view exists.
        await(() -> failed.findViewById(R.id.snackbar_text) != null);
        assertEquals("Unauthorized. Please log in again.", text(failed, R.id.snackbar_text));
        assertFalse(shown(failed.findViewById(R.id.submitpBar)));
    }

    @Test
    public void theDueDateIsTheServersUtcTime() {
        signIn("student@school.test", "student123");
        server.dueAt("a-5a-act1", System.currentTimeMillis() - 30 * 60000); // half an hour late, within the grace period
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York")); // a device hours behind UTC
        try {
            SubmissionActivity late = submission("ACT1");
            // Half an hour past the due time, with the device set to New York time, the screen
            // still reaches the already-submitted dialog.
            alert("You have already submitted this activity.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            await(late::isFinishing);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void takeAndUploadAPhotoAnswer() throws JSONException, IOException {
        BookActivity reader = openNewBook(readingRoom("student@school.test", "student123").get(), 0).get();
        // photoTaking gives no immediate answer; it only starts the photo screen.
        assertEquals(null, PageScript.call(reader, "photoTaking", ""));
        PhotoTakingActivity photo = next(reader, PhotoTakingActivity.class);
        photo.findViewById(R.id.thumbnailImg).performClick();
        // Tapping the thumbnail starts the cropper for a result, and the test builds the cropper
        // from that intent.
        ShadowActivity.IntentForResult cropping = shadowOf(photo).getNextStartedActivityForResult();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, cropping.intent).setup().get();
        ShadowActivity.IntentForResult camera = shadowOf(cropper).getNextStartedActivityForResult();
        // The cropper in turn asks for a picture, and the test answers with the snapshot file, as
        // a camera would.
        shadowOf(cropper).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(snapshot())));
        await(cropper::isFinishing);
        // Hands the cropper's result code and intent back to the photo screen, as the system does
        // on return.
        shadowOf(photo).receiveResult(cropping.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        photo.findViewById(R.id.btnUpload).performClick();
        await(() -> PageScript.lastAnswer != null);
        assertTrue(photo.isFinishing());
        // The answer is "ok:" followed by the address of the uploaded file on the test server.
        String url = PageScript.lastAnswer.substring("ok:".length());
        assertTrue(url, url.startsWith(server.baseUrl()));
        try (InputStream uploaded = new URL(url).openStream()) {
            Bitmap sent = BitmapFactory.decodeStream(uploaded); // scaled down to 900 pixels wide
            assertEquals(900, sent.getWidth());
            // Scaling 1200 × 800 to 900 wide keeps the 3:2 ratio: 800 × 900 / 1200 = 600.
            assertEquals(600, sent.getHeight());
        }
    }

    @Test
    public void cancellingBeforeAnUploadClosesAndDeletesThePhoto() throws IOException {
        PhotoTakingPresenter.client = null; // no upload yet since the app started
        PhotoTakingActivity photo = Robolectric.buildActivity(PhotoTakingActivity.class).setup().get();
        // Creates test.png in the data directory; cancelling is expected to delete this file.
        File taken = new File(PageWerkzApp.getDataDirectory() + "test.png");
        taken.getParentFile().mkdirs();
        assertTrue(taken.createNewFile());
        photo.findViewById(R.id.btnCancel).performClick();
        assertTrue(photo.isFinishing());
        assertFalse(taken.exists());
    }

    @Test
    public void marksThePageScriptWritesShowInReview() throws JSONException {
        openNewBook(readingRoom("teacher@school.test", "teacher123").get(), 0);
        // The grading database for the teacher's own id and the student, on the same path scheme
        // the review list uses.
        File graded = new File(PageWerkzApp.getSyncDir() + "our_planets/" + PageWerkzApp.getUserID() + "/Grading/u-student/Answers_ACT1.db");
        graded.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(graded, null)) {
            db.execSQL("CREATE TABLE marks (idQuestion TEXT PRIMARY KEY, BaseMark REAL, ScoreMark REAL)");
            // Scores 4 + 2 + 0 = 6 out of bases 4 + 4 + 2 = 10; q1 is correct, q2 partial and q3
            // incorrect.
            db.execSQL("INSERT INTO marks VALUES ('q1', 4, 4), ('q2', 4, 2), ('q3', 2, 0)");
        }
        // The submission a teacher taps in the review list, as StudentViewHolder opens it.
        Intent review = new Intent(PageWerkzApp.getAppContext(), BookActivity.class).putExtra("isReview", "true")
                .putExtra("idBook", "b-planets").putExtra("book_dir", "our_planets").putExtra("idUser", "u-student")
                .putExtra("Activity", "ACT1").putExtra("idSubmission", "s-1").putExtra("bookName", "Our Planets")
                .putExtra("className", "Class 5A");
        // Builds the reader in review mode directly from this intent.
        BookActivity reader = Robolectric.buildActivity(BookActivity.class, review).setup().get();
        assertEquals("6", text(reader, R.id.txtScore));

        AnswersTest.score(graded, "q2", 3);
        AnswersTest.score(graded, "q3", 1);
        assertEquals(null, PageScript.call(reader, "writeScoremark", ""));
        // With q2 at 3 and q3 at 1 the score is 4 + 3 + 1 = 8 out of 10, and both q2 and q3 now
        // count as partial.
        assertEquals("8", text(reader, R.id.txtScore));
        assertEquals("10", text(reader, R.id.txtBase));
        assertEquals("2", text(reader, R.id.btnPartial));
        // Raises q3's base mark to 4, so writeBasemark gives 4 + 4 + 4 = 12.
        AnswersTest.mark(graded, "q3", 4, "BaseMark");
        assertEquals(null, PageScript.call(reader, "writeBasemark", ""));
        assertEquals("12", text(reader, R.id.txtBase));
    }

    /** The screen as the page script's submitActivity opens it, from the book Our Planets. */
    private static SubmissionActivity submission(String activityId) {
        // The screen takes the book id from the app's selection and the folder from the Book
        // extra; ActivityID is left out when activityId is null.
        PageWerkzApp.setSelectedBookID("b-planets");
        Intent intent = new Intent(PageWerkzApp.getAppContext(), SubmissionActivity.class).putExtra("Book", "our_planets");
        return Robolectric.buildActivity(SubmissionActivity.class, activityId == null ? intent : intent.putExtra("ActivityID", activityId))
                .setup().get();
    }

    /** A photo as the camera leaves it: 1200 x 800 pixels. */
    private static File snapshot() throws IOException {
        File file = new File(PageWerkzApp.getAppContext().getCacheDir(), "camera.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG ignores the quality argument; the bitmap is blank, and only its size matters.
            Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
