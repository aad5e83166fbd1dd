package com.galnovel.library;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import com.galnovel.android.store.sctc.BuildConfig;
import com.galnovel.android.store.sctc.activity.BookActivity;
import com.galnovel.android.store.sctc.activity.MainActivity;
import com.galnovel.android.store.sctc.activity.TocActivity;
import com.galnovel.android.store.sctc.utils.Utality;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;
import timber.log.Timber;
import com.galnovel.android.store.sctc.oauth.AccessToken;
import com.galnovel.android.store.sctc.oauth.OAuthClient;
import com.galnovel.android.store.sctc.oauth.OAuthServiceGenerator;
import org.json.JSONException;
import org.json.JSONObject;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;
import org.json.JSONArray;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.cordova.CallbackContext;
import java.util.Arrays;
import android.app.ProgressDialog;
import com.galnovel.android.store.sctc.review.Review;
import com.galnovel.android.store.sctc.review.Student;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The application: keeps the context, the stored settings, the folders under the files dir, the
 * local databases and every request to the server. Everything is static, so any class can reach it.
 */
public class PageWerkzApp extends Application {

    private static Context context;
    /** The same preference file OAuthServiceGenerator writes its tokens to. */
    private static final String PREFS = "com.galnovel.android.store.sctc";
    /** Setting that points the app at its server; BuildConfig.API_BASE_URL when unset. */
    public static final String PREF_API_BASE_URL = "apiBaseUrl";

