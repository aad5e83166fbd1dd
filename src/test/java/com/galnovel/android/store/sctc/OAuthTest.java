/*
 * Runs the OAuth sign-in end to end inside a Robolectric app and checks that an expired access
 * token is refreshed. The first test clicks the OAuth button, which starts the web-view activity
 * for a result. It then plays the browser by posting credentials to the URL in that intent, gives
 * the redirect to the web view's client, and passes the finished page's result back to the main
 * activity by hand. The second test gets a password-grant token, expires it on the server, and
 * checks that a service from OAuthServiceGenerator refreshes the token, stores it in preferences
 * and reuses it. Both tests read the app-wide session values in PageWerkzApp only after awaiting
 * the asynchronous work.
 */
package com.galnovel.android.store.sctc;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.galnovel.android.store.sctc.activity.MainActivity;
import com.galnovel.android.store.sctc.oauth.AccessToken;
import com.galnovel.android.store.sctc.oauth.OAuthClient;
import com.galnovel.android.store.sctc.oauth.OAuthServiceGenerator;
import com.galnovel.android.store.sctc.oauth.OAuthWebViewActivity;
import com.galnovel.library.PageWerkzApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import lms.AccountApi;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import static com.galnovel.android.store.sctc.AccountTest.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in through the OAuth sign-in service, and the refresh of its access token. */
public class OAuthTest extends AppTestBase {

    @Test
    public void signInThroughTheOAuthPage() throws Exception {
        MainActivity app = startApp();
        app.findViewById(R.id.btn_oauth_login).performClick(); // on the OAuth layout, which this build hides
        // The shadow records the intent passed to startActivityForResult, and the page activity is
        // built from that same intent so it receives the URL extra.
        ShadowActivity.IntentForResult opened = shadowOf(app).getNextStartedActivityForResult();
        OAuthWebViewActivity page = Robolectric.buildActivity(OAuthWebViewActivity.class, opened.intent).setup().get();

        // The browser's part: the user signs in on the authorize page, which redirects to the app's callback.
        String callback = http("POST", opened.intent.getStringExtra("URL"),
                "username=teacher%40school.test&password=teacher123").getHeaderField("Location");
        // The Robolectric WebView does no networking, so the test calls the client's
        // shouldOverrideUrlLoading itself with the redirect target, as a browser following the
        // Location header would.
        WebView web = page.findViewById(R.id.oauthWebView);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
        // The result code and intent are final only once the page has finished, after it has
        // handled the callback.
        await(page::isFinishing);
        Intent result = shadowOf(page).getResultIntent();
        // Robolectric does not route results between separately built activities, so the main
        // activity gets the result here; its own sign-in then runs asynchronously, hence the wait
        // for a non-empty token.
        shadowOf(app).receiveResult(opened.intent, shadowOf(page).getResultCode(), result);
        await(() -> !PageWerkzApp.getToken().isEmpty());

        assertEquals("u-teacher", PageWerkzApp.getUserID());
        assertEquals("4", PageWerkzApp.getUserType());
        // The token the app keeps in preferences must be the access token the page handed back
        // under EXTRA_TOKENS.
        assertEquals(((AccessToken) result.getSerializableExtra(OAuthWebViewActivity.EXTRA_TOKENS)).getAccessToken(),
                PageWerkzApp.getPrefToken());
    }

    /** The app's sign-in with a bearer token, as a service OAuthServiceGenerator signs and refreshes. */
    interface BearerSignIn {
        @FormUrlEncoded
        @POST("api/login/oauth")
        Call<ResponseBody> signIn(@Field("deviceId") String deviceId);
    }

    @Test
    public void anExpiredAccessTokenIsRefreshed() throws Exception {
        // Password grant, run synchronously; body() is the parsed token.
        AccessToken token = OAuthServiceGenerator.createService(OAuthClient.class).getFirstPriorityAccessToken(
                "student@school.test", "student123", BuildConfig.API_OAUTH_CLIENTID, BuildConfig.API_OAUTH_CLIENTSECRET,
                "password").execute().body();
        // Marks this account's tokens expired on the server, so the token just fetched no longer
        // passes.
        AccountApi.expireAccessTokens("student@school.test");

        // This overload takes the token and a context; the refreshed token it obtains is read back
        // through getPrefToken.
        BearerSignIn service = OAuthServiceGenerator.createService(BearerSignIn.class, token, PageWerkzApp.getAppContext());
        Response<ResponseBody> reply = service.signIn("device-1").execute();
        // A 200 despite the expired token means the refresh and the retry both happened inside
        // this one execute().
        assertEquals(200, reply.code());
        String refreshed = PageWerkzApp.getPrefToken();
        assertNotEquals(token.getAccessToken(), refreshed);
        // raw().request() is the last request actually sent, the retried one, so its header must
        // carry the new token.
        assertEquals("Bearer " + refreshed, reply.raw().request().header("Authorization"));
        // The service's next call sends the refreshed token at once: no 401, no second refresh.
        Response<ResponseBody> next = service.signIn("device-1").execute();
        assertEquals(200, next.code());
        // No prior response means this call got no 401 first and needed no retry.
        assertNull(next.raw().priorResponse());
        // The refresh also sets the oauth.loggedin flag in the app's private preferences file.
        assertEquals(true, PageWerkzApp.getAppContext().getSharedPreferences("com.galnovel.android.store.sctc",
                Context.MODE_PRIVATE).getBoolean("oauth.loggedin", false));
    }
}
