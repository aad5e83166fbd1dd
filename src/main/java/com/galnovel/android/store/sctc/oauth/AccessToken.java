package com.galnovel.android.store.sctc.oauth;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The token endpoint's JSON reply, read by Gson. Serializable so OAuthWebViewActivity can hand it
 * back in an Intent extra. client_id and client_secret are kept for the refresh grant.
 */
public class AccessToken implements Serializable {
    /**
     * Fixed so a copy serialized into an Intent extra reads back into this class; changing it
     * breaks that.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Gson fills the fields by these JSON names; a key missing from the reply leaves its field
     * null.
     */
    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("token_type")
    private String tokenType;

    @SerializedName("refresh_token")
    private String refreshToken;

    @SerializedName("client_id")
    private String clientID;

    @SerializedName("client_secret")
    private String clientSecret;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("role")
    private String role;

    @SerializedName("position")
    private String position;

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getClientID() {
        return clientID;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getUserId() {
        return userId;
    }

    public String getRole() {
        return role;
    }

    public String getPosition() {
        return position;
    }
}
