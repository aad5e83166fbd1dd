package com.galnovel.android.store.sctc.oauth;

import android.net.Uri;

import timber.log.Timber;

/**
 * Reads the query of the OAuth redirect ("?code=..." or "?error=...") that OAuthWebViewClient
 * passes on, and tells the listener: a code to exchange, or a refusal.
 */
public class ParamChecker implements OnOAuthCallbackListener {
    private final OnOAuthListener onOAuthListener;

    public ParamChecker(OnOAuthListener onOAuthListener) {
        this.onOAuthListener = onOAuthListener;
    }

    @Override
    public void onOAuthCallback(String params) {
        // params is what follows the callback prefix, e.g. "?code=abc&state=x".
        String query = params == null ? "" : params.substring(params.indexOf('?') + 1);
        Uri uri = new Uri.Builder().encodedQuery(query).build();
        String code = uri.getQueryParameter("code");
        if (code != null && !code.equals("")) {
            onOAuthListener.onAuthorized(code);
        } else {
            Timber.e("OAUTH REFUSED %s", uri.getQueryParameter("error"));
            onOAuthListener.onRefused();
        }
    }
}
