/*
 * Checks that reading pages earns a learning reward, which a pop-up web view shows with the right
 * query. It also checks that the progress page gets the reading totals through the page-script
 * bridge as a JSON answer.
 */
package com.galnovel.android.store.sctc;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.galnovel.android.store.sctc.activity.BookActivity;
import com.galnovel.library.PageWerkzApp;

import org.apache.cordova.PageScript;
import org.json.JSONException;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Learning rewards (Carrotz): earned by reading, shown as they come and on the progress page. */
public class RewardsTest extends BookScreens {

    @Test
    public void earnAndViewLearningRewards() throws JSONException {
        BookActivity reader = openNewBook(readingRoom("student@school.test", "student123").get(), 0).get();
        reader.findViewById(R.id.btnReject).performClick();
        reader.findViewById(R.id.btnReject).performClick(); // the second page read earns the seed's first reward
        View reward = reader.findViewById(R.id.viewContainer);
        // The reward pop-up appears asynchronously, so the test waits until it is shown.
        await(reward::isShown);
        String item = loaded(reader, R.id.webViewCarrotz);
        // The pop-up loads a local page from the library folder. Its query carries the user, the
        // reward name, the cover address encoded with Uri.encode, and the language.
        assertTrue(item, item.startsWith("file://" + PageWerkzApp.getLibraryDir() + "user-progress/item.html?username=student@school.test&"));
        assertTrue(item, item.endsWith("&name=Moon%20Walker&imageUrl=" + Uri.encode(server.baseUrl() + "covers/our_planets.png") + "&lang=en"));
        reader.findViewById(R.id.btnCloseCarrotz).performClick();
        assertFalse(reward.isShown());

        reader.findViewById(R.id.btnCarrotz).performClick();
        assertTrue(reader.findViewById(R.id.viewContainer1).isShown());
        assertTrue(loaded(reader, R.id.webViewCarrotz1).contains("user-progress/index.html?username=student@school.test&"));
        // The call returns null at once; the answer arrives later in PageScript.lastAnswer as
        // "ok:" followed by JSON.
        assertEquals(null, PageScript.call(reader, "getGameificationData", "getresponse")); // as the progress page asks
        await(() -> PageScript.lastAnswer != null);
        // The totals match this test: two pages read, one book downloaded, and one reward.
        assertEquals("ok:{\"items\":[],\"invalid\":[],\"pagesRead\":2,\"booksDownloaded\":1,\"rewards\":[\"Moon Walker\"]}",
                PageScript.lastAnswer);
    }

    /**
     * Returns the last address the shadow recorded for the web view; the page is never rendered.
     */
    private static String loaded(BookActivity reader, int id) {
        return shadowOf((WebView) reader.findViewById(id)).getLastLoadedUrl();
    }
}
