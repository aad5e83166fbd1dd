/*
 * Tests of the app's own upkeep: unpacking the bundled runtime library on first run and after an
 * upgrade, the start-up and daily version checks, and the quick guide. Library tests compare the
 * MD5 of the bundled main.zip asset with the hash the app stores, check extracted files, and check
 * that no file handles stay open. Version checks set the installed version or the stored update
 * type, start the app, then read the UpdateCheckerDialog fragment's dialog after idling the main
 * looper. The daily check is run by building the job service and calling onStartJob with the
 * scheduler's first pending job.
 */
package com.galnovel.android.store.sctc;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.galnovel.android.store.sctc.activity.MainActivity;
import com.galnovel.android.store.sctc.activity.PagerActivity;
import com.galnovel.android.store.sctc.services.UpdateCheckerJobServices;
import com.galnovel.android.store.sctc.utils.Utality;
import com.galnovel.library.PageWerkzApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the app itself: installing the book runtime library, update checks, the quick guide. */
public class AppSetupTest extends AppTestBase {

    @Test
    public void firstRunInstallsTheBundledLibrary() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent onboarding = shadowOf(main).getNextStartedActivity();
        // Setting up the onboarding activity is what the library install is checked against.
        Robolectric.buildActivity(PagerActivity.class, onboarding).setup();

        assertTrue(new File(PageWerkzApp.getLibraryDir(), "main/pagewerkz.js").exists());
        assertTrue(new File(PageWerkzApp.getLibraryDir(), "user-progress/index.html").exists());
        // The archive is removed once extracted.
        assertFalse(new File(PageWerkzApp.getLibraryDir(), "main.zip").exists());
        assertEquals(assetMd5("main.zip"), Utality.readHashforLibrary());
        assertEquals(0, openFiles(PageWerkzApp.getLibraryDir()));

        // A copy holding only the first half of main.zip cannot be unpacked; extract must report
        // false and leave no handle on it open.
        File cutShort = new File(PageWerkzApp.getAppContext().getCacheDir(), "cut-short.zip");
        try (InputStream in = PageWerkzApp.getAppContext().getAssets().open("main.zip")) {
            byte[] whole = in.readAllBytes();
            Files.write(cutShort.toPath(), Arrays.copyOf(whole, whole.length / 2));
        }
        assertFalse(Utality.extract(cutShort, new File(PageWerkzApp.getLibraryDir())));
        assertEquals(0, openFiles(cutShort.getName()));
    }

    @Test
    public void upgradeExtractsTheLibraryAgain() throws Exception {
        File hash = new File(PageWerkzApp.getLibraryDir(), "main/hash.txt");
        hash.getParentFile().mkdirs();
        // A hash that differs from the bundled archive's, with version 2.5.6 stored, looks like an
        // install from an older release.
        Files.write(hash.toPath(), "md5-of-2.5.6".getBytes(StandardCharsets.UTF_8));
        PageWerkzApp.setFirstTimeLunch("yes");
        PageWerkzApp.setAppVersion("2.5.6");

        Robolectric.buildActivity(MainActivity.class).setup();
        ProgressDialog shown = null;
        // Keeps the last ProgressDialog shown, skipping other dialogs.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            shown = dialog instanceof ProgressDialog ? (ProgressDialog) dialog : shown;
        }
        // Copied into an effectively final variable so the lambda can use it.
        ProgressDialog extracting = shown;
        assertEquals("Extracting library", shadowOf(extracting).getMessage());
        await(() -> !extracting.isShowing());
        assertEquals(assetMd5("main.zip"), Utality.readHashforLibrary());
        assertTrue(new File(PageWerkzApp.getLibraryDir(), "main/pagewerkz.js").exists());
        // After extracting, the stored app version becomes the installed 2.5.7.
        assertEquals("2.5.7", PageWerkzApp.getAppVersion());
    }

    @Test
    public void startCheckForcesAnUpdateBelowTheMinimum() {
        Context app = PageWerkzApp.getAppContext();
        // An installed version of 2.4.9 sits below the minimum the server reports.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.4.9";
        startApp();
        // The first start only runs the check; update type 3 is what the test treats as forced.
        await(() -> PageWerkzApp.getUpdateType() == 3);

        // The second start shows the stored result: quit instead of cancel, plus the alert text.
        Dialog dialog = updateDialog(startApp());
        assertTrue(dialog.findViewById(R.id.btn_quit_update_checker).isShown());
        assertFalse(dialog.findViewById(R.id.btn_cancel_update_checker).isShown());
        assertTrue(dialog.findViewById(R.id.tv_update_alert_update_checker).isShown());
        // A touch outside the dialog at (-50, -50) must not close a forced update.
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -50, -50, 0));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void dailyJobOffersAnOptionalUpdateOnTheAccountTab() {
        PageWerkzApp.setUpdateType(0);
        startApp();
        // The start-up scheduled the daily job; its first pending job supplies the id and extras
        // passed to the service.
        JobInfo job = PageWerkzApp.getAppContext().getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        UpdateCheckerJobServices service = Robolectric.setupService(UpdateCheckerJobServices.class);
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null));
        await(() -> shadowOf(service).getIsJobFinished());
        // The daily check stores update type 2, the optional case.
        assertEquals(2, PageWerkzApp.getUpdateType());

        MainActivity main = startApp();
        Dialog atStart = updateDialog(main);
        // Cancel dismisses the start-up dialog; idling lets the dismissal finish.
        atStart.findViewById(R.id.btn_cancel_update_checker).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(atStart.isShowing());
        // The account tab's link opens the same dialog again with the new version's notes and no
        // quit button.
        main.findViewById(R.id.tv_update_client_account_fragment).performClick();
        Dialog dialog = updateDialog(main);
        assertEquals("Latest version: 2.6.0", text(dialog, R.id.tv_latest_version));
        assertEquals("What's new in 2.6.0\n\nFaster page turns\nAnswers are kept while offline", text(dialog, R.id.tv_what_news));
        assertFalse(dialog.findViewById(R.id.btn_quit_update_checker).isShown());
    }

    @Test
    public void quickGuideOpensAndCloses() throws Exception {
        MainActivity main = startApp();
        main.findViewById(R.id.btnQuickGuide).performClick();
        Dialog guide = ShadowDialog.getLatestDialog();
        WebView page = guide.findViewById(R.id.eulawebView);
        // The shadow WebView only records the URL, so the asset is opened to prove the page
        // exists.
        assertEquals("file:///android_asset/quick_guide/index.html", shadowOf(page).getLastLoadedUrl());
        main.getAssets().open("quick_guide/index.html").close();
        guide.findViewById(R.id.btnCloseQG).performClick();
        assertFalse(guide.isShowing());
    }

    private Dialog updateDialog(MainActivity main) {
        // Idling lets the fragment transaction run, so its dialog exists; with no fragment by that
        // tag the call throws a NullPointerException.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("UpdateCheckerDialog")).getDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String assetMd5(String asset) throws Exception {
        // The asset is hashed in 8 KB chunks rather than read whole.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        try (InputStream in = PageWerkzApp.getAppContext().getAssets().open(asset)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                md5.update(buffer, 0, read);
            }
        }
        // BigInteger(1, …) reads the digest as positive and %032x pads leading zeros, so a digest
        // starting with byte 0x0a still gives "0a…" in 32 hex digits.
        return String.format("%032x", new java.math.BigInteger(1, md5.digest()));
    }
}
