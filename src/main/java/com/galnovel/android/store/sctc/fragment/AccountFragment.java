/*
 * Drives the account screen, showing either a sign-in form (password, guest or OAuth) or the
 * signed-in account details, and receiving the results of app-level network calls through its
 * CallBackAPI methods, each tagged with a CallBackSource. A login reply is routed first by its
 * shape, a single JSON object or an array of organizations that may need a chooser dialog, and
 * then by its Status. That status either saves the account and restarts the main activity, or
 * first fetches the device list so one device can be deactivated. The screen also compares the
 * plugin library's MD5 with the server's list, and downloads and extracts a new library zip when
 * they differ. Many views and flags are static, so the static helpers (ShowHideControl,
 * setBookCount, Logout) only work after onCreateView has run, and they act on whichever instance
 * was created most recently.
 */
package com.galnovel.android.store.sctc.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.galnovel.android.store.sctc.R;
import com.galnovel.android.store.sctc.activity.LegacyActivity;
import com.galnovel.android.store.sctc.activity.MainActivity;
import com.galnovel.android.store.sctc.activity.PagerActivity;
import com.galnovel.android.store.sctc.activity.SettingActivity;
import com.galnovel.android.store.sctc.adapter.DeviceAdapter;
import com.galnovel.android.store.sctc.adapter.OrganizationRVAdapter;
import com.galnovel.android.store.sctc.claimcode.QRCodeCaptureActivity;
import com.galnovel.android.store.sctc.oauth.OAuthWebViewActivity;
import com.galnovel.android.store.sctc.utils.UpdateCheckerFragment;
import com.galnovel.android.store.sctc.utils.Utality;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.ConnectivityReceiver;
import com.galnovel.library.DeviceInfo;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.pagewerkz.activity.ForgetPasswordActivity;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Listens for both API results and connectivity changes. Connectivity changes only toggle the
 * plugin update button and cancel a running library download.
 */
public class AccountFragment extends Fragment implements CallBackAPI, ConnectivityReceiver.ConnectivityReceiverListener {

    /**
     * These layouts are static so the static methods below can toggle them. Each new instance's
     * initIDs overwrites them with that instance's own views.
     */
    public static RelativeLayout loginLayout;
    public static RelativeLayout toolbarAccount;
    public static RelativeLayout orLayout;
    public static RelativeLayout infoLayout;
    private static TextView appVersionTextView;
    private static LinearLayout box;
    public static ProgressBar libBar;
    public static TextView numLibBooks;
    public static TextView numLocalBooks;
    public static TextView txtLocalBooks;
    /**
     * True from the first DOWNLOAD_LIBRARY progress report until that download reports success or
     * failure. playView reads it to decide whether there is a download to cancel and a progress
     * dialog to close.
     */
    public static boolean libFlag = false;
    /**
     * Replaced on every downloadLibrary call, so it refers only to the client of the most recently
     * started download.
     */
    public static AsyncHttpClient libclient;
    /**
     * Set to true when a LIBRARIES reply shows a server hash that differs from the local one.
     * Nothing in this class sets it back to false, and playView uses it to show the update button
     * again when the connection returns.
     */
    public boolean updatePluginAvailable = false;
    /**
     * Holds this fragment as its own callback target. It is assigned in onCreateView.
     */
    CallBackAPI callBackAPI;
    /**
     * Shared dialog slot. It starts empty in initIDs, may later be replaced by the device or
     * organization chooser, and receives the library progress layout when an update is started.
     * DOWNLOAD_LIBRARY results dismiss whichever dialog it holds at that moment.
     */
    Dialog dialog;
    /**
     * Request code for the OAuth web activity. onActivityResult compares against it to recognise
     * that activity's result.
     */
    private static final int REQ_OAUTH = 123;
    //UI References
    private static EditText et_username, et_password;
    private static Button btn_login, btnOAuthLogin, btnOAuthGuest, btn_Legacy, btnClaim, guestButton;
    private static ImageView orgLogo, orgBanner;
    private static Button btnChangePwd, btnSettings;
    private static Button btnForgotPwd;
    private static Button btnRegister;
    /**
     * Static self-reference set in onCreateView. Static methods and listeners use it to reach the
     * hosting activity, so it must be set before any of them runs.
     */
    private static AccountFragment accFragment;
    private static LinearLayout originalAccLayout;
    private static RelativeLayout oauthAccLayout;
    /**
     * Also points at this instance, but is set in initIDs. It is passed as the callback to the
     * app-level login, guest, library and OAuth calls.
     */
    private static AccountFragment parent;
    private static TextView appVersionOauthTextView;
    /**
     * Created only when the device-list reply holds at least one entry. The row tap handler and
     * the INACTIVE success branch use it.
     */
    DeviceAdapter deviceAdapter; // List of devices
    Dialog openDialog;
    /**
     * Formats the login date as day, abbreviated month and two-digit year, using the default
     * locale.
     */
    SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yy");
    /**
     * Index of the chosen organization in an array login reply. -1 means none has been chosen yet,
     * and checkStatusCode returns -1 for it.
     */
    int organizationIndex = -1;
    private View rootView;
    private TextView txtBookCount;
    private TextView txtAccName;
    private TextView txtAuthorizedTo;
    private TextView txtAuthorizeDate;
    private TextView txtLastCheck;
    private TextView txtAppVersion;
    private TextView txtAPIVersion;
    private ProgressBar progress;
    private TextView txtDetails;
    private ImageButton updatePluginImageButton;
    private ImageButton updateClientImageButton;
    private boolean isFirstTime;
    /**
     * Replaced by a fresh receiver in every onResume, so the instance made here is never the one
     * registered.
     */
    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    private TextView tilUserName;
    private TextView tilPassword;
    private TextView oAuthOrTextView;
    private TextView txtLogo;
    private TextView txtForgetPwd;
    private TextView txtForgetPasswordOauth;
    private ImageButton btnQuickGuide;
    private ProgressDialog pdLogin;
    /**
     * Raw text of the last LOGIN reply. It is kept because the INACTIVE success branch must parse
     * it again after a device has been released.
     */
    private String loginResponse = "";
    /**
     * Records whether the quick-guide dialog is open, so onConfigurationChanged knows whether to
     * rebuild it.
     */
    private boolean qGShowing = false;
    /**
     * Both values are filled when a device row is tapped. The removal confirmation then reads them
     * for its message and for the deactivation call.
     */
    String deviceID = "";
    String deviceName = "";
    /**
     * Copied from the trimmed username field when a password login starts.
     */
    String USERNAME = "";

