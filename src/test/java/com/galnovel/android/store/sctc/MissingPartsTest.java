/*
 * Checks two classes on their own, without a server: how many tabs TabsPagerAdapter offers as
 * PageWerkzApp's login settings change, and which listener call ParamChecker makes for each OAuth
 * redirect query.
 */
package com.galnovel.android.store.sctc;

import com.galnovel.android.store.sctc.adapter.TabsPagerAdapter;
import com.galnovel.android.store.sctc.oauth.OnOAuthListener;
import com.galnovel.android.store.sctc.oauth.ParamChecker;
import com.galnovel.library.PageWerkzApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.support.v4.app.FragmentActivity;

import static org.junit.Assert.assertEquals;

/** What the classes added beside the first commit decide themselves: the tab count, the OAuth redirect. */
@RunWith(RobolectricTestRunner.class)
public class MissingPartsTest {

    private int tabCount() {
        // A bare FragmentActivity only supplies a fragment manager; a new adapter on each call
        // reads the settings as they are at that moment.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        return new TabsPagerAdapter(activity.getSupportFragmentManager()).getCount();
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void tabCountFollowsTheLoginState() {
        // With no token set, only one tab is offered.
        assertEquals(1, tabCount());

        // A token and user type "2" give two tabs.
        PageWerkzApp.setToken("t");
        PageWerkzApp.setUserType("2");
        assertEquals(2, tabCount());

        // Type "4" with the live book flag gives three tabs, and the review flag adds a fourth.
        PageWerkzApp.setUserType("4");
        PageWerkzApp.setLiveBookFlag("true");
        assertEquals(3, tabCount());
        PageWerkzApp.setReviewFlag("true");
        assertEquals(4, tabCount());
    }

    @Test
    public void redirectGivesTheCodeOrARefusal() {
        // The builder records the calls in order, so a single assertion checks all three
        // redirects.
        final StringBuilder heard = new StringBuilder();
        ParamChecker checker = new ParamChecker(new OnOAuthListener() {
            @Override
            public void onAuthorized(String tmpToken) {
                heard.append("code:").append(tmpToken).append(' ');
            }

            @Override
            public void onRefused() {
                heard.append("refused ");
            }
        });
        // A code yields onAuthorized with its value; an error, and also an empty code, yield
        // onRefused.
        checker.onOAuthCallback("?code=abc123&state=x");
        checker.onOAuthCallback("?error=access_denied");
        checker.onOAuthCallback("?code=");
        assertEquals("code:abc123 refused refused ", heard.toString());
    }
}
