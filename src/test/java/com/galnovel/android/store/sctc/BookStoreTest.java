/*
 * Drives the book store end to end against the LmsServer that AppTestBase starts for each test.
 * Each test signs in, opens BookStoreActivity from the reading room and waits for its progress bar
 * to hide before it reads the screen. The private helpers search, send, pullToRefresh, row and
 * titles act on the store's views as a user would. They turn what the screen shows into strings,
 * so the assertions compare plain lists. Shadowed connectivity and expired server sessions reach
 * the offline and failure paths.
 */
package com.galnovel.android.store.sctc;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.galnovel.android.store.sctc.activity.BookStoreActivity;
import com.galnovel.android.store.sctc.activity.MainActivity;
import com.galnovel.android.store.sctc.activity.MyDetailActivity;
import com.galnovel.library.PageWerkzApp;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The book store's jobs: browse, search, see a book's details and download it. */
public class BookStoreTest extends BookScreens {

    @Test
    public void browseTheStore() {
        // openStore returns only once the progress bar is hidden, so the count and category rows
        // below are already filled in.
        BookStoreActivity store = openStore();
        assertEquals("2 books available", text(store, R.id.booksCount));
        // Each direct child of searchFrame is a category row labelled by its btnCatName text: here
        // the user's library comes first and Science second.
        assertEquals(Arrays.asList("Your Library", "Science"), Arrays.asList(text(row(store, 0), R.id.btnCatName),
                text(row(store, 1), R.id.btnCatName)));
        // titles waits until the row's RecyclerView has laid out one child per adapter item, so a
        // partly bound list cannot shorten the compared list.
        assertEquals(Arrays.asList("Our Planets", "Ocean Life"), titles(store, 0));
    }

    @Test
    public void searchTheStoreByKeywordAndTags() {
        BookStoreActivity store = openStore();
        // A search result starts with the count or no-results text, followed by the titles of
        // every row in order; this keyword matches a single book.
        assertEquals(Arrays.asList("1 : result", "Ocean Life"), search(store, "whales"));
        // An empty query with only the Space chip selected searches by tag alone.
        assertEquals(Arrays.asList("1 : result", "Our Planets"), search(store, "", "Space"));
        assertEquals(Collections.singletonList("No results found"), search(store, "dinosaur"));
        // With three chips selected the result is only the no-results text, so searchFrame holds
        // no rows at all.
        assertEquals(Collections.singletonList("No results found"), search(store, "", "Reading", "Science", "Space"));
    }

    @Test
    public void seeABooksDetailsAndDownloadIt() {
        BookStoreActivity store = openStore();
        // Row 0's inner list holds the library's books; tap waits until position 0 is laid out,
        // clicks it and follows the intent to MyDetailActivity.
        MyDetailActivity detail = tap(store, row(store, 0).findViewById(R.id.cat_recycler), 0);
        // The details screen shows the book's name, version, page count and expiry date, each in
        // its own view.
        assertEquals(Arrays.asList("Our Planets", "1", "4", "30 Jun 2027"), Arrays.asList(text(detail, R.id.txtBookName),
                text(detail, R.id.txtVersion), text(detail, R.id.txtPages), text(detail, R.id.txtExpDate)));
        // download returns only after the button reads OPEN, so the download has finished here.
        download(detail);
        assertEquals("Downloading… 100%", text(detail, R.id.txtPercent));
        // Only the suffix is compared, leaving the kilobyte count in front of it unchecked.
        assertTrue(text(detail, R.id.txtDownlaodProgress).endsWith(" KB/0.00 MB"));
        // The book lands in a folder under the contents directory, and the app's database records
        // it by its id.
        assertTrue(new File(PageWerkzApp.getContentsDir(), "our_planets/contents.db").exists());
        assertTrue(PageWerkzApp.isBookinDB("b-planets"));
    }

