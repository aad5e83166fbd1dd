/*
 * Watches WebView navigation for the OAuth redirect. Any URL starting with
 * BuildConfig.API_OAUTH_REDIRECT hides the WebView and passes the rest of the URL to the listener.
 * The return value decides whether the WebView itself loads the URL.
 */
package com.galnovel.android.store.sctc.oauth;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galnovel.android.store.sctc.BuildConfig;

import timber.log.Timber;

public class OAuthWebViewClient extends WebViewClient {
    private final OnOAuthCallbackListener oAuthCallbackListener;

    public OAuthWebViewClient(final OnOAuthCallbackListener oAuthCallbackListener) {
        this.oAuthCallbackListener = oAuthCallbackListener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView webView,final String url) {
        Timber.e("WEBVIEW "+url);
        if (OAuthWebViewClient.weHaveReceivedAnOAuthCallback(url)) {
            webView.setVisibility(View.GONE);
            final String params = OAuthWebViewClient.retrieveParamaters(url);
            this.oAuthCallbackListener.onOAuthCallback(params);
        }

        // Returns true only for non-http schemes, so http and https URLs, including the redirect,
        // still load in the WebView, while a URL such as "mailto:x" is not loaded.
        return !url.startsWith("http") && !url.startsWith("https");
    }

    private static boolean weHaveReceivedAnOAuthCallback(final String url) {
        return(url.startsWith(BuildConfig.API_OAUTH_REDIRECT));
    }

    /**
     * Removes every occurrence of the redirect prefix, so redirect plus "?code=abc" becomes
     * "?code=abc".
     */
    private static String retrieveParamaters(final String url) {
        return(url.replace(BuildConfig.API_OAUTH_REDIRECT,""));
    }
}
