/*
 * Calls the page-script bridge of an open book reader directly through PageScript.call and checks
 * each action's reply. The reply is null for actions that only act, "ok:" followed by a value, or
 * "error:" followed by a message. Before each test the device ID is set and a student opens the
 * first new book in the reading room, so values such as user ID, book ID and first page come from
 * that account and book. Besides the replies, the tests check side effects on the reader:
 * activities it starts, views it shows or hides, web view reloads, toasts, and whether it
 * finishes.
 */
package com.galnovel.android.store.sctc;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;

import com.galnovel.android.store.sctc.activity.BookActivity;
import com.galnovel.android.store.sctc.activity.SecondWebViewActivity;
import com.galnovel.android.store.sctc.activity.TocActivity;
import com.galnovel.library.PageWerkzApp;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.apache.cordova.PageScript.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page script's questions and commands to the open book (PhysicsFirstPlugin): helper browsers, then the rest by area. */
public class PageScriptTest extends BookScreens {

    /**
     * A new reader is opened for each test by openABook.
     */
    private BookActivity reader;

    @Before
    public void openABook() {
        PageWerkzApp.setUUID("device-1"); // as the first launch stores it; startApp skips that launch
        // Signs in as the student and opens new book 0; get() is the running reader activity.
        reader = openNewBook(readingRoom("student@school.test", "student123").get(), 0).get();
    }

    @Test
    public void openAPopUpPageAndCloseIt() throws JSONException {
        // The argument is a page file, then a second field; without the second field the call
        // fails, as readerChromeAndHelperBrowsers shows.
        assertNull(call(reader, "showBrowser", "pl-guide.html,0"));
        SecondWebViewActivity popUp = next(reader, SecondWebViewActivity.class);
        // The page resolves under the contents directory inside the open book's folder.
        assertEquals("file://" + PageWerkzApp.getContentsDir() + "our_planets/pl-guide.html",
                shadowOf((WebView) popUp.findViewById(R.id.webviewSecond)).getLastLoadedUrl());
        // closeBrowser is called on the reader, yet it finishes the pop-up activity.
        call(reader, "closeBrowser", "");
        assertTrue(popUp.isFinishing());
    }

    @Test
    public void openAnExternalLink() throws JSONException {
        String link = server.baseUrl() + "planets.html";
        // The leading space is trimmed before use: the view intent's data equals the link without
        // it.
        assertNull(call(reader, "openExternalBrowser", " " + link));
        // The reader does not open the link directly; it wraps a VIEW intent in a chooser with a
        // title.
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals("Open link with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link, view.getDataString());
    }

    @Test
    public void sessionAndEnvironmentValues() throws JSONException {
        assertEquals("ok:Log Success", call(reader, "log", "page ready"));
        // An empty log message is reported as a failure.
        assertEquals("error:Log Fail", call(reader, "log", ""));
        assertTrue(call(reader, "getUserID").startsWith("error:")); // every action reads a first argument
        assertEquals("ok:u-student", call(reader, "getUserID", ""));
        assertEquals("ok:student@school.test", call(reader, "getUsername", ""));
        assertEquals("ok:2", call(reader, "getUserType", ""));
        assertEquals("ok:" + PageWerkzApp.getToken(), call(reader, "getToken", ""));
        assertEquals("ok:device-1", call(reader, "getDeviceID", ""));
        // The server time is only checked to be a signed integer.
        assertTrue(call(reader, "getServerTime", "").matches("ok:-?\\d+"));
        assertEquals("ok:" + server.baseUrl(), call(reader, "getApiBaseUrl", ""));
        assertEquals("ok:" + BuildConfig.VERSION_NAME, call(reader, "getAppVersion", ""));
        // Robolectric's default active network reports connected, so the check answers true.
        assertEquals("ok:true", call(reader, "checkOnline", ""));
        assertEquals("ok:" + PageWerkzApp.getContentsDir(), call(reader, "getContentsDirectory", ""));
        assertEquals("ok:" + PageWerkzApp.getSyncDir(), call(reader, "getSyncDirectory", ""));
    }

    @Test
    public void bookPageAndActivityContext() throws JSONException {
        assertEquals("ok:b-planets", call(reader, "getBookID", ""));
        assertEquals("ok:0", call(reader, "getDirection", ""));
        assertEquals("ok:pl-intro", call(reader, "getSelectedPageID", ""));
        // The reader starts on the first page, so there is no previous page.
        assertEquals("error:getPreviousPageID Error", call(reader, "getPreviousPageID", ""));
        // btnReject moves forward one page, so the intro page becomes the previous one.
        reader.findViewById(R.id.btnReject).performClick();
        assertEquals("ok:pl-sun", call(reader, "getSelectedPageID", ""));
        assertEquals("ok:pl-intro", call(reader, "getPreviousPageID", ""));
        assertEquals("ok:c-5a", call(reader, "getClassID", ""));
        assertEquals("error:getSelectedActivity Error", call(reader, "getSelectedActivity", ""));
        assertEquals("ok:0", call(reader, "isEnableSoundingBoard", ""));
        // This reply is "error:" with an empty message.
        assertEquals("error:", call(reader, "isAssignOpening", "u-student:u-other,ACT1"));
        assertEquals("ok:false", call(reader, "isLiveBookView", ""));
        // Outside a live view, the user ID is an empty value rather than an error.
        assertEquals("ok:", call(reader, "liveBookUserID", ""));
    }

    @Test
    public void readerChromeAndHelperBrowsers() throws JSONException {
        // The reader's web view is a static field and stays hidden until the page script reports
        // finishLoading.
        assertFalse(BookActivity.webview.isShown());
        assertNull(call(reader, "finishLoading", ""));
        assertTrue(BookActivity.webview.isShown());
        call(reader, "openSoundingBoard", "");
        // The sounding board hides the next-page button while it is open; closing it shows the
        // button again.
        assertEquals(View.GONE, reader.findViewById(R.id.btnReject).getVisibility());
        call(reader, "closeSoundingBoard", "");
        assertTrue(reader.findViewById(R.id.btnReject).isShown());
        // The reload count is read first so that exactly one more reload can be asserted.
        int reloads = shadowOf(BookActivity.webview).getReloadInvocations();
        call(reader, "reloadBrowser", "");
        assertEquals(reloads + 1, shadowOf(BookActivity.webview).getReloadInvocations());
        call(reader, "navigationButton", "");
        // next fails the test unless the contents screen was started.
        next(reader, TocActivity.class);

        assertEquals("error:Show Browser Error", call(reader, "showBrowser", "pl-guide.html"));
        // The two-field form of the jump is refused; followALinkToAPageInAnotherBook passes three
        // fields.
        assertEquals("error:Show PageJump Error", call(reader, "pageJumpOtherbook", "b-ocean,'3'"));
        // A null active network makes the app offline, so opening the link shows a toast instead
        // of a chooser.
        shadowOf((ConnectivityManager) reader.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        call(reader, "openExternalBrowser", server.baseUrl());
        assertEquals("This feature requires an internet connection.", ShadowToast.getTextOfLatestToast());
        // This action finishes the reader itself.
        call(reader, "fullscreencloseButton", "");
        assertTrue(reader.isFinishing());
    }
}
