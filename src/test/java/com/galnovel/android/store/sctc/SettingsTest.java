/*
 * Exercises the settings screen's confirmed actions for a signed-in student with one book:
 * reinitialising the folders, clearing answers, removing all books, and a factory reset.
 * openSettings runs before each test. It signs in, registers the book, and builds the settings
 * activity from the intent left by the account tab's settings button. confirm then taps a button,
 * accepts its dialog and idles the main looper, so the action's posted work has run before the
 * assertions.
 */
package com.galnovel.android.store.sctc;

import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.galnovel.android.store.sctc.activity.MainActivity;
import com.galnovel.android.store.sctc.activity.SettingActivity;
import com.galnovel.library.PageWerkzApp;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen's jobs, for a signed-in student with a book on the device. */
public class SettingsTest extends AppTestBase {

    private SettingActivity settings;
    private MainActivity main;

    @Before
    public void openSettings() {
        signIn("student@school.test", "student123");
        // Registers the book b-algebra, in folder algebra, for the student, so each test starts
        // with one book on the device.
        AccountTabTest.putBook("b-algebra", "algebra", 1);
        main = AccountTabTest.accountTab();
        main.findViewById(R.id.btn_Setting).performClick();
        // Robolectric records the started intent rather than launching it, so the test builds the
        // settings activity from that intent.
        settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void initialiseRebuildsTheFoldersAndRefreshesTheLibrary() {
        File data = new File(PageWerkzApp.getDataDirectory());
        File books = new File(PageWerkzApp.getSyncDir() + "settings/u-student.db");
        // Sets a flag in the student's book database before the wipe; the assertion afterwards
        // shows initialising kept this database.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(books.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            db.execSQL("UPDATE books SET FullscreenMode = 1");
        }
        // Deletes the whole data directory first, so initialising has to create it again.
        PageWerkzApp.recursiveDelete(data);
        confirm(R.id.btn_Initialize);
        assertTrue(settings.isFinishing());
        assertTrue(data.isDirectory());
        assertEquals("1", PageWerkzApp.getAllBooksCount());
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(books.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertEquals(1, DatabaseUtils.longForQuery(db, "SELECT FullscreenMode FROM books", null));
        }
        // The library's main files come back in the background, so the test waits for version.txt.
        await(new File(PageWerkzApp.getLibraryDir(), "main/version.txt")::exists);
    }

    @Test
    public void clearAnswersKeepsOtherUsersAnswers() {
        File mine = new File(PageWerkzApp.getSyncDir() + "algebra/u-student/userDB");
        File theirs = new File(PageWerkzApp.getSyncDir() + "algebra/u-teacher/userDB");
        mine.mkdirs();
        theirs.mkdirs();
        confirm(R.id.btn_ClearAll);
        // Only the signed-in user's folder under the book is removed; the teacher's userDB in the
        // same book stays.
        assertFalse(mine.getParentFile().exists());
        assertTrue(theirs.exists());
    }

    @Test
    public void removeAllBooksEmptiesTheDevice() throws Exception {
        File settingsDir = new File(PageWerkzApp.getSyncDir() + "settings");
        // Another account that used this device keeps its own database of books here.
        Files.copy(new File(settingsDir, "u-student.db").toPath(), new File(settingsDir, "u-teacher.db").toPath());
        confirm(R.id.btn_RemoveAll);
        assertEquals("0", PageWerkzApp.getAllBooksCount());
        assertEquals(0, new File(PageWerkzApp.getContentsDir()).list().length);
        // Afterwards the settings folder holds just the student's two databases; the other
        // account's copied database is gone as well.
        assertEquals(new HashSet<>(Arrays.asList("u-student.db", "u-student_carrotz.db")),
                new HashSet<>(Arrays.asList(settingsDir.list())));
    }

    @Test
    public void factoryResetWipesEverythingAndSignsOut() {
        confirm(R.id.btn_restoreFactory);
        await(settings::isFinishing);
        // The reset clears the token to an empty string and deletes the student's book database,
        // yet the library's main script remains.
        assertEquals("", PageWerkzApp.getToken());
        assertEquals(0, new File(PageWerkzApp.getContentsDir()).list().length);
        assertFalse(new File(PageWerkzApp.getSyncDir() + "settings/u-student.db").exists());
        assertTrue(new File(PageWerkzApp.getLibraryDir(), "main/pagewerkz.js").exists());
        // Builds the main screen from the intent the reset queued; it opens on the login layout.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(shown(restarted.findViewById(R.id.loginLayout)));
    }

    private void confirm(int button) {
        settings.findViewById(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog actions post work to the main looper; idling runs all of it before the caller
        // checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
