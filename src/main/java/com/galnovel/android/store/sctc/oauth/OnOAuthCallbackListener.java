package com.galnovel.android.store.sctc.oauth;

/**
 * Receives the part of the redirect URL after the prefix.
 */
public interface OnOAuthCallbackListener {
    void onOAuthCallback(String params);
}
