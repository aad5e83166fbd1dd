/*
 * Builds Retrofit services against PageWerkzApp.getApiBaseUrl() with Gson conversion. The
 * one-argument form gives a plain client with BASIC logging, which is used for token requests. The
 * three-argument form, given a token, adds an interceptor that puts JSON and Authorization headers
 * on each request. It also adds an authenticator that, when a request is refused, refreshes the
 * token through a plain client, saves it and retries once. The token and context sit in static
 * fields shared by every authorized service. Both methods are synchronized because each call
 * overwrites the static builders before building a new client.
 */
package com.galnovel.android.store.sctc.oauth;

import android.content.Context;
import android.content.SharedPreferences;

import com.galnovel.android.store.sctc.BuildConfig;
import com.galnovel.library.PageWerkzApp;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class OAuthServiceGenerator {

    private static Retrofit.Builder builder;
    private static OkHttpClient.Builder httpClient;
    /**
     * Read by the interceptor at request time, so a later createService call with another token,
     * or a refresh, changes the header for every service already created.
     */
    private static volatile AccessToken mToken ;
    /**
     * The authenticator needs it to reach SharedPreferences; it is set only when a non-null token
     * is passed.
     */
    private static Context mContext ;

    public static synchronized <S> S createService(Class<S> serviceClass) {
        // Reassigned on every call; services created earlier keep the clients already built from
        // their own builders.
        httpClient = new OkHttpClient.Builder();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        httpClient.addInterceptor(logging);

        builder =new Retrofit.Builder()
                .baseUrl(PageWerkzApp.getApiBaseUrl())
                .addConverterFactory(GsonConverterFactory.create());

        OkHttpClient client = httpClient.build();
        Retrofit retrofit = builder.client(client).build();
        return retrofit.create(serviceClass);
    }

    /**
     * With a null token no interceptor or authenticator is added, and unlike the one-argument form
     * no logging is added either.
     */
    public static synchronized <S> S createService(Class<S> serviceClass, final AccessToken token,Context context) {
        httpClient = new OkHttpClient.Builder();

        builder =new Retrofit.Builder()
                .baseUrl(PageWerkzApp.getApiBaseUrl())
                .addConverterFactory(GsonConverterFactory.create());

        if (token != null) {
            mContext=context;
            mToken = token ;
            // Each request gets JSON headers and "<tokenType> <accessToken>" from mToken, so calls
            // after a refresh send the refreshed token.
            httpClient.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request original = chain.request();
                    // Request customization: add request headers
                    Request.Builder requestBuilder = original.newBuilder()
                            .header("Accept", "application/json")
                            .header("Content-type", "application/json")
                            .header("Authorization", mToken.getTokenType() + " " + mToken.getAccessToken())
                            .method(original.method(), original.body());

                    Request request = requestBuilder.build();
                    return chain.proceed(request);
                }
            });

            httpClient.authenticator(new Authenticator() {
                @Override
                public Request authenticate(Route route, Response response) throws IOException {
                    if(responseCount(response) >= 2){
                    // If both the original call and the call with refreshed token failed,
                    // it will probably keep failing, so don't try again.
                    return null;
                    }
                    // Uses the tokenless service, so the refresh request has no authenticator of
                    // its own and cannot call back into this one.
                    Call<AccessToken> call = OAuthServiceGenerator.createService(OAuthClient.class).getRefreshAccessToken(mToken.getRefreshToken(),mToken.getClientID(),mToken.getClientSecret(),BuildConfig.API_OAUTH_REDIRECT,"refresh_token");
                    retrofit2.Response<AccessToken> res = null;
                    try {
                        res = call.execute();
                        // Any status other than 200, or an IOException, returns null, which makes
                        // OkHttp stop and deliver the refused response to the caller.
                        if (res.code() == 200) {
                            AccessToken data = res.body();
                            // Replaced before saving so that the interceptor sends the new token
                            // on every later request.
                            mToken = data ;

                            // The login flag and new token fields go into the private preferences
                            // file; each apply writes asynchronously.
                            SharedPreferences sharePref = mContext.getSharedPreferences("com.galnovel.android.store.sctc",
                                    Context.MODE_PRIVATE);
                            sharePref.edit().putBoolean("oauth.loggedin", true).apply();
                            sharePref.edit().putString("oauth.accesstoken",data.getAccessToken()).apply();
                            sharePref.edit().putString("userId",data.getUserId()).apply();
                            sharePref.edit().putString("oauth.refreshtoken",data.getRefreshToken()).apply();
                            sharePref.edit().putString("oauth.tokentype",data.getTokenType()).apply();

                            // Retries the refused request with only the Authorization header
                            // replaced by the new token.
                            Request.Builder requestBuilder= response.request().newBuilder()
                                    .header("Authorization", data.getTokenType()+" "+data.getAccessToken());
                            //new request with header having new access token
                            return requestBuilder.build();

                        }else{
                            return null;
                        }
                    } catch (IOException e) {
                        return null;
                    }
                }
            });
        }

        OkHttpClient client = httpClient.build();
        Retrofit retrofit = builder.client(client).build();
        return retrofit.create(serviceClass);
    }

    /**
     * Counts this response plus its chain of priorResponse links. A first refusal gives 1, so a
     * refresh is tried. If the retried request is refused again, its response has the first one as
     * its prior, giving 2, and authenticate returns null.
     */
    private static int responseCount(Response response) {
        int result = 1;
        while ((response = response.priorResponse()) != null) {
            result++;
        }
        return result;
    }
}