    public static Typeface roboRegular;
    public static Typeface roboMedium;
    public static Typeface roboLight;
    public static Typeface roboBold;
    public static String[] tabs;
    /** Where book covers are fetched: covers/ under the server address, kept in step with its setting. */
    public static String URL_THUMBNAIL;
    private static final SharedPreferences.OnSharedPreferenceChangeListener serverAddressListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                    if (PREF_API_BASE_URL.equals(key)) {
                        URL_THUMBNAIL = getApiBaseUrl() + "covers/";
                    }
                }
            };

    private static MainActivity mainActivity;
    private static BookActivity bookActivity;
    private static TocActivity tocActivity;
    private static boolean tocActivityRunning;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        Timber.plant(BuildConfig.DEBUG ? new Timber.DebugTree() : new ProductionTree());
        roboRegular = Typeface.create("sans-serif", Typeface.NORMAL);
        roboMedium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        roboLight = Typeface.create("sans-serif-light", Typeface.NORMAL);
        roboBold = Typeface.create("sans-serif", Typeface.BOLD);
        tabs = new String[]{"Books", "Account", "Live Book", "Review"};
        URL_THUMBNAIL = getApiBaseUrl() + "covers/";
        prefs().registerOnSharedPreferenceChangeListener(serverAddressListener);
    }

    public static Context getAppContext() {
        return context;
    }

    /** Creates the folders the app keeps its files in; safe to call again and off the main thread. */
    public static void initApp() {
        for (String dir : new String[]{getLibraryDir(), getContentsDir(), getSyncDir() + "settings", getDataDirectory()}) {
            new File(dir).mkdirs();
        }
    }

    public static boolean isTablet() {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }

    public static MainActivity getMainActivity() {
        return mainActivity;
    }

    public static void setBookActivity(BookActivity activity) {
        bookActivity = activity;
    }

    public static BookActivity getBookActivity() {
        return bookActivity;
    }

    public static void setTocActivity(TocActivity activity) {
        tocActivity = activity;
    }

    public static TocActivity getTocActivity() {
        return tocActivity;
    }

    public static void setTocActivityRunning(boolean running) {
        tocActivityRunning = running;
    }

    public static boolean getTocActivityRunning() {
        return tocActivityRunning;
    }

    public static int DpToPx(int dp) {
        return Utality.DptoPX(dp);
    }

    // ---------------------------------------------------------------- settings

    private static SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A stored String setting, never null. */
    private static String getPref(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    private static void setPref(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static String getApiBaseUrl() {
        return getPref(PREF_API_BASE_URL, BuildConfig.API_BASE_URL);
    }

    // ---------------------------------------------------------------- folders and files

    public static String getAppFilesDir() {
        return context.getFilesDir().getAbsolutePath();
    }

    public static String getLibraryDir() {
        return getAppFilesDir() + "/library/";
    }

    public static String getContentsDir() {
        return getAppFilesDir() + "/contents/";
    }

    public static String getSyncDir() {
        return getAppFilesDir() + "/sync/";
    }

    public static String getDataDirectory() {
        return getAppFilesDir() + "/data/";
    }

    /** Copies an asset to the destination, making its folder; errors are logged. */
    public static void copyFileFromAssets(String assetName, File destination) {
        destination.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(destination)) {
            copy(in, out);
        } catch (IOException e) {
            Timber.e("copyFileFromAssets %s: %s", assetName, e.getMessage());
        }
    }

    public static void copyFolder(File src, File dest) throws IOException {
        if (src.isDirectory()) {
            dest.mkdirs();
            String[] children = src.list();
            if (children != null) {
                for (String child : children) {
                    copyFolder(new File(src, child), new File(dest, child));
                }
            }
        } else {
            try (InputStream in = new java.io.FileInputStream(src);
                 OutputStream out = new FileOutputStream(dest)) {
                copy(in, out);
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /** Deletes a file or a folder with everything in it; a missing path is fine. */
    public static void recursiveDelete(File fileOrDir) {
        File[] children = fileOrDir.listFiles();
        if (children != null) {
            for (File child : children) {
                recursiveDelete(child);
            }
        }
        fileOrDir.delete();
    }

    /** Opens a local SQLite database read-write; null when it is missing or unreadable. */
    private static SQLiteDatabase openDatabase(String path) {
        if (!new File(path).exists()) {
            return null;
        }
        try {
            return SQLiteDatabase.openDatabase(path, null,
                    SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (Exception e) {
            Timber.e("openDatabase %s: %s", path, e.getMessage());
            return null;
        }
    }

    /** The signed-in user's settings database: books, users, gameObject. */
    private static SQLiteDatabase openUserDatabase() {
        return openDatabase(getSyncDir() + "settings/" + getUserID() + ".db");
    }

    // ---------------------------------------------------------------- server requests

    /** What a request reports back: the reply text, or the HTTP status (0 when no reply) and body. */
    private interface Reply {
        void success(String body);

        void failure(int status, String body);
    }

    /** The headers every authenticated request sends, as the app's own requests do. */
    private static Header[] headers(String username, String token, String apiKey) {
        return new Header[]{
                new BasicHeader("USERNAME", username),
                new BasicHeader("PASSWORD", token),
                new BasicHeader("APIKEY", apiKey),
                new BasicHeader("x-user-agent", DeviceInfo.getUserAgent())};
    }

    private static Header[] sessionHeaders() {
        return headers(getUsername(), getToken(), getApiKey());
    }

    /**
     * Sends a "GET" or "POST" to getApiBaseUrl() + path with the session's
     * headers; the reply reaches the callback on the main thread, after this returns.
     */
    private static void send(String method, String path, RequestParams params, CallBackAPI cb, CallBackSource source) {
        send(method, path, params, sessionHeaders(), standard(cb, source));
    }

    /** The usual delivery: the reply text to onSuccess, the status code as text to onFailure. */
    private static Reply standard(final CallBackAPI cb, final CallBackSource source) {
        return new Reply() {
            @Override
            public void success(String body) {
                cb.onSuccess(body, source);
            }

            @Override
            public void failure(int status, String body) {
                cb.onFailure(Integer.toString(status), source);
            }
        };
    }

    private static void send(final String method, final String path, final RequestParams params,
                             final Header[] headers, final Reply reply) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    send(method, path, params, headers, reply);
                }
            });
            return;
        }
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(int statusCode, Header[] h, byte[] body) {
                setPref("lastAPICall", Utality.getCurrentDateTime());
                reply.success(body == null ? "" : new String(body, StandardCharsets.UTF_8));
            }

            @Override
            public void onFailure(int statusCode, Header[] h, byte[] body, Throwable error) {
                Timber.w("%s %s failed: %d", method, path, statusCode);
                reply.failure(statusCode, body == null ? "" : new String(body, StandardCharsets.UTF_8));
            }
        };
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(DeviceInfo.getUserAgent());
        String url = getApiBaseUrl() + path;
        if (method.equals("GET")) {
            client.get(context, url, headers, params, handler);
        } else {
            client.post(context, url, headers, params, null, handler);
        }
    }

    /** Downloads getApiBaseUrl() + path (or a full URL) into destination, with the session's headers. */
    private static void download(final String path, final File destination, final CallBackAPI cb, final CallBackSource source) {
        destination.getParentFile().mkdirs();
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent(DeviceInfo.getUserAgent());
        String url = path.startsWith("http") ? path : getApiBaseUrl() + path;
        client.get(context, url, sessionHeaders(), null, new FileAsyncHttpResponseHandler(destination, false, false, false) {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                cb.onProgress(bytesWritten, totalSize, "", source);
            }

            @Override
            public void onSuccess(int statusCode, Header[] h, File file) {
                cb.onSuccess("Success", source);
            }

            @Override
            public void onFailure(int statusCode, Header[] h, Throwable error, File file) {
                cb.onFailure(Integer.toString(statusCode), source);
            }
        });
    }



    // ---------------------------------------------------------------- build switches and app settings

    /** true: onboarding signs in as guest and only the reading room shows before login. */
    public static final boolean ONE_TIME_LOGIN = false;
    /** true: the login button gets an OAuth token with the password grant before signing in. */
    public static final boolean OAUTH_FIRST_PRIORITY = false;
    /** true: the account screen offers only the OAuth sign-in. */
    public static final boolean isOauthLogin = false;
    /** 1 shows the guest buttons on the login screen. */
    public static final int showRegister = 1;
    /** 0 accepts any e-mail text at registration, 1 requires a valid address. */
    public static final int checkEmail = 1;
    public static final String LANGUAGE = "en";
    /** Schema version recorded for the user's settings database: the app's versionCode, as DeviceInfo.getDBVersion() reads it. */
    public static final int DATABASE_VERSION = BuildConfig.VERSION_CODE;

    public static void setDBVersion(int version) {
        setPref("dbVersion", Integer.toString(version));
    }

    /** The app version stored at onboarding; "" on a fresh install. */
    public static String getAppVersion() {
        return getPref("appVersion", "");
    }

    public static void setAppVersion(String version) {
        setPref("appVersion", version);
    }

    public static String getUUID() {
        return getPref("uuid", "");
    }

    public static void setUUID(String uuid) {
        setPref("uuid", uuid);
    }

    /** This device's id: the UUID stored on first launch, sent at login as deviceId. */
    public static String getDeviceID() {
        return getUUID();
    }

    /** "yes" once onboarding is done, "" before. */
    public static String getFirstTimeLunch() {
        return getPref("firstTimeLaunch", "");
    }

    public static void setFirstTimeLunch(String value) {
        setPref("firstTimeLaunch", value);
    }

    /** Time of the last successful server reply (Utality.getCurrentDateTime format), "" before any. */
    public static String getLastAPICall() {
        return getPref("lastAPICall", "");
    }

    public static void setNewBooksSaveTime(String time) {
        setPref("newBooksSaveTime", time);
    }

    public static void setReadBooksSaveTime(String time) {
        setPref("readBooksSaveTime", time);
    }

    // ---------------------------------------------------------------- palette (book and assignment "Color" 0..15)

    private static final String[] COLORS_BOTTOM = {
            "#F44336", "#E91E63", "#9C27B0", "#673AB7", "#3F51B5", "#2196F3", "#03A9F4", "#00BCD4",
            "#009688", "#4CAF50", "#8BC34A", "#FFC107", "#FF9800", "#FF5722", "#795548", "#607D8B"};
    private static final String[] COLORS_TOP = {
            "#D32F2F", "#C2185B", "#7B1FA2", "#512DA8", "#303F9F", "#1976D2", "#0288D1", "#0097A7",
            "#00796B", "#388E3C", "#689F38", "#FFA000", "#F57C00", "#E64A19", "#5D4037", "#455A64"};
    private static final String[] COLORS_RIGHT = {
            "#FFCDD2", "#F8BBD0", "#E1BEE7", "#D1C4E9", "#C5CAE9", "#BBDEFB", "#B3E5FC", "#B2EBF2",
            "#B2DFDB", "#C8E6C9", "#DCEDC8", "#FFECB3", "#FFE0B2", "#FFCCBC", "#D7CCC8", "#CFD8DC"};

    /** The palette's colour at index, or colour 1 (the callers' default) when index is out of range. */
    private static String paletteColor(String[] palette, int index) {
        return index >= 0 && index < palette.length ? palette[index] : palette[1];
    }

    /** Main shade "#RRGGBB" of palette colour index (book title bars, collapsed review rows). */
    public static String getColorBottom(int index) {
        return paletteColor(COLORS_BOTTOM, index);
    }

    /** Dark shade "#RRGGBB" of palette colour index (buttons). */
    public static String getColorTop(int index) {
        return paletteColor(COLORS_TOP, index);
    }

    /** Light shade "#RRGGBB" of palette colour index (expanded review rows, dark text on it). */
    public static String getColorRight(int index) {
        return paletteColor(COLORS_RIGHT, index);
    }

    // ---------------------------------------------------------------- session settings

    public static String getToken() {
        return getPref("token", "");
    }

    public static void setToken(String token) {
        setPref("token", token);
    }

    public static String getUsername() {
        return getPref("username", "");
    }

    public static void setUsername(String username) {
        setPref("username", username);
    }

    public static String getUserID() {
        return getPref("idUser", "");
    }

    public static void setUserID(String userID) {
        setPref("idUser", userID);
    }

    /** "4" teacher, "2" student, "" when signed out. */
    public static String getUserType() {
        return getPref("userType", "");
    }

    public static void setUserType(String userType) {
        setPref("userType", userType);
    }

    public static String getApiKey() {
        return getPref("apiKey", "");
    }

    public static void setApiKey(String apiKey) {
        setPref("apiKey", apiKey);
    }

    public static void setKey(String key) {
        setPref("key", key);
    }

    /** "yyyy-MM-dd'T'HH:mm:ss" as the login reply sent it, "" when signed out. */
    public static String getTokenExpiryDate() {
        return getPref("tokenExpiryDate", "");
    }

    public static void setTokenExpiryDate(String date) {
        setPref("tokenExpiryDate", date);
    }

    public static String getLastUpdateTime() {
        return getPref("lastUpdateTime", "");
    }

    public static void setLastUpdateTime(String time) {
        setPref("lastUpdateTime", time);
    }

    /** Stores the device-minus-server clock offset in seconds that getTimeDifference() returns. */
    public static void setServerTime(String difference) {
        setPref("timeDifference", difference);
    }

    public static String getTimeDifference() {
        return getPref("timeDifference", "");
    }

    public static String getLoginDate() {
        return getPref("loginDate", "");
    }

    public static void setLoginDate(String date) {
        setPref("loginDate", date);
    }

    public static boolean getIsGuest() {
        return Boolean.parseBoolean(getPref("isGuest", "false"));
    }

    public static void setIsGuest(boolean guest) {
        setPref("isGuest", Boolean.toString(guest));
    }

    public static void setEgazetteFlag(String flag) {
        setPref("eGazette", flag);
    }

    public static String getCarrotZFlag() {
        return getPref("carrotz", "false");
    }

    public static void setCarrotZFlag(String flag) {
        setPref("carrotz", flag);
    }

    public static String getCarrotProfileFlag() {
        return getPref("carrotzProfile", "false");
    }

    public static void setCarrotProfileFlag(String flag) {
        setPref("carrotzProfile", flag);
    }

    public static String getSoundingFlag() {
        return getPref("soundingBoard", "false");
    }

    public static void setSoundingFlag(String flag) {
        setPref("soundingBoard", flag);
    }

    public static String getReviewFlag() {
        return getPref("review", "false");
    }

    public static void setReviewFlag(String flag) {
        setPref("review", flag);
    }

    public static String getLiveBookFlag() {
        return getPref("liveBook", "false");
    }

    public static void setLiveBookFlag(String flag) {
        setPref("liveBook", flag);
    }

    public static String getPrefHighLight() {
        return getPref("highlight", "false");
    }

    public static void setPrefHighLight(String flag) {
        setPref("highlight", flag);
    }

    // ---------------------------------------------------------------- OAuth settings (keys shared with OAuthServiceGenerator)

    /** Stored as the boolean "oauth.loggedin", as OAuthServiceGenerator writes it. */
    public static void setPrefIsLogin(String loggedIn) {
        prefs().edit().putBoolean("oauth.loggedin", Boolean.parseBoolean(loggedIn)).apply();
    }

    public static String getPrefToken() {
        return getPref("oauth.accesstoken", "");
    }

    public static void setPrefToken(String accessToken) {
        setPref("oauth.accesstoken", accessToken);
    }

    /** The OAuth server's user id, kept apart from the app's getUserID(). */
    public static void setOAuthUserID(String userId) {
        setPref("userId", userId);
    }

    public static void setPrefTokenType(String tokenType) {
        setPref("oauth.tokentype", tokenType);
    }

    public static void setPrefUserRole(String role) {
        setPref("oauth.role", role);
    }

    public static void setPrefUserPosition(String position) {
        setPref("oauth.position", position);
    }

    // ---------------------------------------------------------------- login and logout

    /** Settings that belong to the signed-in session; logout() removes them. */
    private static final String[] SESSION_KEYS = {
            "token", "username", "idUser", "userType", "apiKey", "key", "tokenExpiryDate", "lastUpdateTime",
            "timeDifference", "loginDate", "isGuest", "eGazette", "carrotz", "carrotzProfile", "soundingBoard",
            "review", "liveBook", "highlight", "oauth.loggedin", "oauth.accesstoken", "userId",
            "oauth.refreshtoken", "oauth.tokentype", "oauth.role", "oauth.position"};

    /** The username of the login in progress: the DEVICES/INACTIVE calls need it before the session is saved. */
    private static String loginUsername = "";

    /** What a login tells the server about this device, for its device list. */
    private static RequestParams deviceParams() {
        RequestParams params = new RequestParams();
        params.put("deviceId", getDeviceID());
        params.put("deviceName", DeviceInfo.getDeviceName());
        params.put("os", isTablet() ? "Android_Tablet" : "Android_Phone");
        return params;
    }

    /** LOGIN: the login object, or an array of them (one per organisation); failure: the status code. */
    public static void login(String username, String password, CallBackAPI cb) {
        loginUsername = username;
        RequestParams params = deviceParams();
        params.put("username", username);
        params.put("password", password);
        send("POST", "api/login", params, cb, CallBackSource.LOGIN);
    }

    /** LOGIN as a new guest; same reply as login(), with "Username". */
    public static void loginAsGuest(CallBackAPI cb) {
        loginUsername = "";
        send("POST", "api/login/guest", deviceParams(), cb, CallBackSource.LOGIN);
    }

    /** LOGIN with an OAuth access token; authorization is the whole header value, "Bearer <token>". */
    public static void oauthLogin(String authorization, CallBackAPI cb) {
        loginUsername = "";
        Header[] headers = {
                new BasicHeader("Authorization", authorization),
                new BasicHeader("x-user-agent", DeviceInfo.getUserAgent())};
        send("POST", "api/login/oauth", deviceParams(), headers, standard(cb, CallBackSource.LOGIN));
    }

    /**
     * Gets an OAuth token with the password grant and stores it (getPrefToken()), then reports
     * FIRST_PRIORITY_TOKEN; a failure is reported as LOGIN with the status code ("0": no reply).
     */
    public static void oAuthFirstPriorityLogin(String username, String password, final CallBackAPI cb) {
        OAuthServiceGenerator.createService(OAuthClient.class)
                .getFirstPriorityAccessToken(username, password, BuildConfig.API_OAUTH_CLIENTID,
                        BuildConfig.API_OAUTH_CLIENTSECRET, "password")
                .enqueue(new Callback<AccessToken>() {
                    @Override
                    public void onResponse(Call<AccessToken> call, Response<AccessToken> response) {
                        AccessToken token = response.body();
                        if (response.code() == 200 && token != null) {
                            setPrefIsLogin("true");
                            setPrefToken(token.getAccessToken());
                            setOAuthUserID(token.getUserId());
                            setPrefTokenType(token.getTokenType());
                            setPrefUserRole(token.getRole());
                            setPrefUserPosition(token.getPosition());
                            cb.onSuccess("", CallBackSource.FIRST_PRIORITY_TOKEN);
                        } else {
                            cb.onFailure(Integer.toString(response.code()), CallBackSource.LOGIN);
                        }
                    }

                    @Override
                    public void onFailure(Call<AccessToken> call, Throwable error) {
                        Timber.w("OAuth token request failed: %s", error.getMessage());
                        cb.onFailure("0", CallBackSource.LOGIN);
                    }
                });
    }

    /** Forgets the session and the OAuth token; the user's databases stay. Does no UI work, safe on any thread. */
    public static void logout() {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : SESSION_KEYS) {
            editor.remove(key);
        }
        editor.apply();
    }

    // ---------------------------------------------------------------- claim code, registration, forgotten password

    /** The server's error body {"status": int, "message": String}; empty when the body is not such JSON. */
    private static JSONObject serverError(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** Claim-code failures: "<http>,<status>,<message>". */
    private static Reply claimCodeReply(final CallBackAPI cb, final CallBackSource source) {
        return new Reply() {
            @Override
            public void success(String body) {
                cb.onSuccess(body, source);
            }

            @Override
            public void failure(int status, String body) {
                JSONObject error = serverError(body);
                cb.onFailure(status + "," + error.optInt("status") + "," + error.optString("message", "Error " + status), source);
            }
        };
    }

    /** Forgotten-password failures: "<http>,<message>". */
    private static Reply passwordResetReply(final CallBackAPI cb, final CallBackSource source) {
        return new Reply() {
            @Override
            public void success(String body) {
                cb.onSuccess(body, source);
            }

            @Override
            public void failure(int status, String body) {
                cb.onFailure(status + "," + serverError(body).optString("message", "Error " + status), source);
            }
        };
    }

    /** CHECK_CLAIM_CODE: {"type", "classname"?}; failure "<http>,<status>,<message>". */
    public static void checkClaimCode(String code, CallBackAPI cb) {
        RequestParams params = new RequestParams();
        params.put("code", code);
        send("GET", "api/claimcode", params, sessionHeaders(), claimCodeReply(cb, CallBackSource.CHECK_CLAIM_CODE));
    }

    /** PUT_CLAIM_CODE: claims the code for the signed-in user, {"count": books added}; failure as checkClaimCode. */
    public static void checkClaimCodeforClass(String code, String type, CallBackAPI cb) {
        RequestParams params = new RequestParams();
        params.put("code", code);
        params.put("type", type);
        send("POST", "api/claimcode/claim", params, sessionHeaders(), claimCodeReply(cb, CallBackSource.PUT_CLAIM_CODE));
    }

    /** EMAIL_REGISTER: success "200" (the address has an account); failure "400" (it has none), "-1" (no connection) or the status. */
    public static void registerEmail(String email, final CallBackAPI cb) {
        if (!Utality.isNetworkAvailable()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    cb.onFailure("-1", CallBackSource.EMAIL_REGISTER);
                }
            });
            return;
        }
        RequestParams params = new RequestParams();
        params.put("email", email);
        send("GET", "api/register/email", params, sessionHeaders(), new Reply() {
            @Override
            public void success(String body) {
                cb.onSuccess("200", CallBackSource.EMAIL_REGISTER);
            }

            @Override
            public void failure(int status, String body) {
                cb.onFailure(status == 0 ? "-1" : Integer.toString(status), CallBackSource.EMAIL_REGISTER);
            }
        });
    }

    /** PASSWORD_REGISTER: creates the account with the claim code; the login object plus "count" (books added). */
    public static void registerPassword(String claimCode, String type, String email, String password,
                                        String displayName, CallBackAPI cb) {
        RequestParams params = deviceParams();
        params.put("code", claimCode);
        params.put("type", type);
        params.put("email", email);
        params.put("password", password);
        params.put("displayName", displayName);
        send("POST", "api/register", params, cb, CallBackSource.PASSWORD_REGISTER);
    }

    /** CHECK_USER_NAME: {"code", "email", "usertype": int} for SendResetCode; failure "<http>,<message>". */
    public static void ForgetPassword(String username, CallBackAPI cb) {
        RequestParams params = new RequestParams();
        params.put("username", username);
        send("POST", "api/password/forgot", params, sessionHeaders(), passwordResetReply(cb, CallBackSource.CHECK_USER_NAME));
    }

    /** SEND_RESET_CODE: has the server mail the reset code; failure "<http>,<message>". */
    public static void SendResetCode(String code, String email, int role, CallBackAPI cb) {
        RequestParams params = new RequestParams();
        params.put("code", code);
        params.put("email", email);
        params.put("usertype", role);
        send("POST", "api/password/reset", params, sessionHeaders(), passwordResetReply(cb, CallBackSource.SEND_RESET_CODE));
    }

    // ---------------------------------------------------------------- devices, notifications, client update

    /** The credentials of the login in progress (Utality.tmpToken/tmpAPI_key), whose session is not saved yet. */
    private static Header[] loginHeaders() {
        return headers(loginUsername, Utality.tmpToken, Utality.tmpAPI_key);
    }

    /** DEVICES: [{"idDevice", "name", "os", "firstLoginDate"}] of the user logging in. */
    public static void getAllDevices(CallBackAPI cb) {
        send("GET", "api/devices", null, loginHeaders(), standard(cb, CallBackSource.DEVICES));
    }

    /** INACTIVE: releases the given device of the user logging in; the reply is not read. */
    public static void setInactiveDevice(CallBackAPI cb, String idDevice) {
        RequestParams params = new RequestParams();
        params.put("idDevice", idDevice);
        send("POST", "api/devices/inactive", params, loginHeaders(), standard(cb, CallBackSource.INACTIVE));
    }

    /** NOTI: the user's notifications, a JSON array. */
    public static void getNOTI(CallBackAPI cb) {
        send("GET", "api/notifications", null, cb, CallBackSource.NOTI);
    }

    /** CHECK_CLIENT_UPDATE: {"updateType": int, "version", "url", "changelog", "minimum"} for this app version. */
    public static void checkClientUpdate(String currentVersionName, CallBackAPI cb) {
        RequestParams params = new RequestParams();
        params.put("version", currentVersionName);
        send("GET", "api/client/update", params, cb, CallBackSource.CHECK_CLIENT_UPDATE);
    }

    /** -1 until the server was asked; then 0 none, 2 optional, 3 forced update. */
    public static int getUpdateType() {
        return Integer.parseInt(getPref("updateType", "-1"));
    }

    public static void setUpdateType(int type) {
        setPref("updateType", Integer.toString(type));
    }

    public static String getLatestVersion() {
        return getPref("latestVersion", "");
    }

    public static void setLatestVersion(String version) {
        setPref("latestVersion", version);
    }

    public static String getPlayStoreUrl() {
        return getPref("playStoreUrl", "");
    }

    public static void setPlayStoreUrl(String url) {
        setPref("playStoreUrl", url);
    }

    public static String getChangeLog() {
        return getPref("changeLog", "");
    }

    public static void setChangeLog(String changeLog) {
        setPref("changeLog", changeLog);
    }

    public static void setMinimumVersion(String version) {
        setPref("minimumVersion", version);
    }



    // ---------------------------------------------------------------- library bundle

    /** The server's library list (LIBRARIES reply), kept by AccountFragment; null until read. */
    public static JSONArray libraries;
    /** MD5 of the last library in the list. */
    public static String md5 = "";
    /** URL of the last library in the list. */
    public static String libURL = "";

    /** LIBRARIES: a JSON array of {"MD5Android", "UrlAndroid" (full URL of the zip)}. */
    public static void readLibraries(CallBackAPI cb) {
        send("GET", "api/libraries", new RequestParams(), cb, CallBackSource.LIBRARIES);
    }

    // ---------------------------------------------------------------- book store

    // Book lists the reading room keeps; emptied at logout.
    public static JSONArray myBooks = new JSONArray();
    public static JSONArray newBooks = new JSONArray();
    public static JSONArray updateBooks = new JSONArray();
    public static boolean autoDownlaod;

    /** ALL_BOOKS: a JSON object, category name to array of books, with the key "Your Library". */
    public static void getAllBooks(CallBackAPI cb) {
        cb.onProgress(0, 0, "", CallBackSource.ALL_BOOKS);
        send("GET", "api/books/store", new RequestParams(), cb, CallBackSource.ALL_BOOKS);
    }

    /**
     * ADVANCE_SEARCH_BOOKS: like getAllBooks, for the books matching the query and tags, the tag names
     * joined by ",".
     */
    public static void advancedSearchBooks(String query, String tags, CallBackAPI cb) {
        RequestParams params = new RequestParams();
        params.put("query", query);
        params.put("tags", tags);
        cb.onProgress(0, 0, "", CallBackSource.ADVANCE_SEARCH_BOOKS);
        send("GET", "api/books/search", params, cb, CallBackSource.ADVANCE_SEARCH_BOOKS);
    }

    /** TAGS: a JSON array of tag names, e.g. ["Math","Science"]. */
    public static void getTagList(CallBackAPI cb) {
        send("GET", "api/books/tags", new RequestParams(), cb, CallBackSource.TAGS);
    }

    /** GET_BOOK_BY_ID: one book object; failure "400" when the server knows no such book. */
    public static void getBookByID(String idBook, CallBackAPI cb) {
        RequestParams params = new RequestParams();
        params.put("idBook", idBook);
        send("GET", "api/books/book", params, cb, CallBackSource.GET_BOOK_BY_ID);
    }

    /** Where the book's zip is downloaded from (the zip the book's "Url" names). */
    public static String getUrlBook(String idBook) {
        return getApiBaseUrl() + "api/books/download?idBook=" + Uri.encode(idBook);
    }

    /** UPDATE_BOOK: tells the server the book is now on this device; the reply is not read. */
    public static void updateBookForDevice(String idBook, CallBackAPI cb) {
        RequestParams params = new RequestParams();
        params.put("idBook", idBook);
        params.put("idDevice", getDeviceID());
        cb.onProgress(0, 0, "", CallBackSource.UPDATE_BOOK);
        send("POST", "api/books/device", params, cb, CallBackSource.UPDATE_BOOK);
    }

    /** Failed downloads per cover; the caller retries every failure, so only the first few are reported. */
    private static final Map<String, Integer> coverFailures = new HashMap<>();
    private static final int COVER_RETRIES = 3;

    /** DOWNLOAD_COVER: saves URL_THUMBNAIL + thumbnail as getDataDirectory() + thumbnail. */
    public static void downloadCover(final String thumbnail, int position, final CallBackAPI cb) {
        final File cover = new File(getDataDirectory() + thumbnail);
        download(URL_THUMBNAIL + thumbnail, cover, new CallBackAPI() {
            @Override
            public void onSuccess(String message, CallBackSource source) {
                coverFailures.remove(thumbnail);
                cb.onSuccess(message, source);
            }

            @Override
            public void onFailure(String message, CallBackSource source) {
                cover.delete();
                Integer failures = coverFailures.get(thumbnail);
                failures = failures == null ? 1 : failures + 1;
                coverFailures.put(thumbnail, failures);
                if (failures <= COVER_RETRIES) {
                    cb.onFailure(message, source);
                } else {
                    Timber.w("downloadCover %s: giving up after %d failures", thumbnail, failures);
                }
            }

            @Override
            public void onStart(String message, CallBackSource source) {
                cb.onStart(message, source);
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize, String message, CallBackSource source) {
                cb.onProgress(bytesWritten, totalSize, message, source);
            }

            @Override
            public void onScrollTop(CallBackSource source) {
            }

            @Override
            public void onScroll(CallBackSource source) {
            }

            @Override
            public void onScrollBottom(CallBackSource source) {
            }
        }, CallBackSource.DOWNLOAD_COVER);
    }

    /** Number of books in "Your Library", as the store last showed it; "0" before. */
    public static String getBookCount() {
        return getPref("libBooksCount", "0");
    }

    public static void setLibBooksCount(String count) {
        setPref("libBooksCount", count);
    }

    /** The search word of the open book, for highlighting; "" for none. */
    private static String searchKeywords = "";

    public static String getSearchKeywords() {
        return searchKeywords;
    }

    public static void setSearchKeywords(String keywords) {
        searchKeywords = keywords == null ? "" : keywords;
    }

    // ---------------------------------------------------------------- the user's books (books table of the settings database)

    /** The first column of every row the query gives, from the user's database; empty when it is missing. */
    private static List<String> queryUserBooks(String sql, String... args) {
        List<String> values = new ArrayList<>();
        SQLiteDatabase db = openUserDatabase();
        if (db == null) {
            return values;
        }
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        } catch (SQLiteException e) {
            Timber.e("queryUserBooks %s: %s", sql, e.getMessage());
        } finally {
            db.close();
        }
        return values;
    }

    private static String textOrEmpty(String value) {
        return value == null ? "" : value;
    }

    /** True when the user's books table has the book, i.e. the user has it on this device. */
    public static boolean isBookinDB(String idBook) {
        return !textOrEmpty(idBook).isEmpty()
                && !queryUserBooks("SELECT idBook FROM books WHERE idBook=? LIMIT 1", idBook).isEmpty();
    }

    /** Number of the user's books on this device, "0" when none. */
    public static String getAllBooksCount() {
        List<String> count = queryUserBooks("SELECT COUNT(DISTINCT idBook) FROM books");
        return count.isEmpty() ? "0" : count.get(0);
    }

    /** The book's folder name under getContentsDir() (from its "Url"), "" when the book is unknown. */
    public static String getBookDir(String idBook) {
        List<String> url = queryUserBooks("SELECT Url FROM books WHERE idBook=? LIMIT 1", textOrEmpty(idBook));
        return url.isEmpty() || url.get(0) == null ? "" : getFileNameWithoutExt(url.get(0));
    }

    /** The ids of the classes the user has the book through; empty when none. */
    public static List<String> getClass(String idBook) {
        return queryUserBooks("SELECT idClass FROM books WHERE idBook=?", textOrEmpty(idBook));
    }

    /** The id of the class with this name that the user has the book through; null when there is none. */
    public static String geClassID(String idBook, String className) {
        List<String> id = queryUserBooks("SELECT idClass FROM books WHERE idBook=? AND ClassName=? LIMIT 1",
                textOrEmpty(idBook), textOrEmpty(className));
        return id.isEmpty() ? null : id.get(0);
    }

    /**
     * The user's stored book as JSON text: the books columns as keys ("ReadingMode" and
     * "FullscreenMode" as numbers) and "Classes", a JSON array text of {"name","idClass","endDate"};
     * "{}" when the book is not stored.
     */
    public static String getBooksByBooKID(String idBook) {
        JSONObject book = new JSONObject();
        SQLiteDatabase db = openUserDatabase();
        if (db == null) {
            return book.toString();
        }
        try (Cursor cursor = db.query("books", null, "idBook=?", new String[]{textOrEmpty(idBook)}, null, null, null)) {
            JSONArray classes = new JSONArray();
            while (cursor.moveToNext()) {
                if (cursor.isFirst()) {
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                            book.put(cursor.getColumnName(i), cursor.getInt(i));
                        } else {
                            book.put(cursor.getColumnName(i), cursor.getString(i));
                        }
                    }
                }
                classes.put(new JSONObject()
                        .put("name", textOrEmpty(cursor.getString(cursor.getColumnIndex("ClassName"))))
                        .put("idClass", textOrEmpty(cursor.getString(cursor.getColumnIndex("idClass"))))
                        .put("endDate", textOrEmpty(cursor.getString(cursor.getColumnIndex("endDate")))));
            }
            if (classes.length() > 0) {
                book.put("Classes", classes.toString());
            }
        } catch (SQLiteException | JSONException e) {
            Timber.e("getBooksByBooKID %s: %s", idBook, e.getMessage());
        } finally {
            db.close();
        }
        return book.toString();
    }

    /** Records the class chosen for the book (column Class of its rows). */
    public static void setClass(String idBook, String idClass) {
        SQLiteDatabase db = openUserDatabase();
        if (db == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("Class", idClass);
            db.update("books", values, "idBook=?", new String[]{textOrEmpty(idBook)});
        } catch (SQLiteException e) {
            Timber.e("setClass %s: %s", idBook, e.getMessage());
        } finally {
            db.close();
        }
    }

    /** Folder names of books removed by setAsArchieve, for the deleteBook that follows it. */
    private static final Map<String, String> archivedBookDirs = new HashMap<>();

    /** Removes the book from the user's books (its files stay); safe off the main thread. */
    public static void setAsArchieve(String idBook) {
        String bookDir = getBookDir(idBook);
        if (!bookDir.isEmpty()) {
            synchronized (archivedBookDirs) {
                archivedBookDirs.put(idBook, bookDir);
            }
        }
        SQLiteDatabase db = openUserDatabase();
        if (db == null) {
            return;
        }
        try {
            db.delete("books", "idBook=?", new String[]{textOrEmpty(idBook)});
        } catch (SQLiteException e) {
            Timber.e("setAsArchieve %s: %s", idBook, e.getMessage());
        } finally {
            db.close();
        }
    }

    /** Deletes the book's folder under getContentsDir(); called after setAsArchieve; safe off the main thread. */
    public static void deleteBook(String idBook) {
        String bookDir = getBookDir(idBook);
        if (bookDir.isEmpty()) {
            synchronized (archivedBookDirs) {
                bookDir = textOrEmpty(archivedBookDirs.remove(idBook));
            }
        }
        if (bookDir.isEmpty()) {
            Timber.w("deleteBook %s: folder unknown", idBook);
            return;
        }
        recursiveDelete(new File(getContentsDir() + bookDir));
    }



    // ---------------------------------------------------------------- the open book (reader and plugin state)

    private static String selectedBookID = "";
    /** The open book's folder name under getContentsDir(). */
    private static String selectedBookName = "";
    private static String direction = "0";
    private static String selectedPageID = "";
    private static String previousPageID = "";
    /** The student whose answers are shown (live book, review); "" for the user's own book. */
    private static String selectedUserID = "";
    /** The activity review mode shows (readContents(String, String)); "" otherwise. */
    private static String selectedActivity = "";

    /** The folder name a book's "Url" unpacks to: its last path segment without the extension. */
    public static String getFileNameWithoutExt(String urlOrFile) {
        String name = urlOrFile.substring(urlOrFile.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public static void setSelectedBookID(String idBook) {
        selectedBookID = textOrEmpty(idBook);
    }

    public static String getSelectedBookID() {
        return selectedBookID;
    }

    public static void setSelectedBookName(String bookDir) {
        selectedBookName = textOrEmpty(bookDir);
    }

    public static String getSelectedBookName() {
        return selectedBookName;
    }

    public static void setDirection(String value) {
        direction = textOrEmpty(value);
    }

    public static String getDirection() {
        return direction;
    }

    /** Keeps the page shown before as the previous page id. */
    public static void setSelectedPageID(String pid) {
        if (!textOrEmpty(pid).equals(selectedPageID)) {
            previousPageID = selectedPageID;
            selectedPageID = textOrEmpty(pid);
        }
    }

    public static String getSelectedPageID() {
        return selectedPageID;
    }

    public static String getPreviousPageID() {
        return previousPageID;
    }

    public static void setSelectedUserID(String userID) {
        selectedUserID = textOrEmpty(userID);
    }

    public static String getSelectedUserID() {
        return selectedUserID;
    }

    public static String getSelectedActivity() {
        return selectedActivity;
    }

    /** Prepares a book being opened: the user's answer folder, its launched mark, fresh page state. */
    public static void initBook(String idBook, String bookDir) {
        new File(getSyncDir() + bookDir + "/" + getUserID() + "/userDB/").mkdirs();
        selectedPageID = "";
        previousPageID = "";
        pageNumDisplayBook = null;
        SQLiteDatabase db = openUserDatabase();
        if (db == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("isLaunched", "1");
            db.update("books", values, "idBook=?", new String[]{idBook});
        } catch (Exception e) {
            Timber.e("initBook %s: %s", idBook, e.getMessage());
        } finally {
            db.close();
        }
    }

    /** "1" once the book has been opened, else "0". */
    public static String getIsLaunched(String idBook) {
        return queryUserBooks("SELECT isLaunched FROM books WHERE idBook=? AND isLaunched='1' LIMIT 1", idBook)
                .isEmpty() ? "0" : "1";
    }

    private static String currentPageKey(String idBook) {
        return "currentPage_" + getUserID() + "_" + idBook;
    }

    /** Stores the 0-based index of the page being read in the readContents list. */
    public static void setCurrentPage(String idBook, String pageIndex) {
        setPref(currentPageKey(idBook), pageIndex);
    }

    /** Calls back before it returns with the stored page index, "0" when none is stored. */
    public static void getCurrentPage(String idBook, BookActivity.PageNumCallBack cb) {
        cb.pageNumSuccess(getPref(currentPageKey(idBook), "0"));
    }

    // ---------------------------------------------------------------- pages, page numbers and search (contents.db of each book)

    /** The book whose contents.db was last checked for the PageNumDisplay column, and the answer. */
    private static String pageNumDisplayBook;
    private static boolean pageNumDisplay;

    private static boolean hasPageNumDisplay(String bookDir) {
        if (!bookDir.equals(pageNumDisplayBook)) {
            pageNumDisplay = Utality.isPageNumDisplayExist(bookDir);
            pageNumDisplayBook = bookDir;
        }
        return pageNumDisplay;
    }

    /**
     * The book's pages in reading order (column PageOrder), each a map of PID, Title, SubTitle, Type,
     * ColorHex and PageNumDisplay (the page's number in the list when the column is missing or empty).
     * Teacher-guide pages (PageNumDisplay "TG") only for teachers; with an activity, only the pages
     * of that activity when the book has any.
     */
    private static List<Map<String, String>> readBookPages(String bookDir, boolean teacher, String activity) {
        List<Map<String, String>> pages = new ArrayList<>();
        List<Map<String, String>> activityPages = new ArrayList<>();
        SQLiteDatabase db = openDatabase(getContentsDir() + bookDir + "/contents.db");
        if (db == null) {
            Timber.e("readBookPages: no contents.db in %s", bookDir);
            return pages;
        }
        boolean display = hasPageNumDisplay(bookDir);
        String sql = "SELECT PID, Title, SubTitle, Type, ColorHex, Activity" + (display ? ", PageNumDisplay" : "")
                + " FROM Pages ORDER BY PageOrder";
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                String numDisplay = display ? textOrEmpty(cursor.getString(6)) : "";
                if (!teacher && numDisplay.equals("TG")) {
                    continue;
                }
                Map<String, String> page = new HashMap<>();
                page.put("PID", textOrEmpty(cursor.getString(0)));
                page.put("Title", textOrEmpty(cursor.getString(1)));
                page.put("SubTitle", textOrEmpty(cursor.getString(2)));
                page.put("Type", textOrEmpty(cursor.getString(3)));
                String color = textOrEmpty(cursor.getString(4));
                page.put("ColorHex", color.isEmpty() ? "#ffffff" : color);
                page.put("PageNumDisplay", numDisplay);
                pages.add(page);
                if (!activity.isEmpty() && textOrEmpty(cursor.getString(5)).equalsIgnoreCase(activity)) {
                    activityPages.add(page);
                }
            }
        } catch (Exception e) {
            Timber.e("readBookPages %s: %s", bookDir, e.getMessage());
        } finally {
            db.close();
        }
        if (!activityPages.isEmpty()) {
            pages = activityPages;
        }
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).get("PageNumDisplay").isEmpty()) {
                pages.get(i).put("PageNumDisplay", String.valueOf(i + 1));
            }
        }
        return pages;
    }

    /** The pages the reader shows now: the signed-in user's view, within the review activity if any. */
    private static List<Map<String, String>> readerPages(String bookDir) {
        return readBookPages(bookDir, getUserType().equals("4"), selectedActivity);
    }

    private static int indexOfPage(List<Map<String, String>> pages, String pid) {
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).get("PID").equals(pid)) {
                return i;
            }
        }
        return -1;
    }

    /** The book's pages in reading order; teacher-guide pages only for userType 4. */
    public static List<Map<String, String>> readContents(String bookDir, int userType) {
        selectedActivity = "";
        return readBookPages(bookDir, userType == 4, "");
    }

    /** Review mode: the pages of one activity (the whole book when no page has it); selects the activity. */
    public static List<Map<String, String>> readContents(String bookDir, String activityId) {
        selectedActivity = textOrEmpty(activityId);
        return readerPages(bookDir);
    }

    /** The PIDs of the pages whose title, subtitle or text contain the keyword, comma-separated. */
    public static String searchTOC(String bookDir, String keyword) {
        List<String> pids = new ArrayList<>();
        SQLiteDatabase db = keyword.trim().isEmpty() ? null : openDatabase(getContentsDir() + bookDir + "/contents.db");
        if (db == null) {
            return "";
        }
        String pattern = "%" + keyword.trim() + "%";
        try (Cursor cursor = db.rawQuery("SELECT PID FROM Pages WHERE Title LIKE ? OR SubTitle LIKE ? OR Content LIKE ?",
                new String[]{pattern, pattern, pattern})) {
            while (cursor.moveToNext()) {
                pids.add(textOrEmpty(cursor.getString(0)));
            }
        } catch (Exception e) {
            Timber.e("searchTOC %s: %s", bookDir, e.getMessage());
        } finally {
            db.close();
        }
        return TextUtils.join(",", pids);
    }

    /** The reader's pages that searchTOC found, in reading order. */
    public static List<Map<String, String>> readContentsTOC(String bookDir, String searchResult) {
        List<String> found = Arrays.asList(searchResult.split(","));
        List<Map<String, String>> pages = new ArrayList<>();
        for (Map<String, String> page : readerPages(bookDir)) {
            if (found.contains(page.get("PID"))) {
                pages.add(page);
            }
        }
        return pages;
    }

    /** The page's 0-based index in the reader's pages, "0" when it is not among them. */
    public static String getSelectedPageForTOC(String pid, String bookDir) {
        return String.valueOf(Math.max(indexOfPage(readerPages(bookDir), pid), 0));
    }

    /** The page's 1-based number in the reader's pages, "" when it is not among them. */
    public static String getPageNum(String bookDir, String pid) {
        int index = indexOfPage(readerPages(bookDir), pid);
        return index < 0 ? "" : String.valueOf(index + 1);
    }

    /** The page number to show (its PageNumDisplay), "" when the page is not among the reader's pages. */
    public static String getPageNumber(String bookDir, String pid) {
        List<Map<String, String>> pages = readerPages(bookDir);
        int index = indexOfPage(pages, pid);
        return index < 0 ? "" : pages.get(index).get("PageNumDisplay");
    }

    /** The page number shown for the last page; a teacher guide's "TG" is not a page number. */
    public static String getLastRowPageNum(String bookDir) {
        List<Map<String, String>> pages = readerPages(bookDir);
        for (int i = pages.size() - 1; i >= 0; i--) {
            if (!pages.get(i).get("PageNumDisplay").equals("TG")) {
                return pages.get(i).get("PageNumDisplay");
            }
        }
        return "0";
    }

    /** The number of the reader's pages. */
    public static String getLastRowPageNumber(String bookDir) {
        return String.valueOf(readerPages(bookDir).size());
    }

    /** 1 on the first page, 3 on a middle page, 2 on the last page. */
    public static int getPageControl(int currentIndex, String bookDir, int userType) {
        int last = readBookPages(bookDir, userType == 4, selectedActivity).size() - 1;
        if (currentIndex >= last) {
            return 2;
        }
        return currentIndex == 0 ? 1 : 3;
    }

    /**
     * The book's dictionary entry (table Dictionary of its contents.db, case-insensitive):
     * {word, headword, definition}; headword and definition are null when there is no entry.
     */
    public static String[] getWord(String word, String bookDir) {
        String[] entry = {word, null, null};
        SQLiteDatabase db = openDatabase(getContentsDir() + bookDir + "/contents.db");
        if (db == null) {
            return entry;
        }
        try (Cursor cursor = db.rawQuery("SELECT Word, Definition FROM Dictionary WHERE Word=? COLLATE NOCASE LIMIT 1",
                new String[]{word.trim()})) {
            if (cursor.moveToFirst()) {
                entry[1] = textOrEmpty(cursor.getString(0));
                entry[2] = textOrEmpty(cursor.getString(1));
            }
        } catch (Exception e) {
            Timber.e("getWord %s: %s", bookDir, e.getMessage());
        } finally {
            db.close();
        }
        return entry;
    }

    // ---------------------------------------------------------------- gamification ("Carrotz")

    /** Name and image of the last reward item the server reported (only logged). */
    public static String itemName = "";
    public static String itemImageURl = "";

    /** The user's database of queued game events: <userID>.db (v1) or <userID>_carrotz.db (v2). */
    private static String gameDatabase(boolean v2) {
        return getSyncDir() + "settings/" + getUserID() + (v2 ? "_carrotz.db" : ".db");
    }

    /** Queues a "page" game event for the open book in both game databases. */
    public static void insertGameObject(String pageNumber) {
        queueGameObject("page", getSelectedBookID(), pageNumber);
    }

    /** Queues a "download" game event in both game databases. */
    public static void insertBookDownload(String idBook) {
        queueGameObject("download", idBook, "");
    }

    private static void queueGameObject(String type, String idBook, String pageNumber) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("idBook", idBook);
        values.put("pageNumber", pageNumber);
        values.put("createdAt", Utality.getCurrentUTCTime());
        for (boolean v2 : new boolean[]{false, true}) {
            SQLiteDatabase db = openDatabase(gameDatabase(v2));
            if (db == null) {
                continue;
            }
            try {
                db.insert("gameObject", null, values);
            } finally {
                db.close();
            }
        }
    }

    /** Sends the queued v1 game events; rewards and invalid events go to the open reader. */
    public static void getGamificationValue() {
        uploadGameObjects(false, null, null);
    }

    /** Sends the queued v2 (Carrotz) game events; rewards and invalid events go to the open reader. */
    public static void getGamificationValueV2() {
        uploadGameObjects(true, null, null);
    }

    public static void getGamificationValueOffline() {
        getGamificationValue();
    }

    public static void getGamificationValueV2Offline() {
        getGamificationValueV2();
    }

    /** Sends the queued v2 game events and hands the reply text (or "FAIL") to cb. */
    public static void gamificationwithCallBack(CarrotzCallBack cb, CallbackContext ctx) {
        uploadGameObjects(true, cb, ctx);
    }

    /**
     * Takes the queued events out of the database and posts them; they are queued again when the
     * request fails. Without a callback nothing is sent when nothing is queued.
     */
    private static void uploadGameObjects(boolean v2, final CarrotzCallBack cb, final CallbackContext ctx) {
        final String dbPath = gameDatabase(v2);
        final JSONArray events = takeGameObjects(dbPath);
        if (events.length() == 0 && cb == null) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("events", events.toString());
        send("POST", v2 ? "api/v2/gamification/events" : "api/gamification/events", params, sessionHeaders(), new Reply() {
            @Override
            public void success(String body) {
                showGameRewards(body);
                if (cb != null) {
                    cb.onCarrtozUploadComplete(body, ctx);
                }
            }

            @Override
            public void failure(int status, String body) {
                requeueGameObjects(dbPath, events);
                if (cb != null) {
                    cb.onCarrtozUploadComplete("FAIL", ctx);
                }
            }
        });
    }

    /** Reads and deletes every queued event: [{id, type, idBook, pageNumber, createdAt}]. */
    private static JSONArray takeGameObjects(String dbPath) {
        JSONArray events = new JSONArray();
        SQLiteDatabase db = openDatabase(dbPath);
        if (db == null) {
            return events;
        }
        db.beginTransaction();
        try (Cursor cursor = db.rawQuery("SELECT id, type, idBook, pageNumber, createdAt FROM gameObject ORDER BY id", null)) {
            JSONArray taken = new JSONArray();
            while (cursor.moveToNext()) {
                taken.put(new JSONObject()
                        .put("id", cursor.getLong(0))
                        .put("type", textOrEmpty(cursor.getString(1)))
                        .put("idBook", textOrEmpty(cursor.getString(2)))
                        .put("pageNumber", textOrEmpty(cursor.getString(3)))
                        .put("createdAt", textOrEmpty(cursor.getString(4))));
            }
            db.delete("gameObject", null, null);
            db.setTransactionSuccessful();
            events = taken;
        } catch (Exception e) {
            Timber.e("takeGameObjects %s: %s", dbPath, e.getMessage());
        } finally {
            db.endTransaction();
            db.close();
        }
        return events;
    }

    private static void requeueGameObjects(String dbPath, JSONArray events) {
        SQLiteDatabase db = openDatabase(dbPath);
        if (db == null) {
            return;
        }
        try {
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("type", event.getString("type"));
                values.put("idBook", event.getString("idBook"));
                values.put("pageNumber", event.getString("pageNumber"));
                values.put("createdAt", event.getString("createdAt"));
                db.insert("gameObject", null, values);
            }
        } catch (JSONException e) {
            Timber.e("requeueGameObjects: %s", e.getMessage());
        } finally {
            db.close();
        }
    }

    /** Shows a game reply {"items":[{"name","imageUrl"}], "invalid":[event id]} in the open reader. */
    private static void showGameRewards(String body) {
        BookActivity reader = getBookActivity();
        if (reader == null || reader.isFinishing()) {
            return;
        }
        try {
            JSONObject reply = new JSONObject(body);
            JSONArray items = reply.optJSONArray("items");
            if (items != null && items.length() > 0) {
                ArrayList<String> names = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    names.add(items.getJSONObject(i).getString("name"));
                }
                JSONObject last = items.getJSONObject(items.length() - 1);
                itemName = last.getString("name");
                itemImageURl = last.getString("imageUrl");
                reader.visibleCarrotzWebView(items.length(), names, items);
            }
            JSONArray invalid = reply.optJSONArray("invalid");
            if (invalid != null && invalid.length() > 0) {
                ArrayList<String> ids = new ArrayList<>();
                for (int i = 0; i < invalid.length(); i++) {
                    ids.add(invalid.getString(i));
                }
                reader.showErrorDialog(ids);
            }
        } catch (JSONException e) {
            Timber.e("showGameRewards: %s", e.getMessage());
        }
    }

    // ---------------------------------------------------------------- resets and small helpers

    /** Clears the user's answers for one book: its userDB folder is emptied. */
    public static void ResetBookData(String bookId) {
        String bookDir = getBookDir(bookId);
        if (bookDir.isEmpty() || getUserID().isEmpty()) {
            Timber.w("ResetBookData %s: book or user unknown", bookId);
            return;
        }
        File userFolder = new File(getSyncDir() + bookDir + "/" + getUserID());
        recursiveDelete(userFolder);
        new File(userFolder, "userDB").mkdirs();
    }

    /** Clears the user's answers in every book (their folder in each book folder under getSyncDir()). */
    public static void ResetUserData() {
        String userID = getUserID();
        File[] bookFolders = new File(getSyncDir()).listFiles();
        if (userID.isEmpty() || bookFolders == null) {
            return;
        }
        for (File bookFolder : bookFolders) {
            if (bookFolder.isDirectory() && !bookFolder.getName().equals("settings")) {
                recursiveDelete(new File(bookFolder, userID));
            }
        }
    }

    /** Rebuilds the folders and the user's settings database from the template, keeping the user's books. */
    public static void ResetSetting() {
        JSONArray books = Utality.BackUpBooks();
        JSONObject user = Utality.BackUpUser();
        new File(getSyncDir() + "settings/" + getUserID() + ".db").delete();
        initApp();
        Utality.copyUserDB(books, user);
    }

    /** The part of a name before its first "@" (the whole name when it has none). */
    public static String getFileNameWithoutAtSign(String name) {
        int at = name.indexOf('@');
        return at < 0 ? name : name.substring(0, at);
    }

    /** Where the photo plugin posts its picture (multipart "file"); the reply is {"url": ...}. */
    public static String getUrlPhotoTaking() {
        return getApiBaseUrl() + "api/photos";
    }




    // ---------------------------------------------------------------- assignments, submissions, feedback, review

    /** Shown by a review row while it fetches a book that is not on the device; ReviewAdapter dismisses it. */
    public static ProgressDialog progressDialog;
    /** The submission a review row opens, handed to the book detail screen when the book must be fetched first. */
    public static JSONObject contentObj = new JSONObject();

    private static final String[] ASSIGNMENT_COLUMNS = {"idAssignment", "idClass", "classname", "color", "idActivity",
            "activityName", "dueDate", "closeDate", "idBook", "zip", "bookname"};
    private static final String[] SUBMISSION_COLUMNS = {"idSubmission", "idAssignment", "idActivity", "idUser",
            "studentname", "submittedDate", "base", "score", "feedback", "url"};
    /** Tables of the review and feedback data in the user's settings database. */
    private static final String[] REVIEW_TABLES = {
            "CREATE TABLE IF NOT EXISTS assignments (idAssignment TEXT PRIMARY KEY, idClass TEXT, classname TEXT, "
                    + "color TEXT, idActivity TEXT, activityName TEXT, dueDate TEXT, closeDate TEXT, idBook TEXT, "
                    + "zip TEXT, bookname TEXT, isClose TEXT NOT NULL DEFAULT 'false')",
            "CREATE TABLE IF NOT EXISTS submissions (idSubmission TEXT PRIMARY KEY, idAssignment TEXT, "
                    + "idActivity TEXT, idUser TEXT, studentname TEXT, submittedDate TEXT, base TEXT, score TEXT, "
                    + "feedback TEXT NOT NULL DEFAULT 'false', marked TEXT NOT NULL DEFAULT 'false', url TEXT)",
            "CREATE TABLE IF NOT EXISTS awaiting (idAssignment TEXT NOT NULL, idUser TEXT NOT NULL, "
                    + "studentname TEXT, PRIMARY KEY (idAssignment, idUser))",
            "CREATE TABLE IF NOT EXISTS feedbacks (idSubmission TEXT PRIMARY KEY)"};

    /** ASSIGNMENT: the student's classes with an assignment for the activity; a failure is reported as CLASSES. */
    public static void getAssignment(String idActivity, String idBook, final CallBackAPI cb) {
        RequestParams params = new RequestParams();
        params.put("idActivity", idActivity);
        params.put("idBook", idBook);
        send("GET", "api/assignments", params, sessionHeaders(), new Reply() {
            @Override
            public void success(String body) {
                cb.onSuccess(body, CallBackSource.ASSIGNMENT);
            }

            @Override
            public void failure(int status, String body) {
                cb.onFailure(Integer.toString(status), CallBackSource.CLASSES);
            }
        });
    }

    /** SUBMISSION: sends the student's answers of the activity; book is the book's folder under the sync dir. */
    public static void submitActivity(String book, String activityId, CallBackAPI cb, String idClass, String idAssignment) {
        RequestParams params = new RequestParams();
        params.put("idAssignment", idAssignment);
        params.put("idClass", idClass);
        params.put("idActivity", activityId);
        File answers = new File(getSyncDir() + book + "/" + getUserID() + "/userDB/Answers_" + activityId + ".db");
        send("POST", "api/submissions", withFile(params, answers), cb, CallBackSource.SUBMISSION);
    }

    /** READ_FEEDBACKS: the feedback returned on the student's submissions, [{idBook, idSubmission, Feedback_url}]. */
    public static void readFeedbacks(CallBackAPI cb) {
        send("GET", "api/feedbacks", null, cb, CallBackSource.READ_FEEDBACKS);
    }

    /**
     * DOWNLOAD_FEEDBACK: saves the feedback into the student's answers folder of the book, under the
     * file name its URL ends with. Feedback fetched once before is skipped, without a callback.
     */
    public static void downloadFeedback(final String idSubmission, String bookDir, String feedbackUrl, final CallBackAPI cb) {
        if (!reviewQuery("SELECT idSubmission FROM feedbacks WHERE idSubmission=?", new String[]{idSubmission}, "").isEmpty()) {
            return;
        }
        File destination = new File(getSyncDir() + bookDir + "/" + getUserID() + "/userDB/"
                + Uri.parse(feedbackUrl).getLastPathSegment());
        downloadReplacing(feedbackUrl, destination, new Reply() {
            @Override
            public void success(String body) {
                SQLiteDatabase db = reviewDatabase();
                if (db != null) {
                    try {
                        db.insertWithOnConflict("feedbacks", null, contentValues("idSubmission", idSubmission),
                                SQLiteDatabase.CONFLICT_IGNORE);
                    } finally {
                        db.close();
                    }
                }
                cb.onSuccess(body, CallBackSource.DOWNLOAD_FEEDBACK);
            }

            @Override
            public void failure(int status, String body) {
                cb.onFailure(Integer.toString(status), CallBackSource.DOWNLOAD_FEEDBACK);
            }
        });
    }

    /**
     * AWAITING: stores the students who have not submitted each assignment of the teacher, then
     * reports "200", the only text on which the review list goes on.
     */
    public static void getAwaitingStudents(final CallBackAPI cb) {
        send("GET", "api/review/awaiting", null, sessionHeaders(), new Reply() {
            @Override
            public void success(String body) {
                SQLiteDatabase db = reviewDatabase();
                if (db != null) {
                    try {
                        JSONArray students = new JSONArray(body);
                        db.beginTransaction();
                        try {
                            db.delete("awaiting", null, null);
                            for (int i = 0; i < students.length(); i++) {
                                JSONObject student = students.getJSONObject(i);
                                db.insertWithOnConflict("awaiting", null, contentValues(
                                        "idAssignment", student.getString("idAssignment"),
                                        "idUser", student.getString("idUser"),
                                        "studentname", student.getString("studentname")), SQLiteDatabase.CONFLICT_REPLACE);
                            }
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    } catch (JSONException e) {
                        Timber.e("getAwaitingStudents: %s", e.getMessage());
                    } finally {
                        db.close();
                    }
                }
                cb.onSuccess("200", CallBackSource.AWAITING);
            }

            @Override
            public void failure(int status, String body) {
                cb.onFailure(Integer.toString(status), CallBackSource.AWAITING);
            }
        });
    }

    /**
     * READ_SUBMISSIONS: the teacher's assignments, each with its submissions as JSON array text under
     * "submissions". Stores the assignments and the time of this check before reporting.
     */
    public static void readSubmissions(final CallBackAPI cb) {
        send("GET", "api/review/submissions", null, sessionHeaders(), new Reply() {
            @Override
            public void success(String body) {
                setPref("submissionSaveTime", new SimpleDateFormat("dd MMM yyyy hh:mm:ss aa").format(new Date()));
                SQLiteDatabase db = reviewDatabase();
                if (db != null) {
                    try {
                        JSONArray assignments = new JSONArray(body);
                        for (int i = 0; i < assignments.length(); i++) {
                            saveAssignment(db, assignments.getJSONObject(i));
                        }
                    } catch (JSONException e) {
                        Timber.e("readSubmissions: %s", e.getMessage());
                    } finally {
                        db.close();
                    }
                }
                cb.onSuccess(body, CallBackSource.READ_SUBMISSIONS);
            }

            @Override
            public void failure(int status, String body) {
                cb.onFailure(Integer.toString(status), CallBackSource.READ_SUBMISSIONS);
            }
        });
    }

    /** When the submissions were last checked, "dd MMM yyyy hh:mm:ss aa"; "" before the first check. */
    public static String getSubmissionSaveTime() {
        return getPref("submissionSaveTime", "");
    }

    /** 1 when the submission is stored on this device, else 0. */
    public static int isSubmitinDB(String idSubmission, String idActivity) {
        return Integer.parseInt(reviewQuery("SELECT COUNT(*) FROM submissions WHERE idSubmission=? AND idActivity=?",
                new String[]{idSubmission, idActivity}, "0"));
    }

    /**
     * DOWNLOAD_SUBMISSION: downloads the answers of a flattened submission entry (its "url") into the
     * teacher's Grading folder of the book and stores the entry. Every call reports one success with
     * the index, failed or not, as the review list counts them; a failed one is not stored, so the
     * next check fetches it again.
     */
    public static void downloadSubmission(final JSONObject entry, final CallBackAPI cb, int index) {
        final String done = Integer.toString(index);
        try {
            File destination = new File(getSyncDir() + entry.getString("zip") + "/" + getUserID() + "/Grading/"
                    + entry.getString("idUser") + "/Answers_" + entry.getString("idActivity").toUpperCase() + ".db");
            downloadReplacing(entry.getString("url"), destination, new Reply() {
                @Override
                public void success(String body) {
                    saveSubmission(entry);
                    cb.onSuccess(done, CallBackSource.DOWNLOAD_SUBMISSION);
                }

                @Override
                public void failure(int status, String body) {
                    Timber.w("downloadSubmission %s failed: %d", done, status);
                    cb.onSuccess(done, CallBackSource.DOWNLOAD_SUBMISSION);
                }
            });
        } catch (JSONException e) {
            Timber.e("downloadSubmission %s: %s", done, e.getMessage());
            cb.onSuccess(done, CallBackSource.DOWNLOAD_SUBMISSION);
        }
    }

    /** Takes the due dates of the flattened submission entries into the stored assignments. */
    public static void updateDueDate(JSONArray entries) {
        SQLiteDatabase db = reviewDatabase();
        if (db == null) {
            return;
        }
        try {
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                db.update("assignments", contentValues("dueDate", entry.getString("dueDate")), "idAssignment=?",
                        new String[]{entry.getString("idAssignment")});
            }
        } catch (JSONException e) {
            Timber.e("updateDueDate: %s", e.getMessage());
        } finally {
            db.close();
        }
    }

    /** "true" when the submission's feedback has been returned, else "false". */
    public static String getFeedbackFlag(String idSubmission, String idActivity) {
        return reviewQuery("SELECT feedback FROM submissions WHERE idSubmission=? AND idActivity=?",
                new String[]{idSubmission, idActivity}, "false");
    }

    /** Stores the server's base and score of a submission whose feedback has been returned. */
    public static void updateBaseScore(String idSubmission, String base, String score) {
        reviewUpdate("submissions", contentValues("base", base, "score", score, "feedback", "true", "marked", "true"),
                "idSubmission=?", idSubmission);
    }

    public static void updateCloseDate(String idAssignment, String closeDate) {
        reviewUpdate("assignments", contentValues("closeDate", closeDate), "idAssignment=?", idAssignment);
    }

    /** The review list: each stored assignment with its submissions and the students who have not submitted. */
    public static ArrayList<Review> readSubmissionsOffline() {
        ArrayList<Review> reviews = new ArrayList<>();
        SQLiteDatabase db = reviewDatabase();
        if (db == null) {
            return reviews;
        }
        try (Cursor c = db.rawQuery("SELECT idAssignment, idActivity, activityName, idBook, zip, bookname, classname, "
                + "color, dueDate, closeDate, isClose FROM assignments ORDER BY dueDate DESC", null)) {
            while (c.moveToNext()) {
                reviews.add(new Review(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                        c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getString(9), c.getString(10),
                        reviewStudents(db, c.getString(0))));
            }
        } finally {
            db.close();
        }
        return reviews;
    }

    private static List<Student> reviewStudents(SQLiteDatabase db, String idAssignment) {
        List<Student> students = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT idUser, studentname, idSubmission, submittedDate, base, score, feedback, "
                + "marked FROM submissions WHERE idAssignment=? ORDER BY studentname", new String[]{idAssignment})) {
            while (c.moveToNext()) {
                int type = "true".equals(c.getString(6)) ? Student.RETURNED
                        : "true".equals(c.getString(7)) ? Student.GRADED : Student.SUBMITTED;
                students.add(new Student(type, c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getString(5)));
            }
        }
        try (Cursor c = db.rawQuery("SELECT idUser, studentname FROM awaiting WHERE idAssignment=? AND idUser NOT IN "
                + "(SELECT idUser FROM submissions WHERE idAssignment=?) ORDER BY studentname",
                new String[]{idAssignment, idAssignment})) {
            while (c.moveToNext()) {
                students.add(new Student(Student.AWAITING, c.getString(0), c.getString(1), "", "", "", ""));
            }
        }
        return students;
    }

    /** Number of the assignment's stored submissions not graded yet. */
    public static String getAllUnGradedCount(String idAssignment) {
        return reviewQuery("SELECT COUNT(*) FROM submissions WHERE idAssignment=? AND marked=?",
                new String[]{idAssignment, "false"}, "0");
    }

    /** Number of the assignment's stored submissions graded. */
    public static String getAllGradedCount(String idAssignment) {
        return reviewQuery("SELECT COUNT(*) FROM submissions WHERE idAssignment=? AND marked=?",
                new String[]{idAssignment, "true"}, "0");
    }

    /**
     * JSON array text of the assignment's graded submissions whose feedback is not returned yet,
     * each {idSubmission, idUser, BookDir, idActivity, idAssignment}.
     */
    public static String getAllMarkedSubmission(String idAssignment) {
        JSONArray marked = new JSONArray();
        SQLiteDatabase db = reviewDatabase();
        if (db == null) {
            return marked.toString();
        }
        try (Cursor c = db.rawQuery("SELECT s.idSubmission, s.idUser, a.zip, s.idActivity FROM submissions s "
                        + "JOIN assignments a ON a.idAssignment = s.idAssignment "
                        + "WHERE s.idAssignment=? AND s.marked=? AND s.feedback=?",
                new String[]{idAssignment, "true", "false"})) {
            while (c.moveToNext()) {
                JSONObject submission = new JSONObject();
                submission.put("idSubmission", c.getString(0));
                submission.put("idUser", c.getString(1));
                submission.put("BookDir", c.getString(2));
                submission.put("idActivity", c.getString(3));
                submission.put("idAssignment", idAssignment);
                marked.put(submission);
            }
        } catch (JSONException e) {
            Timber.e("getAllMarkedSubmission: %s", e.getMessage());
        } finally {
            db.close();
        }
        return marked.toString();
    }

    /**
     * UPLOAD_FEEDBACK: sends a submission's graded answers, with its base and score, as the student's
     * feedback and marks it returned. The reply is the idAssignment.
     */
    public static void uploadFeedback(String idUser, String bookDir, String idActivity, final String idSubmission,
                                      String idAssignment, final CallBackAPI cb) {
        RequestParams params = new RequestParams();
        params.put("idSubmission", idSubmission);
        params.put("idAssignment", idAssignment);
        params.put("idUser", idUser);
        params.put("idActivity", idActivity);
        params.put("base", reviewQuery("SELECT base FROM submissions WHERE idSubmission=?", new String[]{idSubmission}, ""));
        params.put("score", reviewQuery("SELECT score FROM submissions WHERE idSubmission=?", new String[]{idSubmission}, ""));
        File graded = new File(getSyncDir() + bookDir + "/" + getUserID() + "/Grading/" + idUser + "/Answers_"
                + idActivity.toUpperCase() + ".db");
        send("POST", "api/review/feedback", withFile(params, graded), sessionHeaders(), new Reply() {
            @Override
            public void success(String body) {
                reviewUpdate("submissions", contentValues("feedback", "true"), "idSubmission=?", idSubmission);
                cb.onSuccess(body, CallBackSource.UPLOAD_FEEDBACK);
            }

            @Override
            public void failure(int status, String body) {
                cb.onFailure(Integer.toString(status), CallBackSource.UPLOAD_FEEDBACK);
            }
        });
    }

    /** SUBMIT_COUNT: the server's number of submissions of the assignment, as "count,idAssignment". */
    public static void readSubmissionsCount(String idAssignment, CallBackAPI cb) {
        RequestParams params = new RequestParams();
        params.put("idAssignment", idAssignment);
        send("GET", "api/review/submissions/count", params, cb, CallBackSource.SUBMIT_COUNT);
    }

    /** Number of the assignment's submissions stored on this device. */
    public static int getSubmissionCount(String idAssignment) {
        return Integer.parseInt(reviewQuery("SELECT COUNT(*) FROM submissions WHERE idAssignment=?",
                new String[]{idAssignment}, "0"));
    }

    /** CLOSE_ASSIGNMENT: ends the assignment on the server; the reply is the idAssignment. */
    public static void closeAssignment(CallBackAPI cb, String idAssignment) {
        RequestParams params = new RequestParams();
        params.put("idAssignment", idAssignment);
        send("POST", "api/review/close", params, cb, CallBackSource.CLOSE_ASSIGNMENT);
    }

    public static void setAssignmentClose(String idAssignment) {
        reviewUpdate("assignments", contentValues("isClose", "true"), "idAssignment=?", idAssignment);
    }

    /** SEND_REMINDER: reminds the students of the assignment, with an optional message; the reply is {"message"}. */
    public static void sendReminder(String idAssignment, String[] studentIds, String message, CallBackAPI cb) {
        RequestParams params = new RequestParams();
        params.put("idAssignment", idAssignment);
        params.put("students", Utality.getCSV(studentIds));
        params.put("message", message);
        send("POST", "api/review/reminder", params, cb, CallBackSource.SEND_REMINDER);
    }

    /** Review mode: the total base mark in the student's graded answers (table marks); null when there is none. */
    public static String getBaseMark(String bookDir, String idUser, String idActivity) {
        return gradedValue(bookDir, idUser, idActivity, "SUM(BaseMark)");
    }

    public static String getScoreMark(String bookDir, String idUser, String idActivity) {
        return gradedValue(bookDir, idUser, idActivity, "SUM(ScoreMark)");
    }

    public static String getCorrectCount(String bookDir, String idUser, String idActivity) {
        return gradedValue(bookDir, idUser, idActivity, "SUM(BaseMark > 0 AND ScoreMark >= BaseMark)");
    }

    public static String getPartialCount(String bookDir, String idUser, String idActivity) {
        return gradedValue(bookDir, idUser, idActivity, "SUM(ScoreMark > 0 AND ScoreMark < BaseMark)");
    }

    public static String getInCorrectCount(String bookDir, String idUser, String idActivity) {
        return gradedValue(bookDir, idUser, idActivity, "SUM(ScoreMark <= 0)");
    }

    /**
     * An aggregate over the marks table (one row per question: BaseMark, ScoreMark) that the book's
     * script writes into the graded answers; null when the file, the table or any graded row is missing.
     */
    private static String gradedValue(String bookDir, String idUser, String idActivity, String aggregate) {
        SQLiteDatabase db = openDatabase(getSyncDir() + bookDir + "/" + getUserID() + "/Grading/" + idUser
                + "/Answers_" + idActivity.toUpperCase() + ".db");
        if (db == null) {
            return null;
        }
        try (Cursor c = db.rawQuery("SELECT " + aggregate + " FROM marks", null)) {
            if (!c.moveToFirst() || c.isNull(0)) {
                return null;
            }
            double value = c.getDouble(0);
            return value == Math.floor(value) ? Long.toString((long) value) : Double.toString(value);
        } catch (android.database.SQLException e) {
            Timber.w("gradedValue %s: %s", aggregate, e.getMessage());
            return null;
        } finally {
            db.close();
        }
    }

    public static void updateBaseMark(String baseMark, String idSubmission) {
        reviewUpdate("submissions", contentValues("base", baseMark), "idSubmission=?", idSubmission);
    }

    public static void updateScoreMark(String scoreMark, String idSubmission) {
        reviewUpdate("submissions", contentValues("score", scoreMark), "idSubmission=?", idSubmission);
    }

    /** True when the submission is marked as graded. */
    public static boolean checkReview(String idSubmission) {
        return reviewQuery("SELECT marked FROM submissions WHERE idSubmission=?", new String[]{idSubmission}, "false")
                .equals("true");
    }

    public static void markReview(String idSubmission) {
        reviewUpdate("submissions", contentValues("marked", "true"), "idSubmission=?", idSubmission);
    }

    public static void unmarkReview(String idSubmission) {
        reviewUpdate("submissions", contentValues("marked", "false"), "idSubmission=?", idSubmission);
    }

    /**
     * For the book's script: which of the users have a submission of the activity on this device, as
     * comma-separated user ids, or "null" when none has.
     */
    public static String checkAssignOpening(String[] userIds, String idActivity) {
        List<String> users = Arrays.asList(userIds);
        List<String> found = new ArrayList<>();
        SQLiteDatabase db = reviewDatabase();
        if (db != null) {
            try (Cursor c = db.rawQuery("SELECT DISTINCT idUser FROM submissions WHERE idActivity=? COLLATE NOCASE",
                    new String[]{idActivity.trim()})) {
                while (c.moveToNext()) {
                    if (users.contains(c.getString(0))) {
                        found.add(c.getString(0));
                    }
                }
            } finally {
                db.close();
            }
        }
        return found.isEmpty() ? "null" : Utality.getCSV(found.toArray(new String[found.size()]));
    }

    /** The user's settings database with the review tables, created on first use; null without a user database. */
    private static SQLiteDatabase reviewDatabase() {
        SQLiteDatabase db = openUserDatabase();
        if (db != null) {
            for (String table : REVIEW_TABLES) {
                db.execSQL(table);
            }
        }
        return db;
    }

    /** The first column of the first row of a query on the user's database, or defaultValue. */
    private static String reviewQuery(String sql, String[] args, String defaultValue) {
        SQLiteDatabase db = reviewDatabase();
        if (db == null) {
            return defaultValue;
        }
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : defaultValue;
        } finally {
            db.close();
        }
    }

    private static void reviewUpdate(String table, ContentValues values, String where, String... whereArgs) {
        SQLiteDatabase db = reviewDatabase();
        if (db != null) {
            try {
                db.update(table, values, where, whereArgs);
            } finally {
                db.close();
            }
        }
    }

    /** ContentValues from column, value pairs. */
    private static ContentValues contentValues(String... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return values;
    }

    /** Inserts or updates an assignment from a reply object or a flattened submission entry. */
    private static void saveAssignment(SQLiteDatabase db, JSONObject assignment) throws JSONException {
        ContentValues values = new ContentValues();
        for (String column : ASSIGNMENT_COLUMNS) {
            values.put(column, assignment.getString(column));
        }
        if (db.update("assignments", values, "idAssignment=?", new String[]{assignment.getString("idAssignment")}) == 0) {
            db.insert("assignments", null, values);
        }
    }

    /** Stores a downloaded submission entry; one whose feedback was already returned counts as graded. */
    private static void saveSubmission(JSONObject entry) {
        SQLiteDatabase db = reviewDatabase();
        if (db == null) {
            return;
        }
        try {
            saveAssignment(db, entry);
            ContentValues values = new ContentValues();
            for (String column : SUBMISSION_COLUMNS) {
                values.put(column, entry.getString(column));
            }
            values.put("marked", entry.getString("feedback"));
            db.insertWithOnConflict("submissions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (JSONException e) {
            Timber.e("saveSubmission: %s", e.getMessage());
        } finally {
            db.close();
        }
    }

    /** The params with the file added as "file" when it exists; the server refuses the request without it. */
    private static RequestParams withFile(RequestParams params, File file) {
        if (file.exists()) {
            try {
                params.put("file", file);
            } catch (FileNotFoundException e) {
                Timber.e("withFile %s: %s", file, e.getMessage());
            }
        }
        return params;
    }

    /**
     * Downloads into destination through a temporary file, so that a failed download leaves the
     * file as it was; reply gets "Success" or the HTTP status.
     */
    private static void downloadReplacing(String pathOrUrl, final File destination, final Reply reply) {
        final File part = new File(context.getCacheDir(), System.nanoTime() + ".part");
        download(pathOrUrl, part, new CallBackAPI() {
            @Override
            public void onSuccess(String message, CallBackSource source) {
                destination.getParentFile().mkdirs();
                if (part.renameTo(destination)) {
                    reply.success(message);
                } else {
                    part.delete();
                    reply.failure(0, "");
                }
            }

            @Override
            public void onFailure(String message, CallBackSource source) {
                part.delete();
                reply.failure(Integer.parseInt(message), "");
            }

            @Override
            public void onStart(String message, CallBackSource source) {
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize, String message, CallBackSource source) {
            }

            @Override
            public void onScrollTop(CallBackSource source) {
            }

            @Override
            public void onScroll(CallBackSource source) {
            }

            @Override
            public void onScrollBottom(CallBackSource source) {
            }
        }, null);
    }

    // ---------------------------------------------------------------- live book and answer synchronisation

    public static int totalSync;
    public static int currentSync;
    public static boolean syncFinished;
    private static String liveBookUserName = "";
    private static String syncFlag = "";
    /** Answer files being uploaded now, so that quick page turns do not send one twice. */
    private static final Set<String> syncUploads = new HashSet<>();

    /** LIVEBOOK: the teacher's classes with their books, [{name, _id, books}]. */
    public static void getLiveBooks(CallBackAPI cb) {
        send("GET", "api/livebooks", null, cb, CallBackSource.LIVEBOOK);
    }

    /** STUDENTS: the class's students, [{id, username, displayname, avatar}]; onProgress first marks the start. */
    public static void getLiveBooksStudents(String classId, CallBackAPI cb) {
        cb.onProgress(0, 0, "", CallBackSource.STUDENTS);
        RequestParams params = new RequestParams();
        params.put("idClass", classId);
        send("GET", "api/livebooks/students", params, cb, CallBackSource.STUDENTS);
    }

    public static void setLiveBookUserName(String userName) {
        liveBookUserName = userName == null ? "" : userName;
    }

    public static String getLiveBookUserName() {
        return liveBookUserName;
    }

    /** "yes" once the reader has answered the sync question for the open book, "" before. */
    public static void setSyncFlag(String flag) {
        syncFlag = flag == null ? "" : flag;
    }

    public static String getSyncFlag() {
        return syncFlag;
    }

    /** CHECK_SYNC: {"Update":"1"} when the server has synced answers of the book and user newer than this device's, else {"Update":"0"}. */
    public static void checkSyncforLiveBook(String idBook, String userName, CallBackAPI cb) {
        send("GET", "api/sync/check", syncParams(idBook, userName), cb, CallBackSource.CHECK_SYNC);
    }

    /** READ_SYNC: the synced files of the book and user newer than this device's, [{File, LastUpdate}]. */
    public static void readSyncforLiveBook(String idBook, String userName, CallBackAPI cb) {
        send("GET", "api/sync/files", syncParams(idBook, userName), cb, CallBackSource.READ_SYNC);
    }

    /** DOWNLOAD_SYNC: fetches one synced file into the user's userDB/ of the book; one callback per call. */
    public static void downloadSyncForLiveBook(final String file, String idBook, final String lastUpdate, String userName,
                                               final CallBackAPI cb) {
        final String folder = syncFolder(idBook, userName);
        final File destination = new File(folder + "userDB/" + file);
        RequestParams params = new RequestParams();
        params.put("idBook", idBook);
        params.put("username", syncUserName(userName));
        params.put("file", file);
        downloadReplacing(AsyncHttpClient.getUrlWithQueryString(false, "api/sync/file", params), destination, new Reply() {
            @Override
            public void success(String body) {
                recordSync(folder, file, lastUpdate, destination.lastModified());
                cb.onSuccess(body, CallBackSource.DOWNLOAD_SYNC);
            }

            @Override
            public void failure(int status, String body) {
                cb.onFailure(Integer.toString(status), CallBackSource.DOWNLOAD_SYNC);
            }
        });
    }

    /**
     * UPLOAD_SYNC: sends each answers database of the book (userDB/*.db) changed since it was last in
     * step with the server, one request per file; does nothing offline or signed out. Of a student's
     * answers (live book) only files fetched from the server and changed here are sent.
     */
    public static void uploadSyncForLiveBook(String idBook, String userName, CallBackAPI cb) {
        if (!Utality.isNetworkAvailable() || getToken().isEmpty()) {
            return;
        }
        String folder = syncFolder(idBook, userName);
        File[] files = new File(folder + "userDB").listFiles();
        SQLiteDatabase db = files == null ? null : openSyncDatabase(folder);
        if (db == null) {
            return;
        }
        Map<String, Long> synced = new HashMap<>();
        try (Cursor c = db.rawQuery("SELECT File, Modified FROM synced", null)) {
            while (c.moveToNext()) {
                synced.put(c.getString(0), c.getLong(1));
            }
        } finally {
            db.close();
        }
        for (File file : files) {
            Long modified = synced.get(file.getName());
            boolean changed = modified == null ? isOwnSync(userName) : modified != file.lastModified();
            if (changed && file.isFile() && Utality.checkFileExtension(file.getName())) {
                uploadSyncFile(folder, file, idBook, userName, cb);
            }
        }
    }

    /** UPLOAD_SYNC: sends the teacher's grading marks of the book (own userDB/syncbasemark.db). */
    public static void uploadReviewMarkSync(String idBook, CallBackAPI cb) {
        String folder = syncFolder(idBook, getUsername());
        File marks = new File(folder + "userDB/syncbasemark.db");
        if (marks.exists()) {
            uploadSyncFile(folder, marks, idBook, getUsername(), cb);
        }
    }

    private static void uploadSyncFile(final String folder, final File file, String idBook, String userName,
                                       final CallBackAPI cb) {
        final String path = file.getPath();
        if (!syncUploads.add(path)) {
            return;
        }
        final long modified = file.lastModified();
        RequestParams params = new RequestParams();
        params.put("idBook", idBook);
        params.put("username", syncUserName(userName));
        send("POST", "api/sync/upload", withFile(params, file), sessionHeaders(), new Reply() {
            @Override
            public void success(String body) {
                syncUploads.remove(path);
                String lastUpdate = null;
                try {
                    lastUpdate = new JSONObject(body).getString("LastUpdate");
                } catch (JSONException e) {
                    Timber.w("uploadSync %s: %s", file.getName(), e.getMessage());
                }
                recordSync(folder, file.getName(), lastUpdate, modified);
                cb.onSuccess(body, CallBackSource.UPLOAD_SYNC);
            }

            @Override
            public void failure(int status, String body) {
                syncUploads.remove(path);
                cb.onFailure(Integer.toString(status), CallBackSource.UPLOAD_SYNC);
            }
        });
    }

    /** True when the sync concerns the signed-in user's own answers, not a student's seen in a live book. */
    private static boolean isOwnSync(String userName) {
        return userName == null || userName.isEmpty() || userName.equalsIgnoreCase(getUsername());
    }

    private static String syncUserName(String userName) {
        return isOwnSync(userName) ? getUsername() : userName;
    }

    /** The folder of synced answers, <sync>/<book folder>/<user id>/ holding userDB/ and sync.db. */
    private static String syncFolder(String idBook, String userName) {
        String bookDir = getBookDir(idBook);
        String idUser = isOwnSync(userName) || getSelectedUserID().isEmpty() ? getUserID() : getSelectedUserID();
        return getSyncDir() + (bookDir.isEmpty() ? getSelectedBookName() : bookDir) + "/" + idUser + "/";
    }

    /**
     * idBook, username and since: the newest LastUpdate this device has of the user's own files, or
     * "" for a student's, whose files are always all fetched.
     */
    private static RequestParams syncParams(String idBook, String userName) {
        String since = "";
        if (isOwnSync(userName)) {
            SQLiteDatabase db = openSyncDatabase(syncFolder(idBook, userName));
            if (db != null) {
                try (Cursor c = db.rawQuery("SELECT MAX(LastUpdate) FROM sync", null)) {
                    since = c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
                } finally {
                    db.close();
                }
            }
        }
        RequestParams params = new RequestParams();
        params.put("idBook", idBook);
        params.put("username", syncUserName(userName));
        params.put("since", since);
        return params;
    }

    /**
     * The folder's sync.db (copied from the assets when missing): sync holds each file's LastUpdate on
     * the server, synced its modification time here when it was last in step.
     */
    private static SQLiteDatabase openSyncDatabase(String folder) {
        File file = new File(folder + "sync.db");
        if (!file.exists()) {
            copyFileFromAssets("sync.db", file);
        }
        SQLiteDatabase db = openDatabase(file.getPath());
        if (db != null) {
            db.execSQL("CREATE TABLE IF NOT EXISTS synced (File TEXT PRIMARY KEY, Modified INTEGER)");
        }
        return db;
    }

    private static void recordSync(String folder, String file, String lastUpdate, long modified) {
        SQLiteDatabase db = openSyncDatabase(folder);
        if (db == null) {
            return;
        }
        try {
            if (lastUpdate != null) {
                db.insertWithOnConflict("sync", null, contentValues("File", file, "LastUpdate", lastUpdate),
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            ContentValues values = contentValues("File", file);
            values.put("Modified", modified);
            db.insertWithOnConflict("synced", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            db.close();
        }
    }
}
