/*
 * Robolectric tests that sign a user in, open the main activity on its second tab and check the
 * account view: the book summary, the runtime library update, and the legal screen. accountTab
 * builds the main activity from the intent the app recorded as started, selects tab index 1 and
 * idles the main looper so the tab's views are filled before they are read. putBook saves a book
 * entry through Utality.saveBook and writes a zero-filled folder of a chosen size under the
 * contents directory, so the summary has a count and a size to show. Asynchronous work is waited
 * on with await, never with fixed sleeps.
 */
package com.galnovel.android.store.sctc;

import android.app.Dialog;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.webkit.WebView;
import android.widget.TextView;

import com.galnovel.android.store.sctc.activity.LegacyActivity;
import com.galnovel.android.store.sctc.activity.MainActivity;
import com.galnovel.android.store.sctc.utils.Utality;
import com.galnovel.library.PageWerkzApp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs on the account tab of a signed-in user: the summary, the library update, the legal notice. */
public class AccountTabTest extends AppTestBase {

    @Test
    public void summaryCountsTheBooksOnTheDevice() {
        signIn("student@school.test", "student123");
        putBook("b-algebra", "algebra", 2);
        MainActivity main = accountTab();
        assertEquals("student@school.test", text(main, R.id.tv_user_email));
        // One saved book of 2 MB gives the count "1" and the singular label "Book" with "~2MB".
        assertEquals("1", text(main, R.id.numLocalBooks));
        assertEquals("Book on device [~2MB]", text(main, R.id.txtLocalBooks));

        // A second user signs in within the same test, so the expected figures show what the
        // summary keeps or drops across users.
        PageWerkzApp.logout();
        signIn("teacher@school.test", "teacher123");
        putBook("b-physics", "physics", 1);
        putBook("b-chemistry", "chemistry", 0);
        main = accountTab();
        assertEquals("teacher@school.test", text(main, R.id.tv_user_email));
        assertEquals("2", text(main, R.id.numLocalBooks));
        // The expected ~3MB is 2 + 1 + 0: the first user's 2 MB folder stays in the contents
        // directory and counts toward the size, while the count of 2 covers only this user's saved
        // entries.
        assertEquals("Books on device [~3MB]", text(main, R.id.txtLocalBooks));
    }

    @Test
    public void pluginLibraryUpdatesFromTheServer() throws Exception {
        signIn("student@school.test", "student123");
        MainActivity main = accountTab();
        // The update link is waited for until it is shown, as a user could only tap it then.
        await(() -> shown(main.findViewById(R.id.tv_update_plugin_account_fragment)));
        main.findViewById(R.id.tv_update_plugin_account_fragment).performClick();
        // The update counts as done once the library hash on disk equals PageWerkzApp.md5.
        await(() -> PageWerkzApp.md5.equals(Utality.readHashforLibrary()));
        // The progress dialog is told apart from other shown dialogs by holding progressBar2; it
        // must have been shown and now be closed.
        assertTrue(ShadowDialog.getShownDialogs().stream() // the progress dialog was shown, and is dismissed
                .anyMatch(progress -> progress.findViewById(R.id.progressBar2) != null && !progress.isShowing()));
        // The extracted archive's marker file shows the new library replaced the installed one.
        File marker = new File(PageWerkzApp.getLibraryDir(), "main/version.txt");
        assertEquals("library 2026.1", new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8));
        assertEquals(0, openFiles("_handled")); // the downloaded zip, hashed and extracted
    }

    @Test
    public void aFailedLibraryUpdateClosesItsProgressDialog() {
        signIn("student@school.test", "student123");
        MainActivity main = accountTab();
        await(() -> shown(main.findViewById(R.id.tv_update_plugin_account_fragment)));
        // the library folder is gone (the device's storage was cleared), so the download can't be unpacked
        assertTrue(new File(PageWerkzApp.getLibraryDir()).renameTo(new File(PageWerkzApp.getAppFilesDir(), "library-gone")));
        main.findViewById(R.id.tv_update_plugin_account_fragment).performClick();
        await(() -> ShadowDialog.getShownDialogs().stream()
                .anyMatch(progress -> progress.findViewById(R.id.progressBar2) != null && !progress.isShowing()));
        // After the failed update the link stays shown.
        assertTrue(shown(main.findViewById(R.id.tv_update_plugin_account_fragment)));
    }

    @Test
    public void legalNoticeShowsTheEula() throws Exception {
        signIn("student@school.test", "student123");
        accountTab().findViewById(R.id.btn_Legacy).performClick();
        // The legal screen is built from the intent the app's main activity recorded, not from the
        // local main activity.
        LegacyActivity legal = Robolectric.buildActivity(LegacyActivity.class,
                shadowOf(PageWerkzApp.getMainActivity()).getNextStartedActivity()).setup().get();
        legal.findViewById(R.id.btnEula).performClick();
        Dialog eula = ShadowDialog.getLatestDialog();
        WebView page = eula.findViewById(R.id.eulawebView);
        assertEquals("file:///android_asset/PageWerkzEULA.html", shadowOf(page).getLastLoadedUrl());
        // The shadow WebView only records the URL it was asked for, so the asset is opened here to
        // prove the page exists, then closed.
        legal.getAssets().open("PageWerkzEULA.html").close();
        ((android.support.v7.app.AlertDialog) eula).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // An AlertDialog's button dismisses it through a handler message, so the main looper is
        // idled before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(eula.isShowing());
        legal.findViewById(R.id.btnCloseSetting).performClick();
        assertTrue(legal.isFinishing());
    }

    /** The MainActivity the sign-in started, on its Account tab. */
    static MainActivity accountTab() {
        // Needs a start intent recorded on the app's main activity, as a sign-in leaves one;
        // without it the build gets a null intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(PageWerkzApp.getMainActivity()).getNextStartedActivity()).setup().get();
        ((TabLayout) main.findViewById(R.id.tabs_main)).getTabAt(1).select();
        // Idling runs the work posted by the tab switch, so the account fragment's text views are
        // set before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** A downloaded book as the app keeps it: its store entry saved to the user's database, and its folder. */
    static void putBook(String idBook, String folder, int megabytes) {
        try {
            // org.json accepts the single quotes; the Classes value is a JSON string that itself
            // holds an array. The id and folder are pasted in unescaped, so they must not contain
            // quotes.
            Utality.saveBook(new JSONObject("{'idBook':'" + idBook + "','Book':'" + folder + "','Version':'1',"
                    + "'Url':'books/" + folder + ".zip','Color':'3','ImageUrl':'','Thumbnail':'','NumPages':'12',"
                    + "'Visibality':'1','MD5':'','ReleaseDate':'2026-01-05','Size':'1','Description':'',"
                    + "'VersionReleaseDate':'2026-01-05','OnlineRequired':false,'MobileSupport':true,'ReadingMode':0,"
                    + "'FullscreenMode':0,'Classes':'[{\"name\":\"7A\",\"idClass\":\"c-7a\",\"endDate\":\"2026-12-31\"}]'}"));
            File dir = new File(PageWerkzApp.getContentsDir(), folder);
            dir.mkdirs();
            // megabytes << 20 is megabytes × 1,048,576 bytes, e.g. 2 → 2,097,152 zero bytes; the
            // shift overflows int from 2048 up.
            Files.write(new File(dir, "index.html").toPath(), new byte[megabytes << 20]);
        } catch (Exception e) {
            // Checked exceptions are rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    private static String text(MainActivity main, int id) {
        // Throws a ClassCastException if the id is not a TextView and a NullPointerException if
        // the view is absent.
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
