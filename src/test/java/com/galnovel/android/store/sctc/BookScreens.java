package com.galnovel.android.store.sctc;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnovel.android.store.sctc.activity.BookActivity;
import com.galnovel.android.store.sctc.activity.MainActivity;
import com.galnovel.android.store.sctc.activity.MyDetailActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the book jobs' tests: they follow the screens the app starts, on a device with room for books. */
public abstract class BookScreens extends AppTestBase {

    @Before
    public void deviceHasRoom() {
        // Robolectric's device reports no free space, which a download checks on every progress tick.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
    }

    /** Signs in; the app then restarts its main screen, which opens on the reading room. */
    protected ActivityController<MainActivity> readingRoom(String username, String password) {
        return started(signIn(username, password), MainActivity.class);
    }

    /** The screen that from started last, created and shown. */
    protected static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the intent, so each started screen is followed once; the
        // class check fails early if the app started a different screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() creates, starts, resumes and shows the screen.
        return Robolectric.buildActivity(type, intent).setup();
    }

    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        return started(from, type).get();
    }

    /** Back on a screen after the one it opened has closed: Android stops and restarts it in between. */
    protected static void back(ActivityController<?> screen) {
        // Called on the earlier screen's controller. The order follows Android's lifecycle for a
        // screen coming back to the front.
        screen.pause().stop().restart().resume();
    }

    /** Taps the cover at position in the book list; returns the details screen it opens. */
    protected MyDetailActivity tap(Activity from, RecyclerView books, int position) {
        // Positions count laid-out children, not adapter items, so this waits until the list has
        // bound that many.
        await(() -> books.getChildCount() > position);
        books.getChildAt(position).performClick();
        return next(from, MyDetailActivity.class);
    }

    /** Presses the details screen's download (or update) button and waits until the book can be opened. */
    protected void download(MyDetailActivity detail) {
        Button button = detail.findViewById(R.id.btnDownload);
        button.performClick();
        // The button's text is the signal. A download that never reaches OPEN fails the await
        // after 10 s.
        await(() -> button.getText().toString().equals("OPEN"));
    }

    /** Downloads the book at position among the new books and opens it from its details screen. */
    protected ActivityController<BookActivity> openNewBook(Activity room, int position) {
        MyDetailActivity detail = tap(room, room.findViewById(R.id.rvNewBooks), position);
        download(detail);
        // The same button now reads OPEN, so this second click opens the book.
        detail.findViewById(R.id.btnDownload).performClick();
        return started(detail, BookActivity.class);
    }

    protected static String title(RecyclerView books, int position) {
        return text(books.getChildAt(position), R.id.txtTitle);
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
