package com.galnovel.android.store.sctc.oauth;

/**
 * Reports the login outcome: a temporary code, or a refusal.
 */
public interface OnOAuthListener
{
    void onAuthorized(String tmpToken);
    void onRefused();
}
