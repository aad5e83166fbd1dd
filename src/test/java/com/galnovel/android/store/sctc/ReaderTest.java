/*
 * Drives the book reader's screens as a signed-in student, mostly by clicking buttons and by
 * calling the page script, and checks the web view's last loaded URL and the page counter text.
 * Most tests open a book with openNewBook from the reading room and act on it. Some then close it
 * and use back to return to the room, where they reopen it or open another book. The reader and
 * contents screens keep their web views in static fields, so assertions read BookActivity.webview
 * and TocActivity.tocWebView. The private helpers build a page's file URL under the contents
 * directory and read a web view's last loaded URL through its shadow.
 */
package com.galnovel.android.store.sctc;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.galnovel.android.store.sctc.activity.AboutActivity;
import com.galnovel.android.store.sctc.activity.BookActivity;
import com.galnovel.android.store.sctc.activity.MainActivity;
import com.galnovel.android.store.sctc.activity.MyDetailActivity;
import com.galnovel.android.store.sctc.activity.TocActivity;
import com.galnovel.android.store.sctc.utils.Utality;
import com.galnovel.library.PageWerkzApp;

import org.apache.cordova.PageScript;
import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The book reader's jobs: turning pages, contents, search, dictionary, links, closing. */
public class ReaderTest extends BookScreens {

    @Test
    public void readABookPageByPage() {
        ActivityController<MainActivity> room = student();
        // New book 0 for a fresh student is the planets book.
        BookActivity reader = openNewBook(room.get(), 0).get();
        // Two steps forward from the intro page reach the earth page, page 3 of 3.
        reader.findViewById(R.id.btnReject).performClick();
        reader.findViewById(R.id.btnReject).performClick();
        assertEquals(page("our_planets/pl-earth"), loaded(BookActivity.webview));
        assertEquals("Pg 3/3", text(reader, R.id.txtPageNumber));
        // On the last page the forward button is hidden.
        assertFalse(reader.findViewById(R.id.btnReject).isShown());
        reader.findViewById(R.id.btnPrev).performClick();
        assertEquals("Pg 2/3", text(reader, R.id.txtPageNumber));

        // The book is closed while on page 2; reopening it below lands on page 2 again.
        reader.findViewById(R.id.btnCloseSetting).performClick();
        assertTrue(reader.isFinishing());
        back(room);
        // Once opened, the book is listed under My Books; tap opens its detail screen.
        MyDetailActivity detail = tap(room.get(), room.get().findViewById(R.id.rvMyBooks), 0);
        // For a book already on the device, this button opens the reader.
        detail.findViewById(R.id.btnDownload).performClick();
        BookActivity again = next(detail, BookActivity.class);
        assertEquals(page("our_planets/pl-sun"), loaded(BookActivity.webview));
        assertEquals("Pg 2/3", text(again, R.id.txtPageNumber));

        PageWerkzApp.logout(); // a teacher also has the teacher guide, which is not counted as a page
        // This count excludes the teacher guide, so the teacher also sees three pages.
        BookActivity teacher = openNewBook(readingRoom("teacher@school.test", "teacher123").get(), 0).get();
        assertEquals("Pg 1/3", text(teacher, R.id.txtPageNumber));
    }

    @Test
    public void seeTheContentsAndJumpToAPage() throws JSONException, IOException {
        ActivityController<MainActivity> room = student();
        BookActivity reader = openNewBook(room.get(), 0).get();
        reader.findViewById(R.id.bookMenu).performClick();
        TocActivity toc = next(reader, TocActivity.class);
        assertEquals(page("our_planets/TOC/index"), loaded(TocActivity.tocWebView));
        // selectPage answers null, closes the contents screen and turns the reader to that page.
        assertNull(PageScript.call(toc, "selectPage", "pl-earth"));
        assertTrue(toc.isFinishing());
        assertEquals(page("our_planets/pl-earth"), loaded(BookActivity.webview));
        assertEquals("Pg 3/3", text(reader, R.id.txtPageNumber));
        // The book folder is marked as having page-number display.
        assertTrue(Utality.isPageNumDisplayExist("our_planets"));
        // No handle on the book's contents database remains open after the contents lookup.
        assertEquals(0, openFiles("our_planets/contents.db"));

        reader.findViewById(R.id.btnCloseSetting).performClick();
        back(room);
        // The planets book now sits under My Books, so new book 0 is the ocean book.
        BookActivity ocean = openNewBook(room.get(), 0).get(); // no TOC/index.html: the list of pages
        ocean.findViewById(R.id.bookMenu).performClick();
        RecyclerView list = ocean.findViewById(R.id.contentList);
        // The rows are bound asynchronously.
        await(() -> list.getChildCount() == 3);
        assertEquals("Whales", text(list.getChildAt(2), R.id.textContentTitle));
        list.getChildAt(2).performClick();
        assertEquals(page("ocean_life/oc-whales"), loaded(BookActivity.webview));
        assertEquals("Pg 3/3", text(ocean, R.id.txtPageNumber));
        // Choosing a row also closes the contents panel.
        assertFalse(ocean.findViewById(R.id.tocView).isShown());
    }