    /**
     * Inflates the account layout, finds the views and wires the listeners. It then picks the
     * signed-out or signed-in arrangement from whether a stored token exists.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Both static references must be set before initIDs, because initIDs builds pdLogin from
        // accFragment's activity.
        accFragment = this;
        callBackAPI = this;

        rootView = inflater.inflate(R.layout.fragment_account,
                container, false);
        // From Lollipop on, adds a layout listener that removes itself on the first layout change
        // and does nothing else.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    view.removeOnLayoutChangeListener(this);
                }
            });
        }
        // Phones are locked to portrait, while tablets keep whatever orientation the activity
        // already allows.
        if (!PageWerkzApp.isTablet()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // initIDs must run before catchEvents, because catchEvents attaches listeners to views
        // that initIDs looks up.
        initIDs();
        catchEvents();
        Timber.d("Device name %s", PageWerkzApp.isTablet());
        // An empty token means no one is signed in, so the login form is shown and the account
        // info is hidden.
        if (PageWerkzApp.getToken().equals("")) {
            loginLayout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);
            toolbarAccount.setVisibility(View.GONE);
            orLayout.setVisibility(View.VISIBLE);
            btn_login.setVisibility(View.VISIBLE);
            txtForgetPwd.setVisibility(View.VISIBLE);
            // Guest entry points and the "or" separators appear only when showRegister equals
            // exactly 1; any other value hides all four.
            if (PageWerkzApp.showRegister == 1) {
                orLayout.setVisibility(View.VISIBLE);
                guestButton.setVisibility(View.VISIBLE);
                btnOAuthGuest.setVisibility(View.VISIBLE);
                oAuthOrTextView.setVisibility(View.VISIBLE);
            } else {
                orLayout.setVisibility(View.GONE);
                guestButton.setVisibility(View.GONE);
                btnOAuthGuest.setVisibility(View.GONE);
                oAuthOrTextView.setVisibility(View.GONE);
            }
        } else {
            // Relabelling the button switches its click handler to the change-user (logout)
            // branch, because the handler compares the label text.
            btn_login.setText(getResources().getString(R.string.str_chagne_user));
            loginLayout.setVisibility(View.GONE);
            originalAccLayout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.VISIBLE);
            originalAccLayout.setVisibility(View.VISIBLE);
            toolbarAccount.setVisibility(View.VISIBLE);
            btn_login.setVisibility(View.VISIBLE);
            orLayout.setVisibility(View.GONE);
            guestButton.setVisibility(View.GONE);
            txtForgetPwd.setVisibility(View.GONE);
            // The library list is requested only when the network is up. The reply arrives in
            // onSuccess with the LIBRARIES source.
            if (Utality.isNetworkAvailable())
                PageWerkzApp.readLibraries(this);
        }
        // Runs after the branch above and may override some of its visibility choices, for example
        // in OAuth login mode.
        ShowHideControl();
        return rootView;
    }

    /**
     * Refreshes the book counters and the on-device size line. It is static so other screens can
     * call it, which requires the static views to have been found first.
     */
    public static void setBookCount() {

        numLibBooks.setText(PageWerkzApp.getBookCount());
        if (!PageWerkzApp.getToken().equals("")) {
            String allBooksCount = PageWerkzApp.getAllBooksCount();
            numLocalBooks.setText(allBooksCount);
        } else {
            numLocalBooks.setText("0");
        }
        File file = new File(PageWerkzApp.getContentsDir());
        // Integer division truncates to whole megabytes. For example, 5,500,000 bytes gives 5, and
        // anything under 1,048,576 bytes shows as 0.
        int size = (int) (Utality.getFileSize(file) / (1024 * 1024));

        // The singular label is chosen by comparing the displayed text. "0" and "1" use the
        // single-book string, and any other text, such as "12", uses the plural one.
        if (numLocalBooks.getText().equals("0") || numLocalBooks.getText().equals("1")) {
            txtLocalBooks.setText(PageWerkzApp.getAppContext().getString(R.string.str_book_on_device) + "[~" + size + "MB]");
        } else {
            txtLocalBooks.setText(PageWerkzApp.getAppContext().getString(R.string.str_books_on_device) +
                    "[~" + size + "MB]");
        }

    }

    private void checkConnection() {
        boolean isConnected = ConnectivityReceiver.isConnected();
        playView(isConnected);
    }

    /**
     * On a connectivity change, any running library download is cancelled and its dialog closed,
     * whether the connection was gained or lost. When online, the update button reappears only if
     * an update was detected earlier. When offline, it is always hidden.
     */
    private void playView(boolean isConnected) {
        if (isConnected) {
            if (libFlag) {
                libclient.cancelAllRequests(true);
                dialog.dismiss();
            }
            if (updatePluginAvailable) {
                updatePluginImageButton.setVisibility(View.VISIBLE);
            }
        } else {
            updatePluginImageButton.setVisibility(View.GONE);
            if (libFlag) {
                libclient.cancelAllRequests(true);
                dialog.dismiss();
            }
        }
    }

    /**
     * Called by the registered ConnectivityReceiver. It applies the same handling as playView.
     */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        playView(isConnected);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * A new receiver is created and registered on every resume. It must stay paired with the
     * unregister call in onPause, otherwise the activity would hold a leaked or double
     * registration.
     */
    @Override
    public void onResume() {
        super.onResume();
        connectivityReceiver = new ConnectivityReceiver();
        connectivityReceiver.setConnectivityReceiverListener(this);
        // register connection status listener
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(connectivityReceiver, intentFilter);
    }

