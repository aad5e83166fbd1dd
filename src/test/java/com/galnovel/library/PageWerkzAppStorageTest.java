/*
 * Runs PageWerkzApp's static calls in Robolectric's app sandbox: first its getters before any
 * setter, then initApp, deletion of the whole app files folder and ResetUserData, checking the
 * folders on disk after each step.
 */
package com.galnovel.library;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The settings' defaults the callers compare against, and the folders initApp() and the resets leave. */
@RunWith(RobolectricTestRunner.class)
public class PageWerkzAppStorageTest {

    @Test
    public void settingsStartWithTheValuesCallersCompareAgainst() {
        assertEquals("", PageWerkzApp.getToken());
        assertEquals("", PageWerkzApp.getUserID());
        assertEquals("", PageWerkzApp.getAppVersion());
        assertEquals("", PageWerkzApp.getFirstTimeLunch());
        assertEquals("", PageWerkzApp.getTokenExpiryDate());
        // Unlike the other unset settings above, which are empty strings, these two flags are the
        // string "false".
        assertEquals("false", PageWerkzApp.getLiveBookFlag());
        assertEquals("false", PageWerkzApp.getReviewFlag());
        assertFalse(PageWerkzApp.getIsGuest());
        assertTrue(PageWerkzApp.getApiBaseUrl().startsWith("https://"));
        assertEquals(4, PageWerkzApp.tabs.length);
    }

    @Test
    public void initAppBuildsTheFoldersAgainAfterAFactoryReset() {
        PageWerkzApp.initApp();
        String[] dirs = {PageWerkzApp.getLibraryDir(), PageWerkzApp.getContentsDir(),
                PageWerkzApp.getSyncDir() + "settings", PageWerkzApp.getDataDirectory()};
        for (String dir : dirs) {
            assertTrue(dir, new File(dir).isDirectory());
        }

        // Deleting the app files folder also removes the contents folder, so it lies inside it,
        // and initApp has to build the whole tree again.
        PageWerkzApp.recursiveDelete(new File(PageWerkzApp.getAppFilesDir()));
        assertFalse(new File(PageWerkzApp.getContentsDir()).exists());
        PageWerkzApp.initApp();
        for (String dir : dirs) {
            assertTrue(dir, new File(dir).isDirectory());
        }
    }

    @Test
    public void clearingAnswersKeepsTheSettingsDatabase() {
        PageWerkzApp.initApp();
        PageWerkzApp.setUserID("u1");
        // The settings database is named after the user id, here u1.db.
        File settings = new File(PageWerkzApp.getSyncDir() + "settings/u1.db");
        PageWerkzApp.copyFileFromAssets("setting.db", settings);
        File answers = new File(PageWerkzApp.getSyncDir() + "physics_v1/u1/userDB/Answers_ACT1.db");
        answers.getParentFile().mkdirs();
        // A non-empty subfolder under userDB means the reset must remove nested folders, because
        // File.delete fails on a directory that still holds entries.
        assertTrue(new File(answers.getParentFile(), "x").mkdir());

        PageWerkzApp.ResetUserData();

        assertFalse(new File(PageWerkzApp.getSyncDir() + "physics_v1/u1").exists());
        // The settings file still holds the bytes copied from the assets, so the reset leaves the
        // settings folder untouched.
        assertTrue(settings.length() > 0);
    }
}