    @Test
    public void searchInsideTheBook() throws JSONException {
        // New book 1 for a fresh student is the ocean book, the same row
        // followALinkToAPageInAnotherBook downloads.
        BookActivity reader = openNewBook(student().get(), 1).get();
        reader.findViewById(R.id.bookMenu).performClick();
        reader.findViewById(R.id.bookSearch).performClick();
        RecyclerView list = reader.findViewById(R.id.contentList);
        ((EditText) reader.findViewById(R.id.contentSearch)).setText("whale");
        // Filtering by title runs asynchronously; only one page title matches.
        await(() -> list.getChildCount() == 1);
        assertEquals("Whales", text(list.getChildAt(0), R.id.textContentTitle));
        reader.findViewById(R.id.ibClose).performClick();

        // The word search looks in the page text, not in the titles.
        reader.findViewById(R.id.wordSearch).performClick();
        EditText word = reader.findViewById(R.id.contentWordSearch);
        word.setText("coral reef");
        await(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        assertEquals(page("ocean_life/oc-fish"), loaded(BookActivity.webview));
        // The page must report finishLoading before it can ask for the search words and
        // highlighting.
        PageScript.call(reader, "finishLoading", "");
        assertEquals("ok:coral reef", PageScript.call(reader, "getSearchKeywords", ""));
        assertEquals("ok:true", PageScript.call(reader, "isHighLight", ""));
        assertTrue(reader.findViewById(R.id.btnPrev).isShown() && reader.findViewById(R.id.btnReject).isShown());
        // Turning the page drops the search words, so the next question about them fails.
        reader.findViewById(R.id.btnReject).performClick();
        assertEquals("error:Search Word Error", PageScript.call(reader, "getSearchKeywords", ""));

        reader.findViewById(R.id.wordSearch).performClick();
        word.setText("volcano");
        // Runs the queued main-thread work so that the search for a word absent from the book has
        // finished before the empty list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void lookUpAWordInTheDictionary() throws JSONException {
        BookActivity reader = openNewBook(student().get(), 0).get();
        // The word shows lowercased in the dictionary.
        assertNull(PageScript.call(reader, "showDictionary", "Orbit"));
        assertTrue(reader.findViewById(R.id.dictionaryView).isShown());
        assertEquals("orbit", text(reader, R.id.txtDict1));
        assertEquals("The curved path a planet travels around the Sun.", text(reader, R.id.txtDict2));
        reader.findViewById(R.id.btnClose).performClick();
        assertFalse(reader.findViewById(R.id.dictionaryView).isShown());
        PageScript.call(reader, "showDictionary", "comet");
        // A word missing from the dictionary shows a toast instead of the panel.
        assertEquals("No result found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void followALinkToAPageInAnotherBook() throws JSONException {
        ActivityController<MainActivity> room = student();
        MyDetailActivity ocean = tap(room.get(), room.get().findViewById(R.id.rvNewBooks), 1);
        // The target book must be on the device before a link can jump into it.
        download(ocean);
        // Closes the detail screen without opening the ocean book.
        ocean.findViewById(R.id.btnCloseBook).performClick();
        back(room);
        BookActivity reader = openNewBook(room.get(), 0).get();
        // The arguments are a book ID, a quoted page ID and a quoted page number; the reader
        // finishes at once.
        assertNull(PageScript.call(reader, "pageJumpOtherbook", "b-ocean,'oc-whales','3'"));
        assertTrue(reader.isFinishing());
        // Advances the main looper's clock 1800 ms so the delayed opening of the other book runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        // The other book is started from the reading room, not from the finished reader.
        BookActivity other = next(room.get(), BookActivity.class);
        assertEquals(page("ocean_life/oc-whales"), loaded(BookActivity.webview));
        assertEquals("Pg 3/3", text(other, R.id.txtPageNumber));
    }

    @Test
    public void closeTheBook() {
        ActivityController<MainActivity> room = student();
        BookActivity reader = openNewBook(room.get(), 0).get();
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
        back(room);
        RecyclerView mine = room.get().findViewById(R.id.rvMyBooks);
        // The opened book has moved to My Books, which fills asynchronously.
        await(() -> mine.getChildCount() == 1);
        assertEquals("Our Planets", title(mine, 0));

        // A book the screen cannot read (no book JSON) closes the screen at once.
        ActivityController<BookActivity> unreadable = Robolectric.buildActivity(BookActivity.class,
                new Intent(room.get(), BookActivity.class).putExtra("book", "")).create();
        // Only create() is needed: with an empty book extra, the screen finishes during onCreate.
        assertTrue(unreadable.get().isFinishing());
        // Destroys the controller's activity so it does not outlive the test.
        unreadable.destroy();
    }

    @Test
    public void aboutPageLoadsItsPage() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String url = loaded(about.findViewById(R.id.testWebView));
        // The about page loads a remote https page; the URL is the failure message.
        assertTrue(url, url.startsWith("https://") && url.endsWith("/crossword-testing/index.html"));
    }

    /**
     * A reading room signed in as the student, controlled so tests can go back to it.
     */
    private ActivityController<MainActivity> student() {
        return readingRoom("student@school.test", "student123");
    }

    /**
     * The file URL of a book page; the name includes the book folder, without .html.
     */
    private static String page(String name) {
        return "file://" + PageWerkzApp.getContentsDir() + name + ".html";
    }

    /**
     * The view must be a WebView; the shadow records the URL of its last load call.
     */
    private static String loaded(View view) {
        return shadowOf((WebView) view).getLastLoadedUrl();
    }
}
