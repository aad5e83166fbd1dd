/*
 * Declares three Retrofit form-encoded POSTs to /oauth/token that differ only in their grant
 * fields: password credentials, authorization code and refresh token. Each returns a
 * Call<AccessToken> that the Gson converter fills from the response body. Callers pass the
 * grant_type string themselves, for example "authorization_code" or "refresh_token".
 */
package com.galnovel.android.store.sctc.oauth;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface OAuthClient {

    /**
     * Sends username and password with the client id and secret; the grant_type value comes
     * entirely from the caller.
     */
    @FormUrlEncoded
    @POST("/oauth/token")
    Call<AccessToken> getFirstPriorityAccessToken(@Field("username") String username,
                                                  @Field("password") String password, @Field("client_id") String clientid,
                                                  @Field("client_secret") String clientsecret,
                                                  @Field("grant_type") String granttype);

    /**
     * Exchanges the code taken from the login redirect; OAuthWebViewActivity calls it with
     * grant_type "authorization_code" and the redirect URI from BuildConfig.
     */
    @FormUrlEncoded
    @POST("/oauth/token")
    Call<AccessToken> getNewAccessToken(@Field("code") String code,
                                        @Field("client_id")String clientid,
                                        @Field("client_secret") String clientsecret,
                                        @Field("redirect_uri") String recirecturi,
                                        @Field("grant_type") String granttype);

    /**
     * Refresh grant; the refresh token is sent in the refresh_token field.
     */
    @FormUrlEncoded
    @POST("/oauth/token")
    Call<AccessToken> getRefreshAccessToken(@Field("refresh_token") String refreshToken,
                                            @Field("client_id")String clientid,
                                            @Field("client_secret") String clientsecret,
                                            @Field("redirect_uri") String recirecturi,
                                            @Field("grant_type") String granttype);
}