    /**
     * Unregisters the receiver that onResume registered. Without the matching registration, this
     * call would throw.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(connectivityReceiver);
    }

    /**
     * Attaches click and text listeners to the views that initIDs found. Login and device results
     * do not come back here; they arrive in onSuccess and onFailure.
     */
    private void catchEvents() {
        // Guest login needs the network. It shows the progress dialog, hides the keyboard, moves
        // focus to the login button, marks the session as a guest and asks the app to sign in as a
        // guest. The result comes back through this fragment's callbacks.
        guestButton.setOnClickListener(v -> {
            Timber.d("guestbuttonlistener");
            if (Utality.isNetworkAvailable()) {
                pdLogin.setMessage(getString(R.string.str_logging_in));
                pdLogin.show();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_username.getWindowToken(), 0);
                et_username.clearFocus();
                et_password.clearFocus();
                btn_login.requestFocus();
                PageWerkzApp.setIsGuest(true);
                PageWerkzApp.loginAsGuest(parent);
            } else {
                showNoInternetConnection(v);
            }
        });
        // The OAuth layout's guest button behaves exactly like the plain guest button above.
        btnOAuthGuest.setOnClickListener(v -> {
            Timber.d("guestbuttonlistener");
            if (Utality.isNetworkAvailable()) {
                pdLogin.setMessage(getString(R.string.str_logging_in));
                pdLogin.show();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et_username.getWindowToken(), 0);
                et_username.clearFocus();
                et_password.clearFocus();
                btn_login.requestFocus();
                PageWerkzApp.setIsGuest(true);
                PageWerkzApp.loginAsGuest(parent);
            } else {
                showNoInternetConnection(v);
            }

        });
        // Starts a download for every library listed by the server. When no list has been loaded
        // yet, it requests the list instead, and the user must tap again once the LIBRARIES reply
        // has arrived.
        updatePluginImageButton.setOnClickListener(view -> {
            if (Utality.isNetworkAvailable()) {
                if (PageWerkzApp.libraries != null) {
                    try {
                        if (PageWerkzApp.libraries.length() > 0) {
                            // Each pass replaces libclient, so only the last download can be
                            // cancelled by playView. The progress layout is put into the shared
                            // dialog, and libBar is re-bound to its progress bar, before any
                            // progress is reported.
                            for (int j = 0; j < PageWerkzApp.libraries.length(); j++) {
                                JSONObject jsonObject = PageWerkzApp.libraries.getJSONObject(j);
                                String libURL = jsonObject.getString("UrlAndroid");
                                downloadLibrary(libURL, parent);
                                dialog.setContentView(R.layout.dialog_library);
                                libBar = (ProgressBar) dialog.findViewById(R.id.progressBar2);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    PageWerkzApp.readLibraries(parent);
                }
            } else {
                // When offline, a short red-backed snackbar is shown at its default position.
                Snackbar error_snack = Snackbar.make(view, getString(R.string.str_check_internet_library), Snackbar.LENGTH_SHORT);
                error_snack.getView().setBackgroundColor(Color.parseColor("#fe003c"));
                error_snack.show();
            }
        });
        // Every edit of the username field is stored at once through setUsername, so the stored
        // name always tracks the field's current text.
        et_username.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                PageWerkzApp.setUsername((s.toString()));
            }
        });
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingsIntent = new Intent(getActivity(), SettingActivity.class);
                startActivity(settingsIntent);
            }
        });
        btn_Legacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingsIntent = new Intent(getActivity(), LegacyActivity.class);
                startActivity(settingsIntent);
            }
        });
        // The claim-code scanner opens only when online. Otherwise an OK-only alert explains the
        // network problem.
        btnClaim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utality.isNetworkAvailable()) {
                    Intent settingsIntent = new Intent(getActivity(), QRCodeCaptureActivity.class);
                    startActivity(settingsIntent);
                } else {
                    showErrorDialog(getResources().getString(R.string.str_internet_problem));
                }
            }
        });
        btnQuickGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQGPage();
            }
        });
    }

    /**
     * Opens the quick-guide web page in a borderless dialog sized close to the screen. qGShowing
     * is set so that a configuration change can rebuild the dialog at the new size.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void showQGPage() {
        qGShowing = true;
        openDialog = new Dialog(getActivity());
        openDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        openDialog.setContentView(R.layout.layout_quickguide);
        Display display = openDialog.getWindow().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        WindowManager.LayoutParams lp = openDialog.getWindow().getAttributes();
        // Tablets get a 10 px margin on each side (screen size minus 20). Phones get 5 px per side
        // (minus 10), so a 1080 px wide phone screen gives a 1070 px dialog.
        if (PageWerkzApp.isTablet()) {
            lp.height = height - 20;
            lp.width = width - 20;
        } else {
            int topOffset = 5;
            Timber.e("WIDTH QG " + width);
            lp.height = height - topOffset * 2;
            lp.width = width - topOffset * 2;
        }
        openDialog.getWindow().setAttributes(lp);
        openDialog.getWindow().setGravity(Gravity.CENTER);
        WebView webView = openDialog.findViewById(R.id.eulawebView);
        // JavaScript is enabled for the bundled page. Pinch zoom is handled by the built-in
        // controls, with their on-screen buttons hidden.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // The page comes from the app's assets, so the guide loads without a network connection.
        webView.loadUrl("file:///android_asset/quick_guide/index.html");
        openDialog.show();
        Button closeButton = openDialog.findViewById(R.id.btnCloseQG);
        // Closing clears the flag so later configuration changes do not reopen the guide.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDialog.dismiss();
                qGShowing = false;
            }
        });
    }

    /**
     * In both orientations, an open quick guide is dismissed and rebuilt, so its size is
     * recomputed from the new screen dimensions.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (qGShowing) {
                openDialog.dismiss();
                qGShowing = false;
                showQGPage();
            }
        } else {
            if (qGShowing) {
                openDialog.dismiss();
                qGShowing = false;
                showQGPage();
            }
        }
    }

    /**
     * Shows a long, red-backed snackbar pinned to the top. The cast assumes the snackbar view's
     * layout params are FrameLayout.LayoutParams.
     */
    void showNoInternetConnection(View v) {
        Snackbar error_snack = Snackbar.make(v, getString(R.string.str_check_internet_library), Snackbar.LENGTH_LONG);
        View view = error_snack.getView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.gravity = Gravity.TOP;
        view.setBackgroundColor(Color.parseColor("#fe003c"));
        view.setLayoutParams(params);
        error_snack.show();
    }

    /**
     * Downloads the library zip from the given URL and extracts it into the library directory.
     */
    public static void downloadLibrary(String libURL, CallBackAPI callback) {
        // A new client is built for each call and stored in the static field, so playView can
        // cancel it. Progress and results go to the given callback with the DOWNLOAD_LIBRARY
        // source.
        libclient = new AsyncHttpClient();
        // The same device user-agent string is sent both as an x-user-agent header and as the
        // standard User-Agent.
        libclient.addHeader("x-user-agent", DeviceInfo.getUserAgent());
        libclient.setUserAgent(DeviceInfo.getUserAgent());
        // FileAsyncHttpResponseHandler writes the response body to a temporary file, which
        // onSuccess receives.
        libclient.get(libURL, new FileAsyncHttpResponseHandler(PageWerkzApp.getAppContext()) {

            // Lets the caller know the download has started, before any bytes arrive.
            @Override
            public void onStart() {
                // called before request is started
                callback.onStart("Start", CallBackSource.DOWNLOAD_LIBRARY);
                Timber.i("Download LibraryStart");
            }

            // Verifies the downloaded zip's MD5, extracts it into the library directory, records
            // the hash and deletes the temporary file. Every failure path reports onFailure with
            // the HTTP status code, which is usually a 2xx value here.
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                Timber.i("Download LibrarySuccess");
                // If the library directory does not exist, nothing is extracted and the download
                // counts as failed.
                File f = new File(PageWerkzApp.getLibraryDir());
                if (f.exists()) {
                    // unzip new library zip file
                    try {
                        // The MD5 check is skipped when no expected hash is known (null or empty).
                        // Otherwise the hashes are compared case-insensitively, so "ABC1" matches
                        // "abc1", and a mismatch deletes the download.
                        String expectedMD5 = expectedLibraryMD5(libURL);
                        String md5 = Utality.generateMD5forLib(file);
                        if (expectedMD5 != null && !expectedMD5.isEmpty() && !expectedMD5.equalsIgnoreCase(md5)) {
                            Timber.e("Download Library MD5 mismatch");
                            file.delete();
                            callback.onFailure(Integer.toString(statusCode), CallBackSource.DOWNLOAD_LIBRARY);
                            return;
                        }
                        // A false result from extract is treated as failure, and the local hash
                        // record is left unchanged.
                        if (!Utality.extract(file, f)) {
                            callback.onFailure(Integer.toString(statusCode), CallBackSource.DOWNLOAD_LIBRARY);
                            return;
                        }
                        Timber.i("Download LibraryExtract Success");
                        // The new hash is written only after a successful extraction. The
                        // LIBRARIES check later compares this stored value with the server list.
                        PagerActivity.writeMD5ToLibrary(md5);
                        // The temporary download is removed once it has been extracted. The result
                        // of the delete is not checked.
                        File cache_file = file.getCanonicalFile();
                        boolean isdeleted = cache_file.delete();
                        Timber.i("Download LibraryDeleted cache file");
                        callback.onSuccess("Success", CallBackSource.DOWNLOAD_LIBRARY);
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onFailure(Integer.toString(statusCode), CallBackSource.DOWNLOAD_LIBRARY);
                    }
                } else {
                    callback.onFailure(Integer.toString(statusCode), CallBackSource.DOWNLOAD_LIBRARY);
                }
            }

            // Any HTTP or transport failure is passed on with its status code.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                // Response failed :(
                callback.onFailure(Integer.toString(statusCode), CallBackSource.DOWNLOAD_LIBRARY);

            }

            @Override
            public void onRetry(int retryNo) {
                // Request was retried
                super.onRetry(retryNo);
            }

            // Passes byte progress to the callback. onProgress in this class uses it to show and
            // fill the progress dialog.
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                callback.onProgress(bytesWritten, totalSize, "", CallBackSource.DOWNLOAD_LIBRARY);
            }

            @Override
            public void onFinish() {
                Timber.i("Download LibraryFinish");
            }
        });

    }

    /**
     * Looks for the first server library entry whose UrlAndroid equals the URL and returns its
     * trimmed MD5Android. An entry without that key yields an empty string, which turns the check
     * off.
     */
    private static String expectedLibraryMD5(String libURL) {
        JSONArray libs = PageWerkzApp.libraries;
        if (libs != null) {
            for (int j = 0; j < libs.length(); j++) {
                JSONObject lib = libs.optJSONObject(j);
                if (lib != null && lib.optString("UrlAndroid").equals(libURL)) {
                    return lib.optString("MD5Android").trim();
                }
            }
        }
        // With no list, or no matching entry, it falls back to the last MD5 stored by the
        // LIBRARIES handler.
        return PageWerkzApp.md5;
    }

    /**
     * Looks up every view, applies fonts and fills the text fields from stored app state. It also
     * wires the login, update, forgot-password and OAuth buttons.
     */
    private void initIDs() {
        dialog = new Dialog(getContext());
        // pdLogin is shared by every login, guest, device and deactivation request. Each success
        // or failure path dismisses it.
        pdLogin = new ProgressDialog(accFragment.getActivity());
        btn_login = (Button) rootView.findViewById(R.id.btn_login);
        btn_login.setTypeface(PageWerkzApp.roboMedium);
        guestButton = (Button) rootView.findViewById(R.id.btn_guest);
        guestButton.setTypeface(PageWerkzApp.roboMedium);
        btnOAuthLogin = (Button) rootView.findViewById(R.id.btn_oauth_login);
        btnOAuthLogin.setTypeface(PageWerkzApp.roboMedium);
        btnOAuthGuest = (Button) rootView.findViewById(R.id.btn_oauth_guest);
        btnOAuthGuest.setTypeface(PageWerkzApp.roboMedium);
        oAuthOrTextView = rootView.findViewById(R.id.txtOauthOR);
        oAuthOrTextView.setTypeface(PageWerkzApp.roboRegular);
        orgLogo = (ImageView) rootView.findViewById(R.id.org_logo);
        orgBanner = (ImageView) rootView.findViewById(R.id.org_banner);
        toolbarAccount = (RelativeLayout) rootView.findViewById(R.id.toolbar_account);
        et_username = (EditText) rootView.findViewById(R.id.et_email);
        et_username.setTypeface(PageWerkzApp.roboRegular);
        et_password = (EditText) rootView.findViewById(R.id.et_password);
        et_password.setTypeface(PageWerkzApp.roboRegular
        );
        txtDetails = (TextView) rootView.findViewById(R.id.txtdetails);
        txtDetails.setTypeface(PageWerkzApp.roboRegular);
        //Setup Client Update Button
        updateClientImageButton = (ImageButton) rootView.findViewById(R.id.tv_update_client_account_fragment);
        //Setup Plugin Library Update Button
        updatePluginImageButton = (ImageButton) rootView.findViewById(R.id.tv_update_plugin_account_fragment);

        appVersionTextView = (TextView) rootView.findViewById(R.id.tv_app_version_account_fragment);
        appVersionTextView.setTypeface(PageWerkzApp.roboRegular);

        appVersionOauthTextView = (TextView) rootView.findViewById(R.id.tv_app_version_account_oauth);
        appVersionOauthTextView.setTypeface(PageWerkzApp.roboRegular);
        originalAccLayout = (LinearLayout) rootView.findViewById(R.id.origin_account_layout);
        oauthAccLayout = (RelativeLayout) rootView.findViewById(R.id.oauth_account_layout);
        txtLastCheck = (TextView) rootView.findViewById(R.id.txtLastCheck);
        txtLastCheck.setTypeface(PageWerkzApp.roboRegular);
        txtAppVersion = (TextView) rootView.findViewById(R.id.txtAppVersion);
        txtAppVersion.setTypeface(PageWerkzApp.roboRegular);
        txtAPIVersion = (TextView) rootView.findViewById(R.id.txtAPIVersion);
        txtAPIVersion.setTypeface(PageWerkzApp.roboRegular);
        // Shows at most the first six characters of the stored library hash. A ten-character hash
        // is cut to six, and a four-character one is shown whole.
        String libraryHash = Utality.readHashforLibrary();
        libraryHash = libraryHash.substring(0, Math.min(libraryHash.length(), 6));
        txtAPIVersion.setText(getString(R.string.str_library_version) + " :" + libraryHash);
        txtBookCount = (TextView) rootView.findViewById(R.id.txtBooksCount);
        txtBookCount.setTypeface(PageWerkzApp.roboRegular);
        txtLocalBooks = (TextView) rootView.findViewById(R.id.txtLocalBooks);
        txtLocalBooks.setTypeface(PageWerkzApp.roboRegular);
        btnSettings = (Button) rootView.findViewById(R.id.btn_Setting);
        btnSettings.setTypeface(PageWerkzApp.roboRegular);
        btn_Legacy = (Button) rootView.findViewById(R.id.btn_Legacy);
        btn_Legacy.setTypeface(PageWerkzApp.roboRegular);
        btnClaim = (Button) rootView.findViewById(R.id.btnClaim);
        btnClaim.setTypeface(PageWerkzApp.roboRegular);

        // The same version label is put on all three version views, so whichever layout is visible
        // shows it.
        txtAppVersion.setText(getResources().getString(R.string.str_app_version) +
                " " + DeviceInfo.getAppVersion());
        appVersionTextView.setText(getResources().getString(R.string.str_app_version) +
                " " + DeviceInfo.getAppVersion());
        appVersionOauthTextView.setText(getResources().getString(R.string.str_app_version) +
                " " + DeviceInfo.getAppVersion());
        txtLastCheck.setText(getResources().getString(R.string.str_last_check_on) + " " + PageWerkzApp.getLastAPICall());
        txtAccName = (TextView) rootView.findViewById(R.id.tv_user_email);
        txtAccName.setTypeface(PageWerkzApp.roboRegular);
        txtAccName.setText(PageWerkzApp.getUsername());
        txtAuthorizeDate = (TextView) rootView.findViewById(R.id.txtAuthorizeDate);
        txtAuthorizeDate.setTypeface(PageWerkzApp.roboRegular);
        txtAuthorizeDate.setText(getResources().getString(R.string.str_authorized_on) + " " + PageWerkzApp.getLoginDate());
        numLibBooks = (TextView) rootView.findViewById(R.id.numLibBooks);
        numLibBooks.setTypeface(PageWerkzApp.roboRegular);
        numLibBooks.setText(PageWerkzApp.getBookCount());
        numLocalBooks = (TextView) rootView.findViewById(R.id.numLocalBooks);
        numLocalBooks.setTypeface(PageWerkzApp.roboRegular);
        txtAuthorizedTo = rootView.findViewById(R.id.txtAuthorizedTo);
        txtAuthorizedTo.setTypeface(PageWerkzApp.roboLight);
        // Repeats the counting and size logic of setBookCount, reading its strings through this
        // fragment's resources instead of the application context.
        if (!PageWerkzApp.getToken().equals("")) {
            String allBooksCount = PageWerkzApp.getAllBooksCount();
            numLocalBooks.setText(allBooksCount);
        } else {
            numLocalBooks.setText("0");
        }
        File file = new File(PageWerkzApp.getContentsDir());
        int size = (int) (Utality.getFileSize(file) / (1024 * 1024));
        if (numLocalBooks.getText().equals("0") || numLocalBooks.getText().equals("1")) {
            txtLocalBooks.setText(getResources().getString(R.string.str_book_on_device) + "[~" + size + "MB]");
        } else {
            txtLocalBooks.setText(getResources().getString(R.string.str_books_on_device) + "[~" + size + "MB]");
        }
        btnChangePwd = (Button) rootView.findViewById(R.id.btn_logout);
        btnChangePwd.setTypeface(PageWerkzApp.roboMedium);
        btnForgotPwd = (Button) rootView.findViewById(R.id.btn_forgot);
        btnForgotPwd.setTypeface(PageWerkzApp.roboMedium);
        tilUserName = rootView.findViewById(R.id.tilUsername);
        tilUserName.setTypeface(PageWerkzApp.roboRegular);
        tilPassword = rootView.findViewById(R.id.tilPassword);
        tilPassword.setTypeface(PageWerkzApp.roboRegular);
        txtForgetPwd = rootView.findViewById(R.id.txtForgetPassword);
        txtForgetPasswordOauth = rootView.findViewById(R.id.txtForgetPasswordOauth);
        btnQuickGuide = rootView.findViewById(R.id.btnQuickGuide);
        // parent must be set here, before any listener below can fire, because those listeners
        // pass it as the callback.
        parent = this;
        // Any update type above zero shows the update button. checkClientUpdate then acts only on
        // types 2 and 3.
        if (PageWerkzApp.getUpdateType() > 0) {
            updateClientImageButton.setVisibility(View.VISIBLE);
        }
        progressDialog = new ProgressDialog(getActivity());
        updateClientImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkClientUpdate();
            }
        });
        txtForgetPwd.setOnClickListener(view -> {
            Intent settingsIntent = new Intent(getActivity(), ForgetPasswordActivity.class);
            startActivity(settingsIntent);
        });
        txtForgetPasswordOauth.setOnClickListener(view -> {
            Intent settingsIntent = new Intent(getActivity(), ForgetPasswordActivity.class);
            startActivity(settingsIntent);
        });
        // The button's current label chooses the action. "authorize" starts a login, "change user"
        // asks to log out, and any other label does nothing.
        btn_login.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("InflateParams")
            @Override
            public void onClick(View v) {
                if (btn_login.getText().toString().equals(getResources().getString(R.string.str_authorize))) {
                    if (Utality.isNetworkAvailable()) {
                        String username = et_username.getText().toString().trim();
                        String password = et_password.getText().toString().trim();
                        // Both fields are trimmed first, so input made only of spaces counts as
                        // empty and triggers the red top snackbar.
                        if (!username.isEmpty() && !password.isEmpty()) {
                            pdLogin.setMessage(getString(R.string.str_logging_in));
                            pdLogin.show();
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(et_username.getWindowToken(), 0);
                            et_username.clearFocus();
                            et_password.clearFocus();
                            btn_login.requestFocus();
                            USERNAME = username;
                            // Increments the main activity's idling resource counter before the
                            // asynchronous login begins.
                            PageWerkzApp.getMainActivity().getIdlingResource().increment();
                            PageWerkzApp.setIsGuest(false);
                            // OAUTH_FIRST_PRIORITY selects the OAuth-first login. Its
                            // FIRST_PRIORITY_TOKEN reply is handled in onSuccess by calling
                            // callOAuthLogin.
                            if (PageWerkzApp.OAUTH_FIRST_PRIORITY)
                                PageWerkzApp.oAuthFirstPriorityLogin(username, password, parent);
                            else
                                PageWerkzApp.login(username, password, parent);
                            // Clearing the field also runs the text watcher, which stores an empty
                            // username until saveDataToSharePref sets one from a reply that
                            // contains Username.
                            et_username.setText("");
                        } else {
                            Snackbar error_snack = Snackbar.make(v, getString(R.string.str_fields_empty), Snackbar.LENGTH_LONG);
                            View view = error_snack.getView();
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                            view.setBackgroundColor(Color.parseColor("#fe003c"));
                            view.setLayoutParams(params);
                            error_snack.show();
                        }
                    } else {
                        showNoInternetConnection(v);
                    }
                } else if (btn_login.getText().toString().equals(getResources().getString(R.string.str_chagne_user))) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            accFragment.getActivity());
                    alertDialogBuilder.setTitle(getString(R.string.str_logout_title));
                    // set dialog message
                    alertDialogBuilder
                            .setMessage(getString(R.string.str_logout_confirm))
                            .setPositiveButton(getString(R.string.str_confirm),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            Logout();
                                        }
                                    })
                            .setNegativeButton(getString(R.string.str_cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    // show it
                    alertDialog.show();
                }
            }
        });

        // These layouts are looked up after the listeners are set, which works because none of
        // those listeners runs during initIDs.
        loginLayout = (RelativeLayout) rootView.findViewById(R.id.loginLayout);
        infoLayout = (RelativeLayout) rootView.findViewById(R.id.infoLayout);
        orLayout = (RelativeLayout) rootView.findViewById(R.id.orLayout);
        // Each field's label takes the login colour while its field has focus, and the unselected
        // colour otherwise.
        et_username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    tilUserName.setTextColor(getResources().getColor(R.color.login_bg));
                else
                    tilUserName.setTextColor(getResources().getColor(R.color.unselected_text_color));
            }
        });
        et_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    tilPassword.setTextColor(getResources().getColor(R.color.login_bg));
                else
                    tilPassword.setTextColor(getResources().getColor(R.color.unselected_text_color));
            }
        });
        btnOAuthLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("CALL OAUTH");
                goOAuthLogin();
            }
        });

    }

    /**
     * Opens the OAuth web activity for a result, loading the authorize address built from the API
     * base URL. onActivityResult handles what comes back.
     */
    private void goOAuthLogin() {
        Timber.e("URL ", PageWerkzApp.getApiBaseUrl() + "dialog/authorize/YOUR_APP_ID?redirect_uri=com.galnovel.android.store.classwerkz://callback&client_id=android&response_type=code" + " ZZZ");
        Intent intent = new Intent(getActivity(), OAuthWebViewActivity.class);
        intent.putExtra("URL", PageWerkzApp.getApiBaseUrl() + "dialog/authorize/YOUR_APP_ID?redirect_uri=com.galnovel.android.store.classwerkz://callback&client_id=android&response_type=code");
        startActivityForResult(intent, REQ_OAUTH);
    }

    /**
     * Only a RESULT_OK reply to REQ_OAUTH continues the login. Cancelled or other results are only
     * logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.e("LOGIN FRAG " + resultCode);
        if (requestCode == REQ_OAUTH) {
            if (resultCode == Activity.RESULT_OK) {
                Timber.e("OAUTH SUCCESS");
                callOAuthLogin();
            }
        }
    }

    /**
     * Signs in to the service using the stored preference token with a "Bearer " prefix. The reply
     * comes back through the callbacks.
     */
    private void callOAuthLogin() {
        Timber.d("Login to PW OAuth");
        pdLogin.setMessage(getString(R.string.str_logging_in));
        pdLogin.show();
        PageWerkzApp.oauthLogin("Bearer " + PageWerkzApp.getPrefToken(), parent);
    }

    /**
     * Update type 2 opens the update dialog as optional, and type 3 opens it as forced. Type 1 and
     * any other value do nothing, even though the button is visible for every type above zero.
     */
    private void checkClientUpdate() {
        int updateType = PageWerkzApp.getUpdateType();
        String changeLog = PageWerkzApp.getChangeLog();
        String versionName = PageWerkzApp.getLatestVersion();
        String playStoreUrl = PageWerkzApp.getPlayStoreUrl();
        if (updateType > 0) {
            switch (updateType) {
                case 2:
                    showUpdateCheckerDialog(versionName, changeLog, playStoreUrl, false);
                    break;
                case 3:
                    showUpdateCheckerDialog(versionName, changeLog, playStoreUrl, true);
                    break;
            }
        }
    }

    /**
     * checks whether a navigation bar is present or not.
     *
     * @return - whether navigation bar is available or not
     */
    public static boolean isNavigationBarAvailable() {
        // Returns true when the device lacks either a hardware back key or a hardware home key.
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

        // if device lacks the back key or the home key, then navigation bar must be present
        return (!hasBackKey || !hasHomeKey);
    }

    /**
     * Prefers the platform's own config_showNavigationBar flag. Only when that resource cannot be
     * found does it fall back to guessing from hardware keys.
     */
    public static boolean hasNavBar(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the resource is missing, which sends the method to the key
        // check.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            return resources.getBoolean(id);
        } else {
            // Check for keys
            boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            // In the fallback, a navigation bar is assumed only when there is neither a permanent
            // menu key nor a back key.
            return !hasMenuKey && !hasBackKey;
        }
    }

    /**
     * Static because Logout and other code call it. It reads accFragment, so it requires
     * onCreateView to have run and the fragment to be attached to a MainActivity.
     */
    public static void ShowHideControl() {
        MainActivity activity = (MainActivity) accFragment.getActivity();
        if (PageWerkzApp.getToken().equals("")) {
            // Signed out in OAuth mode: the tabs are disabled and only the OAuth layout is shown.
            // The other views keep their current visibility.
            if (PageWerkzApp.isOauthLogin) {
                activity.disableTabs();
                oauthAccLayout.setVisibility(View.VISIBLE);
                originalAccLayout.setVisibility(View.GONE);
            } else {
                activity.enableTabs();
                oauthAccLayout.setVisibility(View.GONE);
                originalAccLayout.setVisibility(View.VISIBLE);
                loginLayout.setVisibility(View.VISIBLE);
                orgBanner.setVisibility(View.VISIBLE);
                appVersionTextView.setVisibility(View.VISIBLE);
                infoLayout.setVisibility(View.GONE);
                toolbarAccount.setVisibility(View.GONE);
                btn_login.setBackgroundResource(R.drawable.authorize_selector);
                btnChangePwd.setVisibility(View.INVISIBLE);
                btnSettings.setVisibility(View.INVISIBLE);
                btn_Legacy.setVisibility(View.INVISIBLE);
                btnClaim.setVisibility(View.INVISIBLE);
            }
        } else {
            btn_login.setBackgroundResource(R.drawable.change_user_selector);
            btnChangePwd.setVisibility(View.INVISIBLE);
            btnChangePwd.setBackgroundResource(R.drawable.btn_black_bg);
            btnForgotPwd.setVisibility(View.INVISIBLE);
            btnForgotPwd.setBackgroundColor(Color.parseColor("#e8eaec")); // SET BG COLOR
            btnForgotPwd.setBackgroundResource(R.drawable.btn_grey_bg); // SET BG COLOR

            btnSettings.setVisibility(View.VISIBLE);
            btn_Legacy.setVisibility(View.VISIBLE);
            btnClaim.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.GONE);
            orgBanner.setVisibility(View.GONE);
            originalAccLayout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.VISIBLE);
            toolbarAccount.setVisibility(View.VISIBLE);
            appVersionTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Start notifications are ignored for every source.
     */
    @Override
    public void onStart(String response, CallBackSource source) {
    }

    /**
     * Routes each successful reply by its source: login, device release, device list, library
     * list, library download or OAuth-first token.
     */
    @Override
    public void onSuccess(String response, CallBackSource source) {
        // The reply is saved before anything else so the INACTIVE branch can replay it after a
        // device is released.
        if (source == CallBackSource.LOGIN) {
            loginResponse = response;
            pdLogin.dismiss();
            // A reply starting with "{" is a single account. Status 1 leads to the device list
            // first, status 0 saves the account and rebuilds the screens, and any other status
            // does nothing.
            if (response.startsWith("{")) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The temporary API key and token are stored before the status is read, so
                    // they are set whichever branch follows.
                    saveApiKeyToTemp(jsonObject);
                    int devState = jsonObject.getInt("Status");
                    if (devState == 1) {
                        showDeviceChooseDialog();
                    } else if (devState == 0) {
                        saveDataToSharePref(jsonObject);
                        prepareDatabases();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (response.startsWith("[")) {
                try {
                    JSONArray organizations = new JSONArray(response);
                    if (organizations.length() > 1) {
                        showOrganizationChooseDialog(organizations);
                    } else {
                        // With an empty array, index 0 is missing. saveApiKeyToTemp then only
                        // logs, checkStatusCode returns -1, and nothing further happens.
                        setOrganizationIndex(0);
                        saveApiKeyToTemp(organizations, organizationIndex);
                        int devState = checkStatusCode(organizationIndex, organizations);
                        if (devState == 1) {
                            showDeviceChooseDialog();
                        } else if (devState == 0) {
                            saveDataToSharePref(organizations, organizationIndex);
                            ShowHideControl();
                            prepareDatabases();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (source == CallBackSource.INACTIVE) {
            Timber.e("INACTIVE SUCCESSZZZZZ");
            dialog.dismiss();
            // Resets the adapter's first-time flag that a row tap cleared. This assumes
            // deviceAdapter was created, meaning the device list was not empty.
            deviceAdapter.setFirstTime(true);
            accFragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            pdLogin.dismiss();
            Timber.i("INACTIVE OK RESPONSE" + response);
            // The replay reuses the organizationIndex chosen earlier, so an array reply completes
            // with the same organization that led to the device list.
            if (loginResponse.startsWith("{")) {
                try {
                    JSONObject jsonObject = new JSONObject(loginResponse);
                    saveDataToSharePref(jsonObject);
                    prepareDatabases();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (loginResponse.startsWith("[")) {
                try {
                    saveDataToSharePref(new JSONArray(loginResponse), organizationIndex);
                    prepareDatabases();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (source == CallBackSource.DEVICES) {

            pdLogin.dismiss();
            // The activity is held in its current orientation while the dialog is open. Return and
            // the INACTIVE success branch set it back to unspecified.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                accFragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                accFragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            try {
                final JSONArray deviceArr = new JSONArray(response);
                dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.setContentView(R.layout.custom_release_device);
                AppCompatButton btnRemoveDevice = (AppCompatButton) dialog.findViewById(R.id.btn_device_continue);
                AppCompatButton btnReturn = (AppCompatButton) dialog.findViewById(R.id.btnReturn);
                // Remove stays disabled, with the disabled drawable, until a device row is tapped.
                btnRemoveDevice.setEnabled(false);
                btnRemoveDevice.setBackgroundResource(R.drawable.btn_remove_disable);
                TextView email = (TextView) dialog.findViewById(R.id.tv_user_email);
                TextView deviceCount = (TextView) dialog.findViewById(R.id.deviceCount);
                // The text is built from the number of entries in the reply, followed by the
                // allowed-devices string.
                deviceCount.setText(deviceArr.length() + " " + getString(R.string.str_allow_num_device));
                email.setText(PageWerkzApp.getUsername());
                RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.rv_device_list);
                recyclerView.setLayoutManager
                        (new LinearLayoutManager
                                (PageWerkzApp.getAppContext(), LinearLayoutManager.VERTICAL, false));
                recyclerView.setLayoutManager
                        (new LinearLayoutManager
                                (PageWerkzApp.getAppContext(), LinearLayoutManager.VERTICAL, false));
                if (deviceArr != null && deviceArr.length() > 0) {
                    deviceAdapter = new DeviceAdapter(PageWerkzApp.getAppContext(), deviceArr);
                    recyclerView.setAdapter(deviceAdapter);
                    deviceAdapter.notifyDataSetChanged();
                }
                // Taps are detected by RecyclerTouchListener. The reported position indexes
                // straight into deviceArr, so it assumes the adapter lists devices in array order.
                recyclerView.addOnItemTouchListener(
                        new RecyclerTouchListener(PageWerkzApp.getAppContext(), recyclerView, new ClickListener() {
                            @Override
                            public void onClick(View view, final int position) {
                                try {
                                    // Keeps the tapped device's id and name for the removal
                                    // confirmation. A row missing idDevice, name or os throws and
                                    // leaves the previous choice in place.
                                    JSONObject jsonObject = deviceArr.getJSONObject(position);
                                    deviceID = jsonObject.getString("idDevice");
                                    deviceName = jsonObject.getString("name");
                                    Timber.i("OPERATING SYSTEM" + jsonObject.getString("os"));
                                    //Mark the clicked position as selected
                                    deviceAdapter.setSelected(position);

                                    //Set button to enable status
                                    btnRemoveDevice.setEnabled(true);
                                    btnRemoveDevice.setBackgroundResource(R.drawable.btn_remove_bg);
                                    //Set isFirstTime to false on deviceAdapter
                                    deviceAdapter.setFirstTime(false);
                                    //Change item click view text color
                                    TextView txtDeviceName = view.findViewById(R.id.txtDeviceName);
                                    TextView txtLoginDate = view.findViewById(R.id.txtLoginDate);
                                    ImageView ivCheckImage = view.findViewById(R.id.iv_check_image);
                                    // Turns the tapped row's texts blue and shows its checked
                                    // icon. The adapter refresh that follows redraws the rows from
                                    // its setSelected state.
                                    txtDeviceName.setTextColor(Color.parseColor("#3878de"));
                                    txtLoginDate.setTextColor(Color.parseColor("#3878de"));
                                    ivCheckImage.setBackgroundResource(0);
                                    ivCheckImage.setBackgroundResource(R.drawable.ic_checked);
                                    deviceAdapter.notifyDataSetChanged();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onLongClick(View view, int position) {
                            }
                        })

                );
                // Removal needs the network. It asks for confirmation naming the device, then
                // deactivates it, and the result returns as INACTIVE.
                btnRemoveDevice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Utality.isNetworkAvailable()) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                    accFragment.getActivity());
                            // The device name is inserted into the confirmation string with
                            // String.format.
                            alertDialogBuilder.setMessage(String.format(getString(R.string.str_remove_device_confirm), deviceName))
                                    .setPositiveButton(getString(R.string.str_confirm),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    Timber.i("DEV ID 222" + deviceID);
                                                    pdLogin.setMessage(getString(R.string.str_deactivating));
                                                    pdLogin.show();
                                                    // Deactivation uses whichever device was tapped
                                                    // last. Its success triggers the INACTIVE branch
                                                    // above, which completes the login.
                                                    PageWerkzApp.setInactiveDevice(accFragment, deviceID);
                                                }
                                            })
                                    .setNegativeButton(getString(R.string.str_cancel),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });

                            // create alert dialog
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            // show it
                            alertDialog.show();
                        } else {
                            Snackbar error_snack = Snackbar.make(view, getString(R.string.str_check_internet_library),
                                    Snackbar.LENGTH_SHORT);
                            error_snack.getView().setBackgroundColor(Color.parseColor("#fe003c"));
                            error_snack.show();
                        }
                    }
                });
                // Return only unlocks the orientation and closes the dialog. The login stays
                // unfinished and pdLogin has already been dismissed.
                btnReturn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        accFragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (source == CallBackSource.LIBRARIES) {
            try {
                PageWerkzApp.libraries = new JSONArray(response);
                Timber.e("LIBBBBBBBBBB" + PageWerkzApp.libraries.length());
                // Each pass overwrites md5, libURL and the button's visibility. After the loop,
                // they reflect the last entry in the array.
                for (int j = 0; j < PageWerkzApp.libraries.length(); j++) {
                    JSONObject jsonObject = PageWerkzApp.libraries.getJSONObject(j);
                    String md5 = jsonObject.getString("MD5Android").trim();
                    PageWerkzApp.md5 = md5;
                    PageWerkzApp.libURL = jsonObject.getString("UrlAndroid");
                    Timber.i("SERVER MD5" + PageWerkzApp.md5);
                    Timber.i("LOCAL MD5" + Utality.readHashforLibrary());
                    // The comparison ignores case. A difference shows the button only when online,
                    // and it also sets updatePluginAvailable so playView can show the button again
                    // later.
                    if (!PageWerkzApp.md5.equalsIgnoreCase(Utality.readHashforLibrary())) {
                        if (Utality.isNetworkAvailable()) {
                            Timber.e("updatePluginImageButtonCHECK 777");
                            updatePluginImageButton.setVisibility(View.VISIBLE);
                            updatePluginAvailable = true;
                        } else {
                            updatePluginImageButton.setVisibility(View.GONE);
                        }
                    } else {
                        updatePluginImageButton.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (source == CallBackSource.DOWNLOAD_LIBRARY) {
            dialog.dismiss();
            libFlag = false;

        } else if (source == CallBackSource.FIRST_PRIORITY_TOKEN) {
            Timber.w("OAUth 1st Priority token received");
            callOAuthLogin();
        }
    }

    /**
     * Copies ApiKey and Token into Utality's temporary fields. If either key is missing, the
     * exception is only logged and the values already stored stay as they were.
     */
    private void saveApiKeyToTemp(@NonNull JSONObject jsonObject) {
        try {
            Utality.tmpAPI_key = jsonObject.getString("ApiKey");
            Utality.tmpToken = jsonObject.getString("Token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the organization at the given index and stores its key and token. An out-of-range
     * index is only logged.
     */
    private void saveApiKeyToTemp(@NonNull JSONArray organizations, @NonNull int organizationIndex) {
        try {
            saveApiKeyToTemp(organizations.getJSONObject(organizationIndex));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a non-cancellable progress dialog while the device list is fetched. The reply arrives
     * as DEVICES in onSuccess or onFailure.
     */
    private void showDeviceChooseDialog() {
        pdLogin.setMessage(getString(R.string.str_get_device_list));
        pdLogin.setCancelable(false);
        pdLogin.show();
        PageWerkzApp.getAllDevices(accFragment);
    }

    /**
     * Lets the user choose one organization from a multi-organization login reply. Continue then
     * follows the same status handling as a single-organization reply.
     */
    private void showOrganizationChooseDialog(JSONArray organizationJsonArray) {
        dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_multi_organization);
        AppCompatButton organizationContinueButton = (AppCompatButton) dialog.findViewById(R.id.btn_organization_continue);
        AppCompatButton btnReturnAuth = (AppCompatButton) dialog.findViewById(R.id.btn_return_auth);
        organizationContinueButton.setBackgroundResource(R.drawable.btn_remove_disable);
        organizationContinueButton.setEnabled(false);
        TextView email = (TextView) dialog.findViewById(R.id.tv_user_email);
        email.setText(PageWerkzApp.getUsername());
        RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.rv_organization_list);
        recyclerView.setLayoutManager
                (new LinearLayoutManager
                        (PageWerkzApp.getAppContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        OrganizationRVAdapter organizationAdapter = new OrganizationRVAdapter(organizationJsonArray);
        recyclerView.setAdapter(organizationAdapter);
        // The first tap enables Continue. Every tap records the tapped position as the chosen
        // organization.
        organizationAdapter.setOnImageClickListener(new OrganizationRVAdapter.OnImageClickListener() {
            @Override
            public void onClick(int selected_pos) {
                if (!organizationContinueButton.isEnabled()) {
                    organizationContinueButton.setEnabled(true);
                }
                setOrganizationIndex(selected_pos);
            }
        });
        // When an organization is chosen, its status decides between the device list and a direct
        // save. The dialog closes in every case, including when no organization was chosen.
        organizationContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (organizationIndex != -1) {
                    saveApiKeyToTemp(organizationJsonArray, organizationIndex);
                    int devState = checkStatusCode(organizationIndex, organizationJsonArray);
                    if (devState == 1) {
                        showDeviceChooseDialog();
                    } else if (devState == 0) {
                        saveDataToSharePref(organizationJsonArray, organizationIndex);
                        prepareDatabases();
                    }
                }
                dialog.dismiss();
            }
        });
        // Return unlocks the orientation and closes the dialog without signing in.
        btnReturnAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                accFragment.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Returns the Status of the chosen organization. It returns -1 when no index is chosen, the
     * index is out of range, or Status is missing or not an integer, and callers then do nothing.
     */
    private int checkStatusCode(int organizationIndex, JSONArray organizationJsonArray) {
        int devState = -1;
        try {
            if (organizationIndex > -1) {
                JSONObject jsonObject = organizationJsonArray.getJSONObject(organizationIndex);
                devState = jsonObject.getInt("Status");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return devState;
    }

    private void setOrganizationIndex(int selected_pos) {
        organizationIndex = selected_pos;
    }

    /**
     * Dismisses pdLogin and shows a message for the failed request. The reply text is the HTTP
     * status code as a string.
     */
    @Override
    public void onFailure(String response, CallBackSource source) {
        if (source == CallBackSource.LOGIN) {
            PageWerkzApp.setIsGuest(false);
            if (response.startsWith("{")) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // "0" shows the timeout message, and 400, 401 and 404 have their own messages. 500,
            // 502 and 504 share the bad-gateway text, and any other code gets the generic
            // authorization-failed message.
            switch (response) {
                case "0":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_socket_timeout));
                    break;
                case "400":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_bad_request));
                    break;
                case "401":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_unauthorzed));
                    break;
                case "404":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_url_not_found));
                    break;
                case "500":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "502":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "504":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                default:
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_auth_unsuccessful));
                    break;
            }
        } else if (source == CallBackSource.DEVICES) {
            switch (response) {
                case "0":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_socket_timeout));
                    break;
                case "400":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_bad_request));
                    break;
                case "401":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_unauthorzed));
                    break;
                case "404":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_url_not_found));
                    break;
                case "500":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "502":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "504":
                    pdLogin.dismiss();
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                default:
                    pdLogin.dismiss();
                    break;
            }
        } else if (source == CallBackSource.INACTIVE) {
            pdLogin.dismiss();
            switch (response) {
                case "0":
                    showSnack(getString(R.string.str_socket_timeout));
                    break;
                case "400":
                    showSnack(getString(R.string.str_bad_request));
                    break;
                case "401":
                    showSnack(getString(R.string.str_unauthorzed));
                    break;
                case "404":
                    showSnack(getString(R.string.str_url_not_found));
                    break;
                case "500":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "502":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "504":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                default:
                    break;
            }
        } else if (source == CallBackSource.DOWNLOAD_LIBRARY) {
            dialog.dismiss();
            libFlag = false;
        }
    }

    /**
     * Login progress is only logged. Library download progress marks a download as running and
     * shows the progress dialog that catchEvents prepared.
     */
    @Override
    public void onProgress(long progress, long total, String response, CallBackSource source) {
        if (source == CallBackSource.LOGIN) {
            Timber.e("LOGGING IN######");
        } else if (source == CallBackSource.DOWNLOAD_LIBRARY) {
            AccountFragment.libFlag = true;
            // The bar's maximum is set to the total size on every report, and both values are
            // narrowed to int.
            libBar.setMax((int) total);
            libBar.setProgress(Integer.parseInt("" + progress));
            // The dialog cannot be cancelled by the user. Only a download result or a connectivity
            // change closes it.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * The scroll callbacks are not used by this screen.
     */
    @Override
    public void onScroll(CallBackSource source) {

    }

    @Override
    public void onScrollBottom(CallBackSource source) {

    }

    @Override
    public void onScrollTop(CallBackSource source) {

    }

    /**
     * Opens the update dialog through the activity's fragment manager, tagged
     * "UpdateCheckerDialog". isForced comes from the update type in checkClientUpdate.
     */
    public void showUpdateCheckerDialog(String versionName, String changeLog, String playStoreUrl, boolean isForced) {
        UpdateCheckerFragment.getInstance(versionName, changeLog, playStoreUrl, isForced).show(getActivity().getSupportFragmentManager(), "UpdateCheckerDialog");
    }

    /**
     * Shows a long, full-width, red-backed snackbar at the top of this fragment's root view. The
     * cast assumes FrameLayout.LayoutParams.
     */
    public void showSnack(String message) {
        Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG);
        View view = snackbar.getView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        view.setBackgroundColor(Color.parseColor("#fe003c"));
        view.setLayoutParams(params);
        snackbar.show();
    }

    ProgressDialog progressDialog;

    /**
     * Shows the message with a single OK button that only closes the alert.
     */
    private void showErrorDialog(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(message);
        alert.setPositiveButton(getActivity().getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alert.create().show();
    }

    /**
     * Clears the session and the cached book lists, resets the tabs, then starts a fresh
     * MainActivity and finishes the current one. Being static, it requires accFragment to be
     * attached to a MainActivity.
     */
    public static void Logout() {
        PageWerkzApp.logout();
        PageWerkzApp.setIsGuest(false);
        // The reading room library is cleared through a newly created ReadingRoomFragment, and the
        // static catalogue list is reset right after.
        new ReadingRoomFragment().ClearLibrary();
        PageWerkzApp.myBooks = new JSONArray();
        PageWerkzApp.newBooks = new JSONArray();
        PageWerkzApp.updateBooks = new JSONArray();
        ReadingRoomFragment.catalougeBooks = new JSONArray();
        PageWerkzApp.autoDownlaod = false;
        MainActivity activity = (MainActivity) accFragment.getActivity();
        activity.tabAdapter.notifyDataSetChanged();
        // Puts the label back to "authorize" before ShowHideControl runs, so the next tap on the
        // button starts a login.
        btn_login.setText(PageWerkzApp.getAppContext().getResources()
                .getString(R.string.str_authorize));
        ShowHideControl();
        activity.resetTabs();
        MainActivity.viewPager.setCurrentItem(0);
        activity.tabAdapter.notifyDataSetChanged();
        activity.setupTabIcons();
        // Restarting MainActivity and finishing the current one rebuilds every screen for the
        // signed-out state.
        Intent intent = new Intent(accFragment.getActivity(), MainActivity.class);
        accFragment.startActivity(intent);
        activity.finish();
    }

    /**
     * Saves the organization at the given index. An out-of-range index is only logged, and nothing
     * is saved.
     */
    protected void saveDataToSharePref(JSONArray organizationJsonArray, int organizationIndex) {
        try {
            JSONObject jsonObject = organizationJsonArray.getJSONObject(organizationIndex);
            saveDataToSharePref(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the account from a login reply. The keys are read in order, so a missing key stops
     * the saves after it, while the values written before it stay stored.
     */
    protected void saveDataToSharePref(@NonNull JSONObject jsonObject) {
        try {
            PageWerkzApp.setToken(jsonObject.getString("Token"));
            // Username is optional. Without it, the stored name stays whatever the username field
            // last set.
            if (jsonObject.has("Username"))
                PageWerkzApp.setUsername(jsonObject.getString("Username"));
            PageWerkzApp.setTokenExpiryDate(jsonObject.getString("TokenExpiryDate"));
            PageWerkzApp.setLastUpdateTime("");
            PageWerkzApp.setUserID(jsonObject.getString("idUser"));
            PageWerkzApp.setKey(jsonObject.getString("Key"));
            // Stores the local clock minus the server clock, in seconds. With a local time of 1000
            // s and a server time of 940 s, "60" is stored; a local clock behind the server gives
            // a negative value.
            String serverTime = jsonObject.getString("ServerTime");// server time is in seconds
            long sTime = System.currentTimeMillis() / 1000; // local time is in milliseconds so divide by 1000
            long diff = sTime - Long.parseLong(serverTime);
            PageWerkzApp.setServerTime(Long.toString(diff));
            PageWerkzApp.setUserType(jsonObject.getString("UserType"));
            PageWerkzApp.setApiKey(jsonObject.getString("ApiKey"));
            Date date = Calendar.getInstance().getTime();
            PageWerkzApp.setLoginDate(formatter.format(date));
            // Settings arrives as a JSON string and is parsed again here. Each flag is stored as
            // the text "true" or "false".
            JSONObject settingsHash = new JSONObject(jsonObject.getString("Settings"));
            PageWerkzApp.setEgazetteFlag(String.valueOf(settingsHash.getBoolean("eGazette")));
            PageWerkzApp.setCarrotZFlag(String.valueOf(settingsHash.getBoolean("carrotz")));
            PageWerkzApp.setCarrotProfileFlag(String.valueOf(settingsHash.getBoolean("carrotzProfile")));
            PageWerkzApp.setSoundingFlag(String.valueOf(settingsHash.getBoolean("soundingBoard")));
            PageWerkzApp.setReviewFlag(String.valueOf(settingsHash.getBoolean("review")));
            PageWerkzApp.setLiveBookFlag(String.valueOf(settingsHash.getBoolean("liveBook")));
            PageWerkzApp.setPrefHighLight(String.valueOf(settingsHash.getBoolean("highlight")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes a login: it refreshes the counts, tags crash reports with the user, sets up the
     * user's settings databases, resets the tabs, then restarts MainActivity with NEW_TASK and
     * finishes the current one.
     */
    private void prepareDatabases() {
        setBookCount();
        Crashlytics.setUserEmail(PageWerkzApp.getUsername());
        Crashlytics.setUserName(PageWerkzApp.getUserID());
        // A template settings database is copied from assets only if none exists yet.
        File sett = new File(PageWerkzApp.getSyncDir() + "settings/setting.db");
        if (!sett.exists()) {
            PageWerkzApp.copyFileFromAssets("setting.db", sett);
        }
        String sDir = (PageWerkzApp.getSyncDir() + "settings/");
        File sDirFile = new File(sDir);
        if (sDirFile.exists()) {
            final File old = new File(sDirFile, "setting.db");
            final File newFile = new File(sDirFile, PageWerkzApp.getUserID() + ".db");

            // The template is renamed to the user id, so user "42" gets settings/42.db. If that
            // file already exists, the copied template stays where it is.
            if (!newFile.exists() && old.exists()) {
                old.renameTo(newFile);
            }
        }
        // The database version is recorded after the settings database is in place.
        PageWerkzApp.setDBVersion(PageWerkzApp.DATABASE_VERSION);
        //Carrotz DB
        File sett_carrotz = new File(PageWerkzApp.getSyncDir() + "settings/setting_carrotz.db");
        // The carrotz settings database goes through the same copy and rename, ending as
        // "<userId>_carrotz.db".
        if (!sett_carrotz.exists()) {
            PageWerkzApp.copyFileFromAssets("setting_carrotz.db", sett_carrotz);
        }
        String sDir1 = (PageWerkzApp.getSyncDir() + "settings/");
        File sDirFile1 = new File(sDir1);
        if (sDirFile1.exists()) {
            final File old = new File(sDirFile1, "setting_carrotz.db");
            final File newFile = new File(sDirFile1, PageWerkzApp.getUserID() + "_carrotz.db");

            if (!newFile.exists() && old.exists()) {
                old.renameTo(newFile);
            }
        }
        Timber.e("USER TYPECHECK PHONE" + PageWerkzApp.getUserType());
        // The cast requires the fragment to be attached to a MainActivity. The tab resets happen
        // before the activity is restarted.
        MainActivity activity = (MainActivity) accFragment.getActivity();
        activity.tabAdapter.notifyDataSetChanged();
        MainActivity.viewPager.setCurrentItem(0);
        activity.resetTabs();
        activity.tabAdapter.notifyDataSetChanged();
        activity.setupTabIcons();
        loginLayout.setVisibility(View.GONE);
        orgBanner.setVisibility(View.GONE);
        originalAccLayout.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.VISIBLE);
        toolbarAccount.setVisibility(View.VISIBLE);
        ShowHideControl();

        // NEW_TASK is added before starting MainActivity, and the current activity is finished
        // straight after.
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        activity.finish();
    }

    /**
     * Row callback used by RecyclerTouchListener. Only onClick is used by this screen.
     */
    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    /**
     * Turns single taps on RecyclerView rows into ClickListener.onClick calls, without consuming
     * the touch events.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private ClickListener clickListener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
            this.clickListener = clickListener;
            // The detector reports true only on a single tap up, so scrolls and long presses are
            // not treated as clicks.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

            });
        }

        /**
         * Calls onClick with the view under the touch and its position. It always returns false,
         * so the RecyclerView and its rows still receive every event.
         */
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildPosition(child));
            }
            return false;
        }

        /**
         * Nothing is handled here because onInterceptTouchEvent never claims the gesture.
         */
        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }

    }
}
