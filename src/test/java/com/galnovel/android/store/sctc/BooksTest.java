/*
 * Exercises the reading room on MainActivity: downloading books from the new-books list, then
 * checking my books, updates, notifications and removal. Each result is checked on screen, in the
 * app's database and under the contents directory. Tests follow each started intent through
 * BookScreens' helpers and use back to replay Android's stop and restart, which makes the room
 * reload its lists. The server's publisher route and session expiry change server state in the
 * middle of a test. webView searches the reader's view tree for the page it loaded.
 */
package com.galnovel.android.store.sctc;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galnovel.android.store.sctc.activity.BookActivity;
import com.galnovel.android.store.sctc.activity.MainActivity;
import com.galnovel.android.store.sctc.activity.MyDetailActivity;
import com.galnovel.android.store.sctc.activity.NotiActivity;
import com.galnovel.library.PageWerkzApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reading room's jobs: my books, new and updated books, notifications, removing a book. */
public class BooksTest extends BookScreens {

    @Test
    public void openABookOnTheDevice() {
        ActivityController<MainActivity> room = readingRoom("student@school.test", "student123");
        // Downloads the first new book through its details screen, then closes that screen.
        MyDetailActivity detail = tap(room.get(), room.get().findViewById(R.id.rvNewBooks), 0);
        download(detail);
        detail.findViewById(R.id.btnCloseBook).performClick();
        // Restarting the room makes it load its lists again, which now count the download among my
        // books.
        back(room);
        RecyclerView mine = room.get().findViewById(R.id.rvMyBooks);
        await(() -> mine.getChildCount() == 1);
        assertEquals("Our Planets", title(mine, 0));

        // For a book already on the device, the details screen's main button opens it and starts
        // BookActivity.
        MyDetailActivity again = tap(room.get(), mine, 0);
        again.findViewById(R.id.btnDownload).performClick();
        BookActivity reader = next(again, BookActivity.class);
        // The first page in reading order; the teacher-guide page is not among a student's pages.
        assertEquals("file://" + PageWerkzApp.getContentsDir() + "our_planets/pl-intro.html",
                shadowOf(webView(reader.getWindow().getDecorView())).getLastLoadedUrl());
        assertEquals("Welcome to space", text(reader, R.id.bookSubTitle));
        // The reader starts on page one of the three pages the student may see.
        assertEquals("Pg 1/3", text(reader, R.id.txtPageNumber));
    }

    @Test
    public void seeNewAndUpdatedBooksAndUpdateOne() throws IOException {
        ActivityController<MainActivity> room = readingRoom("student@school.test", "student123");
        // Downloads the second new book, then has the server publish a newer version of it.
        download(tap(room.get(), room.get().findViewById(R.id.rvNewBooks), 1));
        release("b-ocean");

        // A fresh MainActivity asks the server again, so it sees the release.
        ActivityController<MainActivity> later = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView updates = later.get().findViewById(R.id.rvUpdateBooks);
        RecyclerView news = later.get().findViewById(R.id.rvNewBooks);
        await(() -> updates.getChildCount() == 1);
        // The other of the two books is still listed as new.
        assertEquals(1, news.getChildCount());
        MyDetailActivity update = tap(later.get(), updates, 0);
        // For an outdated copy the button reads UPDATE NOW, and the version shown is the released
        // one.
        assertEquals("UPDATE NOW", text(update, R.id.btnDownload));
        assertEquals("2", text(update, R.id.txtVersion));
        download(update);
        // The update rewrites the book's version file on disk with the new number.
        assertEquals("2", new String(Files.readAllBytes(new File(PageWerkzApp.getContentsDir(), "ocean_life/version.txt").toPath()),
                StandardCharsets.UTF_8));
        update.findViewById(R.id.btnCloseBook).performClick();
        back(later);
        // With the update installed and the room restarted, no book needs updating, so the section
        // hides.
        assertFalse(later.get().findViewById(R.id.updateBooksSection).isShown());
    }

