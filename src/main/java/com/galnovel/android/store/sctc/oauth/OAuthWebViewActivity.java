/*
 * Shows an OAuth login page in a WebView, loaded from the "URL" intent extra after clearing cache,
 * history and cookies. Redirects to BuildConfig.API_OAUTH_REDIRECT are caught by
 * OAuthWebViewClient and passed to a ParamChecker built around this activity. onAuthorized
 * exchanges the temporary code for an access token through OAuthClient.getNewAccessToken and
 * stores the token fields through PageWerkzApp setters. It then finishes with RESULT_OK and the
 * token under EXTRA_TOKENS. onRefused and the toolbar's back arrow finish with the RESULT_CANCELED
 * result set in onCreate.
 */
package com.galnovel.android.store.sctc.oauth;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galnovel.android.store.sctc.BuildConfig;
import com.galnovel.android.store.sctc.R;
import com.galnovel.android.store.sctc.utils.Utality;
import com.galnovel.library.PageWerkzApp;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class OAuthWebViewActivity extends AppCompatActivity implements OnOAuthListener,TokenRetrievedListener {
    private static String TAG = "OAuthWebViewActivity";
    public static final String EXTRA_TOKENS = "com.galnovel.android.store.classwerkz.EXTRA_TOKENS";
    /**
     * Set in onCreate and cleared in onDestroy only while it still points to that activity, so a
     * newer instance created before the old one is destroyed keeps the entry.
     */
    private static OAuthWebViewActivity oAuthWebViewActivity;
    WebView oauthWebView;
    ProgressBar oAuthProgressBar;
    SwipeRefreshLayout swipeRefreshLayout;
    Button btnInternetRetry;
    RelativeLayout noInternetView;
    /**
     * Kept so the retry button in the no-internet view can reload the same page.
     */
    String url="";

    public static OAuthWebViewActivity getInstance() {
        if (oAuthWebViewActivity == null)
            oAuthWebViewActivity = new OAuthWebViewActivity();

        return oAuthWebViewActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oauth_web_view);
        initID();

        Toolbar toolbar = (Toolbar)findViewById(R.id.webViewToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        oAuthWebViewActivity = this;
        // Default result, so any finish before a token arrives reports cancellation to the caller.
        setResult(RESULT_CANCELED);

        initWebView();
        Intent intentData = getIntent();
        if(intentData != null)
        {
            showProgressBar();
            hideWebView();

            Bundle bundle  = intentData.getExtras();
            // Only values starting with "http" (which covers https) are loaded; anything else
            // leaves the progress bar shown and the WebView hidden.
            url = bundle.getString("URL");
            if (url.startsWith("http")) {
                // Clears cache, history and cookies before loading, so an earlier login session in
                // the WebView does not carry into this page.
                clearOAuth();
                if (Utality.isNetworkAvailable())
                    oauthWebView.loadUrl(url);
                else
                    showNoInternetView();
            }
        }

        // Pulling to refresh only stops the spinner after 3000 ms; the page is not reloaded.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 3000);
            }
        });
        swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The finished screen is let go, so getInstance no longer hands out its views.
        if (oAuthWebViewActivity == this)
            oAuthWebViewActivity = null;
    }

    private void initID() {
        oauthWebView = (WebView)findViewById(R.id.oauthWebView);
        oAuthProgressBar = findViewById(R.id.oAuthProgressBar);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        btnInternetRetry = findViewById(R.id.btn_internet_retry);
        noInternetView = findViewById(R.id.no_internet_view);
    }


    private void initWebView() {
        oauthWebView.getSettings().setJavaScriptEnabled(true);
        oauthWebView.setWebChromeClient(new MyWebChromeClient(this));
        oauthWebView.setWebViewClient(new WebViewClient()
        {
            public void onPageStarted(WebView webView, String url, Bitmap facIcon)
            {
                super.onPageStarted(webView, url,  facIcon);

                showProgressBar();
                hideWebView();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {

                oauthWebView.loadUrl(url);

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideProgressBar();
                if (noInternetView.getVisibility() == View.VISIBLE)
                    hideNoInternetView();

                showWebView();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                hideProgressBar();
                showWebView();
            }
        });
        // Navigation is handled by OAuthWebViewClient, which hides the WebView and passes redirect
        // parameters to the ParamChecker that wraps this activity.
        oauthWebView.setWebViewClient(new OAuthWebViewClient(new ParamChecker(this)));
        oauthWebView.clearCache(true);
        oauthWebView.clearHistory();
        oauthWebView.setHorizontalScrollBarEnabled(false);
    }
    @Override
    public  void onAuthorized(String tmpToken) {
        // Passes this activity as the TokenRetrievedListener, so a successful exchange ends in
        // onTokensRetrieved, which sets the result and finishes.
        dealWithAccessGranted(tmpToken,this);
    }

    @Override
    public void onRefused() {
        Toast.makeText(this,"ON Refused",Toast.LENGTH_SHORT).show();
        dealWithRefusal();
    }

    @Override
    public void onTokensRetrieved(AccessToken token) {
Timber.e("CALL RETRIEVED");
        // The caller reads the AccessToken from the returned intent under EXTRA_TOKENS.
        setResult(RESULT_OK,createSendableBundle(token));
        finish();

    }

    private void dealWithAccessGranted(String paramTmpToken,
                                       TokenRetrievedListener tokenRetrievedListener)
    {

        // A null code does nothing, and the activity stays open on the current page.
        if (paramTmpToken!=null){
            Timber.e("TEMP TOKEN received ###");

            // Uses the tokenless service because no access token exists yet; the code is sent with
            // grant_type "authorization_code".
            Call<AccessToken> call = OAuthServiceGenerator.createService(OAuthClient.class).getNewAccessToken(paramTmpToken,"YOUR_CLIENT_ID","YOUR_CLIENT_SECRET",BuildConfig.API_OAUTH_REDIRECT,"authorization_code");
            call.enqueue(new Callback<AccessToken>() {
                @Override
                public void onResponse(Call<AccessToken> call, Response<AccessToken> response) {
                            int statuscode = response.code();
                        Timber.e("ACCESS TOKEN RES CODE "+statuscode+ " ###");

                // Only status 200 stores the token and finishes; any other status is only logged
                // and the activity stays open.
                if (statuscode == 200) {
                    AccessToken data = response.body();
                    PageWerkzApp.setPrefIsLogin("true");
                    PageWerkzApp.setPrefToken(data.getAccessToken());
                    PageWerkzApp.setOAuthUserID(data.getUserId());
                    PageWerkzApp.setPrefTokenType(data.getTokenType());
                    PageWerkzApp.setPrefUserRole(data.getRole());
                    PageWerkzApp.setPrefUserPosition(data.getPosition());

                    tokenRetrievedListener.onTokensRetrieved(data);
                }
                }

                @Override
                public void onFailure(Call<AccessToken> call, Throwable t) {
                    // A network or conversion failure is only logged; no result is set beyond the
                    // default cancel.
                    Log.e("ERROR ", String.valueOf(t.getLocalizedMessage()));
                }
            });
        }

    }

    /**
     * putExtra accepts an object only as Serializable or Parcelable, so AccessToken must be one of
     * those.
     */
    private static Intent createSendableBundle(final AccessToken token) {
        final Intent intent = new Intent();
        intent.putExtra(EXTRA_TOKENS, token);
        return intent;
    }

    private void dealWithRefusal() {
        setResult(RESULT_CANCELED);
        finish();
    }


    public static void clearCookies(final Context context) {
        // LOLLIPOP_MR1 is API 22. From that level on, removeAllCookies runs asynchronously with no
        // callback here, and flush writes the cookie store.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Timber.tag(TAG).d("Using clearCookies code for API >=" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        } else {
            // Older API levels need CookieSyncManager to persist the removal
            Timber.tag(TAG).d("Using clearCookies code for API <" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
            CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager=CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    private void showProgressBar(){
        oAuthProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar(){
        oAuthProgressBar.setVisibility(View.INVISIBLE);
    }

    private void showWebView(){
        oauthWebView.setVisibility(View.VISIBLE);
    }

    private void hideWebView(){
        oauthWebView.setVisibility(View.INVISIBLE);
    }

    /**
     * To clear history of oauth web client so all session of previous oauth will clear.
     * to clear, cookies, cache history
     */
    public void clearOAuth(){
        Timber.e("CALL WEBVIEW CLEAR");

        oauthWebView.clearCache(true);
        oauthWebView.clearHistory();
        oauthWebView.getSettings().setJavaScriptEnabled(true);
        clearCookies(this);
    }

    public void hideNoInternetView(){
        noInternetView.setVisibility(View.GONE);
    }

    /**
     * Hides the progress bar and WebView so only the retry view is visible.
     */
    public void showNoInternetView(){

        hideProgressBar();
        hideWebView();
        noInternetView.setVisibility(View.VISIBLE);

        // The listener is reassigned on each call. A tap while still offline does nothing, and
        // once the network is back it reloads the saved url.
        btnInternetRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utality.isNetworkAvailable()) {
                    hideNoInternetView();
                    oauthWebView.loadUrl(url);
                }
            }
        });
    }
    /**
     * Reveals the page when loading reports full progress, independent of the WebViewClient in
     * use.
     */
    private class MyWebChromeClient extends WebChromeClient
    {
        Context context;

        public MyWebChromeClient(Context context){
            this.context = context;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            super.onProgressChanged(view, newProgress);

            // Progress is reported from 0 to 100, so 100 marks the end of the load.
            if(newProgress >= 100)
            {
                hideProgressBar();
                showWebView();
            }
        }
    }

}
