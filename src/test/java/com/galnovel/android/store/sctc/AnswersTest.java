/*
 * Tests of the student's answers database, Answers_ACT1.db under the sync directory, as it moves
 * between the device and the server. Each test opens a new book through the reading-room helpers,
 * waits for the file to arrive, then edits its marks table directly with SQLite in the way the
 * page script would. Uploads are checked by fetching the server's copy over HTTP with the user's
 * token and API key and comparing bytes, and by the upload time recorded in sync.db. A second
 * device is simulated by deleting the user's folder and reopening the book through the library
 * list.
 */
package com.galnovel.android.store.sctc;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.galnovel.android.store.sctc.activity.BookActivity;
import com.galnovel.android.store.sctc.activity.MainActivity;
import com.galnovel.android.store.sctc.activity.MyDetailActivity;
import com.galnovel.library.PageWerkzApp;

import org.apache.cordova.PageScript;
import org.json.JSONException;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The student's answers in a book: synced between devices, the teacher's feedback, clearing them. */
public class AnswersTest extends BookScreens {

    @Test
    public void syncMyAnswersBetweenDevices() throws IOException, InterruptedException {
        ActivityController<MainActivity> room = readingRoom("student@school.test", "student123");
        BookActivity reader = openNewBook(room.get(), 0).get();
        File answers = answers();
        await(answers::exists); // the teacher's feedback, in first
        // Setting q1 to 1 changes the file, so closing the book must upload it.
        score(answers, "q1", 1);
        reader.findViewById(R.id.btnCloseSetting).performClick();
        await(() -> Arrays.equals(bytes(answers), serverCopy()) && uploaded(answers)); // the reply taken before the device goes

        PageWerkzApp.recursiveDelete(answers.getParentFile().getParentFile()); // the same user on a new device
        BookActivity other = reopen(room);
        // With no local copy and data on the server, reopening the book asks before syncing.
        AlertDialog question = alert("New data is available. Do you want to sync now?");
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // not now: the sync button stays for later
        await(() -> !question.isShowing());
        other.findViewById(R.id.buttonSync).performClick();
        // The sync button brings back the same question dialog.
        assertTrue(question.isShowing());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(answers::exists);
        // 5 is q1's 1 plus 4 from the other questions, so the server kept the edit made on the
        // first device.
        assertEquals(5, total(answers));

        ConnectivityManager network = (ConnectivityManager) PageWerkzApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network makes the device offline.
        shadowOf(network).setActiveNetworkInfo(null);
        score(answers, "q1", 4);
        other.findViewById(R.id.btnCloseSetting).performClick();
        Thread.sleep(300); // time enough for an upload, were one sent
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(network).setActiveNetworkInfo(online);
        // The server's bytes are written to a temporary file so total can open them as a database;
        // still 5 shows nothing went up offline.
        assertEquals(5, total(copy(serverCopy())));
        reopen(room); // online again: the answers changed offline go up
        await(() -> Arrays.equals(bytes(answers), serverCopy()));
        // Raising q1 from 1 to 4 adds 3, turning 5 into 8.
        assertEquals(8, total(answers));
    }

    @Test
    public void receiveTheTeachersFeedbackInsideTheBookAndClearMyAnswers() throws JSONException {
        BookActivity reader = openNewBook(readingRoom("student@school.test", "student123").get(), 0).get();
        File answers = answers();
        await(answers::exists);
        assertEquals(8, total(answers));
        // The book's WebView is reloaded once when the feedback arrives.
        assertEquals(1, shadowOf(BookActivity.webview).getReloadInvocations());

        // clearBookData returns null; it deletes the answers file but keeps the userDB folder.
        assertEquals(null, PageScript.call(reader, "clearBookData", "b-planets"));
        assertFalse(answers.exists());
        assertTrue(answers.getParentFile().isDirectory());
    }

    private BookActivity reopen(ActivityController<MainActivity> room) {
        // Goes back to the reading room, then taps the first book in the library list; its
        // download button opens the reader.
        back(room);
        MyDetailActivity detail = tap(room.get(), room.get().findViewById(R.id.rvMyBooks), 0);
        detail.findViewById(R.id.btnDownload).performClick();
        return next(detail, BookActivity.class);
    }

    static File answers() {
        // The sync directory is joined by plain concatenation, so it must end with a separator;
        // the path is <sync dir>our_planets/<user id>/userDB/Answers_ACT1.db.
        return new File(PageWerkzApp.getSyncDir() + "our_planets/" + PageWerkzApp.getUserID() + "/userDB/Answers_ACT1.db");
    }

    /** Whether the app has taken the reply to the upload of these answers: it records their time in the book's sync.db. */
    private static boolean uploaded(File answers) {
        // Two levels up from the answers file is the user's folder, which holds sync.db beside
        // userDB.
        File sync = new File(answers.getParentFile().getParentFile(), "sync.db");
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(sync.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor modified = db.rawQuery("SELECT Modified FROM synced WHERE File = ?", new String[]{answers.getName()})) {
            // True only if a row for this file name holds exactly the file's current modification
            // time; any later edit makes them differ.
            return modified.moveToFirst() && modified.getLong(0) == answers.lastModified();
        }
    }

    /** Records a question's score (or with "BaseMark", its base mark) as the page script does. */
    static void mark(File answers, String question, double value, String column) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(answers.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // The column name cannot be bound as a parameter, so it is concatenated; callers pass
            // only ScoreMark or BaseMark.
            db.execSQL("UPDATE marks SET " + column + " = ? WHERE idQuestion = ?", new Object[]{value, question});
        }
    }

    static void score(File answers, String question, double score) {
        mark(answers, question, score, "ScoreMark");
    }

    static int total(File answers) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(answers.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor sum = db.rawQuery("SELECT SUM(ScoreMark) FROM marks", null)) {
            // SUM over no rows is NULL, which getInt reads as 0.
            sum.moveToFirst();
            return sum.getInt(0);
        }
    }

    private static byte[] bytes(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static File copy(byte[] data) throws IOException {
        // The temporary file goes in the default temp directory and is not deleted.
        File file = File.createTempFile("server", ".db");
        Files.write(file.toPath(), data);
        return file;
    }

    /** The answers the stand-in keeps for the student, fetched as the app fetches them. */
    private byte[] serverCopy() {
        try {
            HttpURLConnection get = (HttpURLConnection) new URL(server.baseUrl()
                    + "api/sync/file?idBook=b-planets&username=student@school.test&file=Answers_ACT1.db").openConnection();
            // The app's credentials go in the PASSWORD and APIKEY headers, as for its own
            // requests.
            get.setRequestProperty("PASSWORD", PageWerkzApp.getToken());
            get.setRequestProperty("APIKEY", PageWerkzApp.getApiKey());
            // Any status other than 200 gives an empty array, which never equals a file's bytes,
            // so a waiting await keeps polling.
            if (get.getResponseCode() != 200) {
                return new byte[0];
            }
            try (InputStream in = get.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