    @Test
    public void seeNotifications() {
        MainActivity main = readingRoom("student@school.test", "student123").get();
        main.findViewById(R.id.btnNotifications).performClick();
        RecyclerView list = next(main, NotiActivity.class).findViewById(R.id.notiList);
        // At least two rows must be bound before the first two are read.
        await(() -> list.getChildCount() >= 2);
        assertEquals("Teacher Tess Teacher has graded activity:", text(list.getChildAt(0), R.id.txtFeedBackFrom));
        assertEquals("8 / 10 You have unlocked achievement", text(list.getChildAt(0), R.id.txtGraded));
        assertEquals("Teacher Tess Teacher has assigned activity:", text(list.getChildAt(1), R.id.txtFrom));
        assertEquals("Planet quiz", text(list.getChildAt(1), R.id.txtAssignActivityName));
        assertEquals("Our Planets", text(list.getChildAt(1), R.id.txtAssignBookName));
        // Scrolling to position 2 binds a third row, which then becomes the last child and carries
        // the warning text.
        list.scrollToPosition(2);
        await(() -> text(list.getChildAt(list.getChildCount() - 1), R.id.txtWarningMsg).equals("New books are in the store."));

        server.expireSessions("student@school.test"); // the request fails: the spinner stops
        main.findViewById(R.id.btnNotifications).performClick();
        NotiActivity failed = next(main, NotiActivity.class);
        await(() -> !shown(failed.findViewById(R.id.progressBar)));
    }

    @Test
    public void removeADownloadedBook() {
        ActivityController<MainActivity> room = readingRoom("student@school.test", "student123");
        MyDetailActivity detail = tap(room.get(), room.get().findViewById(R.id.rvNewBooks), 0);
        download(detail);
        // The remove link deletes the book and closes the details screen, which isFinishing
        // reports.
        detail.findViewById(R.id.txtRemoveBook).performClick();
        await(detail::isFinishing);
        assertFalse(PageWerkzApp.isBookinDB("b-planets"));
        assertFalse(new File(PageWerkzApp.getContentsDir(), "our_planets").exists());
        back(room);
        RecyclerView news = room.get().findViewById(R.id.rvNewBooks);
        // With nothing downloaded, both books show as new again and my books stays empty.
        await(() -> news.getChildCount() == 2);
        assertEquals(0, ((RecyclerView) room.get().findViewById(R.id.rvMyBooks)).getChildCount());
    }

    @Test
    public void anotherAccountsCopyIsReusedAndKeptWhenRemoved() {
        MainActivity teacher = readingRoom("teacher@school.test", "teacher123").get();
        download(tap(teacher, teacher.findViewById(R.id.rvNewBooks), 0));
        // With an account signed in, this button raises an alert whose positive button is pressed
        // before the next account signs in.
        teacher.findViewById(R.id.btn_login).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        MainActivity student = readingRoom("student@school.test", "student123").get();
        MyDetailActivity detail = tap(student, student.findViewById(R.id.rvNewBooks), 0);
        download(detail); // the same version is on the device: saved without loading it again
        // An empty percent text means no progress was shown for this download.
        assertEquals("", text(detail, R.id.txtPercent));
        assertTrue(PageWerkzApp.isBookinDB("b-planets"));
        detail.findViewById(R.id.txtRemoveBook).performClick();
        await(detail::isFinishing);
        assertFalse(PageWerkzApp.isBookinDB("b-planets"));
        // Removing drops this account's record, but the book's files stay on disk.
        assertTrue(new File(PageWerkzApp.getContentsDir(), "our_planets/contents.db").exists());
    }

    /** The publisher releases the book's next version (the stand-in's back office). */
    private void release(String idBook) throws IOException {
        // setDoOutput makes HttpURLConnection send a POST, with the form field as its body.
        HttpURLConnection post = (HttpURLConnection) new URL(server.baseUrl() + "publisher/release").openConnection();
        post.setDoOutput(true);
        try (OutputStream body = post.getOutputStream()) {
            body.write(("idBook=" + idBook).getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and waits for the reply; 200 confirms the release.
        assertEquals(200, post.getResponseCode());
    }

    /**
     * Depth-first search that returns the first WebView in the tree, or null when there is none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