    @Test
    public void aCancelledOrOfflineDownloadLeavesTheBookOffTheDevice() {
        BookStoreActivity store = openStore();
        MyDetailActivity detail = tap(store, row(store, 0).findViewById(R.id.cat_recycler), 0);
        View button = detail.findViewById(R.id.btnDownload);
        detail.findViewById(R.id.btnbackBook).performClick(); // before any download there is nothing to cancel
        assertTrue(button.isShown());
        synchronized (server) { // the stand-in's book routes wait for its lock: the user cancels while the book loads
            // The click starts the download, which blocks in the server while this thread holds
            // the lock; the back press then cancels it while it is still waiting.
            button.performClick();
            detail.findViewById(R.id.btnbackBook).performClick();
            await(() -> detail.findViewById(R.id.btnCloseBook).isShown()); // loopj cancels on a thread of its own
        }
        // After the cancel the button returns to its first label and the download panel is hidden
        // again.
        assertEquals("DOWNLOAD", text(detail, R.id.btnDownload));
        assertTrue(button.isShown() && !detail.findViewById(R.id.downloadPanel).isShown());

        // A null active network makes the app see no connection, so the next click shows a
        // snackbar instead of starting a download.
        shadowOf((ConnectivityManager) detail.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        button.performClick();
        // The snackbar's text view exists in the hierarchy only once the snackbar is shown, so
        // waiting for a non-null view waits for the message.
        await(() -> detail.findViewById(R.id.snackbar_text) != null);
        assertEquals("No internet connection", text(detail, R.id.snackbar_text));
        // Neither the cancelled download nor the offline attempt may leave a database record or a
        // book folder behind.
        assertFalse(PageWerkzApp.isBookinDB("b-planets") || new File(PageWerkzApp.getContentsDir(), "our_planets").exists());
    }

    @Test
    public void theStoreLoadsAgainAfterAPullAnEmptySearchOrAFailure() throws Exception {
        BookStoreActivity store = openStore();
        SwipeRefreshLayout pull = store.findViewById(R.id.swipeRefreshLayout);
        pullToRefresh(pull);
        // The gesture sets the refreshing flag at once; the awaited reply clears it again.
        assertTrue(pull.isRefreshing());
        await(() -> !pull.isRefreshing());
        assertEquals("2 books available", text(store, R.id.booksCount));

        // Opens the search mode once; send reuses it for several queries without going back in
        // between.
        store.findViewById(R.id.ib_search).performClick();
        assertEquals("No results found", send(store, "dinosaur", R.id.txtNoBooks));
        assertEquals("1 : result", send(store, "whales", R.id.booksCount)); // with no message left over it
        // The no-results view from the previous query must be hidden once a search finds books.
        assertFalse(store.findViewById(R.id.txtNoBooks).isShown());

        // Invalidates the signed-in session on the server, so the next request is answered as
        // unauthorized.
        server.expireSessions("student@school.test");
        assertEquals("Unauthorized. Please log in again.", send(store, "planets", R.id.snackbar_text));
        // After the failure the search view stays open and the progress bar is hidden, so the user
        // can search again.
        assertTrue(store.searchView.isShown() && !store.findViewById(R.id.pBar).isShown());
        store.findViewById(R.id.ib_back).performClick(); // loads all books again, and fails
        await(() -> !store.findViewById(R.id.pBar).isShown());
        // Even the failed reload must hide the bar and leave the search button enabled.
        assertTrue(store.findViewById(R.id.ib_search).isEnabled());
    }

    @Test
    public void aStoreOpenedOfflineLoadsWhenTheConnectionReturns() {
        MainActivity main = readingRoom("student@school.test", "student123").get();
        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the store has been opened
        // offline.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        main.findViewById(R.id.btnBookStore).performClick();
        BookStoreActivity store = next(main, BookStoreActivity.class);
        // Opened without a network, the store shows its offline view instead of loading.
        assertTrue(store.findViewById(R.id.offlineView).isShown());

        shadowOf(network).setActiveNetworkInfo(online);
        // The broadcast reaches the store's connectivity receiver, which loads again now that a
        // network is set.
        store.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Two category rows in searchFrame mark the end of the load.
        await(() -> ((ViewGroup) store.findViewById(R.id.searchFrame)).getChildCount() == 2);
        assertEquals("2 books available", text(store, R.id.booksCount));
        assertFalse(store.findViewById(R.id.txtNoBooks).isShown());
        store.findViewById(R.id.ib_search).performClick();
        // Three chips show that the tag list also loaded after the connection returned.
        await(() -> ((ViewGroup) store.findViewById(R.id.chip_cloud)).getChildCount() == 3);
    }

    /**
     * Signs in as the student, taps the store button, follows the started intent and waits for the
     * first load to finish.
     */
    private BookStoreActivity openStore() {
        MainActivity main = readingRoom("student@school.test", "student123").get();
        main.findViewById(R.id.btnBookStore).performClick();
        BookStoreActivity store = next(main, BookStoreActivity.class);
        await(() -> !store.findViewById(R.id.pBar).isShown());
        return store;
    }

    /**
     * Searches as a user does (the search button, tag chips, the query, the keyboard's search key),
     * then goes back; returns the message shown and the titles found.
     */
    private List<String> search(BookStoreActivity store, String query, String... tags) {
        store.findViewById(R.id.ib_search).performClick();
        ViewGroup chips = store.findViewById(R.id.chip_cloud);
        // The tag chips load on their own, so the loop below waits until all three are present.
        await(() -> chips.getChildCount() == 3);
        for (int i = 0; i < chips.getChildCount(); i++) {
            // Only chips whose label is among the given tags are clicked; with no tags, no chip is
            // selected.
            if (Arrays.asList(tags).contains(((TextView) chips.getChildAt(i)).getText().toString())) {
                chips.getChildAt(i).performClick();
            }
        }
        // Passing false only sets the query; the editor action that follows submits it, as the
        // keyboard's search key does.
        store.searchView.setQuery(query, false);
        ((TextView) store.searchView.findViewById(R.id.search_src_text)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> !store.findViewById(R.id.pBar).isShown());
        List<String> found = new ArrayList<>();
        // The first entry is the count text while it is visible, otherwise the no-results text.
        found.add(text(store, store.findViewById(R.id.booksCount).isShown() ? R.id.booksCount : R.id.txtNoBooks));
        for (int i = 0; i < ((ViewGroup) store.findViewById(R.id.searchFrame)).getChildCount(); i++) {
            found.addAll(titles(store, i));
        }
        // Back leaves the search mode and reloads the whole store; the wait makes the next search
        // start from a loaded screen.
        store.findViewById(R.id.ib_back).performClick();
        await(() -> !store.findViewById(R.id.pBar).isShown());
        return found;
    }

    /** Types the query, presses the keyboard's search key and returns the text of the view that answers. */
    private String send(BookStoreActivity store, String query, int answer) {
        // Unlike search, this neither opens the search mode nor goes back, so the caller must
        // already have clicked ib_search.
        store.searchView.setQuery(query, false);
        ((TextView) store.searchView.findViewById(R.id.search_src_text)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // shown also accepts a null view, which is what a snackbar answer is until it is
        // displayed.
        await(() -> shown(store.findViewById(answer)) && !store.findViewById(R.id.pBar).isShown());
        return text(store, answer);
    }

    /**
     * A finger's pull down the list from its top. The list asks for a refresh when its spinner has
     * moved into place; Robolectric moves it but does not end the move as Android's drawing does,
     * so the test ends it.
     */
    private static void pullToRefresh(SwipeRefreshLayout list) throws Exception {
        long now = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        // The finger goes down at y=1 in the middle of the list's width, so the pull starts at the
        // very top.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        for (int step = 1; step <= 10; step++) {
            // Ten moves 20 ms apart cover the height in tenths; for a 500 px list the finger
            // passes y=51, 101, and so on to 501.
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, MotionEvent.ACTION_MOVE, x, 1 + list.getHeight() * step / 10f, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 220, MotionEvent.ACTION_UP, x, 1 + list.getHeight(), 0));
        // Advancing the main looper 300 ms runs the spinner's move into place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // onAnimationEnd is protected on View, so it is reached through reflection with
        // setAccessible.
        Method ended = View.class.getDeclaredMethod("onAnimationEnd");
        ended.setAccessible(true);
        ended.invoke(list.getChildAt(1)); // the spinner
    }

    private static View row(BookStoreActivity store, int index) {
        return ((ViewGroup) store.findViewById(R.id.searchFrame)).getChildAt(index);
    }

    /**
     * Collects the titles shown in the book list of one category row.
     */
    private List<String> titles(BookStoreActivity store, int row) {
        RecyclerView books = row(store, row).findViewById(R.id.cat_recycler);
        await(() -> books.getChildCount() == books.getAdapter().getItemCount());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < books.getChildCount(); i++) {
            titles.add(title(books, i));
        }
        return titles;
    }
}
