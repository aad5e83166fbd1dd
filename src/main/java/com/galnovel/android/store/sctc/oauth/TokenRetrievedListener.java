package com.galnovel.android.store.sctc.oauth;

/**
 * Called once the code exchange returns an access token.
 */
public interface TokenRetrievedListener
{
    void onTokensRetrieved(AccessToken accesstoken);
}
