/*
 * Checks the teacher's live books and the teacher portal on a large screen. The live-book test
 * loads offline first, goes back online and retries from the snackbar. It then walks from the
 * class list to a book's students, downloads the book, and switches the reader between students by
 * calling the spinner's listener directly. The portal test hosts the portal fragment in a bare
 * activity and checks that the server accepts the token and API key from the loaded address's
 * fragment. tab, used by other tests, selects a main-screen tab by position.
 */
package com.galnovel.android.store.sctc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.galnovel.android.store.sctc.activity.BookActivity;
import com.galnovel.android.store.sctc.activity.LiveBookDetailActivity;
import com.galnovel.android.store.sctc.activity.MainActivity;
import com.galnovel.android.store.sctc.fragment.PortalFragment;
import com.galnovel.android.store.sctc.livebook.livebookfragment.LiveBookFragment;
import com.galnovel.library.PageWerkzApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

import static com.galnovel.android.store.sctc.AccountTest.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The teacher's live books (watching the students' work) and the teacher portal, on a tablet. */
@Config(qualifiers = "large")
public class TeacherTest extends BookScreens {

    @Test
    public void watchTheStudentsOfAClassInALiveBook() {
        MainActivity main = readingRoom("teacher@school.test", "teacher123").get();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the active network so it can be restored after the offline load.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null); // the live books first load offline; back online, the teacher retries
        tab(main, 2);
        assertTrue(main.getCurrentFragment() instanceof LiveBookFragment);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        View liveBook = main.findViewById(R.id.rootLiveBook);
        // The offline load leaves a snackbar with a retry action, and the test waits until its
        // action view exists.
        await(() -> liveBook.findViewById(R.id.snackbar_action) != null);
        liveBook.findViewById(R.id.snackbar_action).performClick();
        ViewGroup classes = main.findViewById(R.id.liveBooks);
        // Each of the two class rows holds its own book list; the first class has two books.
        await(() -> classes.getChildCount() == 2);
        assertEquals(View.VISIBLE, classes.getVisibility());
        assertEquals("CLASS 5A", text(classes.getChildAt(0), R.id.btnCatName));
        assertEquals("2", text(classes.getChildAt(0), R.id.btnCount));
        assertEquals("CLASS 6B", text(classes.getChildAt(1), R.id.btnCatName));
        RecyclerView books = classes.getChildAt(0).findViewById(R.id.cat_recycler);
        await(() -> books.getChildCount() == 2);
        assertEquals("Our Planets", title(books, 0));

        books.getChildAt(0).performClick();
        LiveBookDetailActivity detail = next(main, LiveBookDetailActivity.class);
        assertEquals("Class 5A", text(detail, R.id.txtClassName));
        RecyclerView students = detail.findViewById(R.id.userRecycler);
        await(() -> students.getChildCount() == 2);
        assertEquals("Sam Student", text(students.getChildAt(0), R.id.txtAvatarName));
        assertEquals("Toni Two", text(students.getChildAt(1), R.id.txtAvatarName));
        detail.findViewById(R.id.btnDownload).performClick();
        // The download records the book in the device database, which the test polls by its id.
        await(() -> PageWerkzApp.isBookinDB("b-planets"));

        students.getChildAt(1).performClick();
        // Android reports the student spinner's selection once, on its first layout and on each pick;
        // Robolectric's spinner reports the reader's own setSelection of it again, without end. So
        // the test takes the reader's listener off the spinner and reports to it itself.
        ActivityController<BookActivity> opening = Robolectric.buildActivity(BookActivity.class,
                shadowOf(detail).getNextStartedActivity()).create();
        // Only create has run so far; the listener it set on the spinner is taken off before the
        // reader starts.
        Spinner pick = opening.get().findViewById(R.id.spnUserList);
        AdapterView.OnItemSelectedListener listener = pick.getOnItemSelectedListener();
        pick.setOnItemSelectedListener(null);
        BookActivity reader = opening.start().postCreate(null).resume().visible().get();
        // Reports position 1, the second student, and the reader then fetches that student's
        // synced answers.
        listener.onItemSelected(pick, null, 1, 1);
        File tonisWork = new File(PageWerkzApp.getSyncDir() + "our_planets/u-twoschools/userDB/Answers_ACT1.db");
        await(tonisWork::exists); // what Toni synced from her device
        assertEquals(7, AnswersTest.total(tonisWork));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.liveBookBar).getVisibility());

        listener.onItemSelected(pick, null, 0, 0); // the teacher picks Sam
        await(() -> PageWerkzApp.getSelectedUserID().equals("u-student"));
        assertEquals("student@school.test", PageWerkzApp.getLiveBookUserName());
        // Picking the first student sets the selected user and live-book user name, and brings
        // that student's sync.db onto the device.
        assertTrue(new File(PageWerkzApp.getSyncDir() + "our_planets/u-student/sync.db").exists());
    }

    @Test
    public void theTeacherPortalOpensSignedIn() throws IOException {
        signIn("teacher@school.test", "teacher123");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow adds the fragment at once, so its web view has already loaded the portal when
        // the next line reads it.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PortalFragment()).commitNow();
        String url = shadowOf((WebView) host.findViewById(R.id.setting_webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.baseUrl() + "teacherportal/index.html#/?username=teacher@school.test&"));

        // The page's script: its address's fragment signs it in.
        Uri hash = Uri.parse(Uri.parse(url).getFragment().substring(1));
        // Fetches the portal page without its fragment and checks the page text.
        assertTrue(read(http("GET", url.substring(0, url.indexOf('#')), null)).contains("Teacher portal"));
        // The awaiting-review request returns 200 when it carries the fragment's token and API key
        // as headers.
        assertEquals(200, http("GET", server.baseUrl() + "api/review/awaiting", null,
                "PASSWORD", hash.getQueryParameter("token"), "APIKEY", hash.getQueryParameter("apikey")).getResponseCode());
    }

    /** Selects the main screen's tab at the position, as a tap on it does. */
    static MainActivity tab(MainActivity main, int position) {
        ((TabLayout) main.findViewById(R.id.tabs_main)).getTabAt(position).select();
        // Returns the same activity so callers can chain, as in tab(main, 3).findViewById(...).
        return main;
    }

    private static String read(java.net.HttpURLConnection connection) throws IOException {
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole body
        // as one token.
        return new Scanner(connection.getInputStream()).useDelimiter("\\A").next();
    }
}
