/*
 * Shows a book's table of contents in a Cordova web view, titled with the book name. onCreate
 * wires the view, title and gesture detector, sets the orientation from the reading mode, and
 * loads BOOK_DIR. makeWebView and createViews hook Cordova onto the layout's tocWebView. onStart
 * and onStop publish whether the screen is visible through the static isActive flag and
 * PageWerkzApp, which also receives this instance in onCreate.
 */
package com.galnovel.android.store.sctc.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galnovel.android.store.sctc.R;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.library.PageWerkzWebView;

import java.util.concurrent.ExecutorService;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

import timber.log.Timber;

public class TocActivity extends CordovaActivity implements CordovaInterface {
    private Button btnClose;
    private String bookName;
    private String url;
    /**
     * Static, so other code can reach the current web view and title; each onCreate overwrites
     * them.
     */
    public static PageWerkzWebView tocWebView;
    public static TextView txtPageTitle;
    String readingMode = "";
    /**
     * True between onStart and onStop, and mirrored to PageWerkzApp on each change.
     */
    static boolean isActive;
    GestureDetector.OnGestureListener cgDetector;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toc);
        tocWebView = findViewById(R.id.tocWebView);
        btnClose = findViewById(R.id.ibClose);
        txtPageTitle = findViewById(R.id.pageTitle);
        PageWerkzApp.setTocActivity(this);
        Config.init(this);
        cgDetector = new CustomeGestureDetector();
        tocWebView.setGestureDetector(new GestureDetector(cgDetector));
        final Intent intent = getIntent();
        url = intent.getStringExtra("BOOK_DIR");
        bookName = intent.getStringExtra("BOOK_NAME");
        readingMode = intent.getStringExtra("READING_MODE");
        Timber.e("Book Url %s", url);

        // Reading mode "1" locks portrait and "2" locks landscape; any other value follows the
        // sensor.
        if (readingMode.equals("1")) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (readingMode.equals("2")) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        // Pinch zoom is on with the on-screen zoom buttons hidden, and pages open zoomed out to
        // fit their wide viewport.
        tocWebView.getSettings().setSupportZoom(true);
        tocWebView.getSettings().setBuiltInZoomControls(true);
        tocWebView.getSettings().setDisplayZoomControls(false);
        tocWebView.getSettings().setLoadWithOverviewMode(true);
        tocWebView.getSettings().setUseWideViewPort(true);

        // The first loadUrl makes Cordova build its view through makeWebView and createViews,
        // which rely on the layout set above.
        loadUrl(url);
        Timber.e("Book Name" + bookName);
        txtPageTitle.setText(bookName);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TocActivity.this.finish();
            }
        });


    }

    /**
     * Back presses are swallowed, so the close button is the way out.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        TocActivity.isActive = true;
        PageWerkzApp.setTocActivityRunning(TocActivity.isActive);
    }

    @Override
    protected void onStop() {
        super.onStop();
        TocActivity.isActive = false;
        PageWerkzApp.setTocActivityRunning(TocActivity.isActive);
    }

    @Override
    protected CordovaWebView makeWebView() {
        // Wraps the layout's existing SystemWebView, so Cordova drives the same view that
        // tocWebView holds.
        SystemWebView webView = findViewById(R.id.tocWebView);

        return (new CordovaWebViewImpl(new SystemWebViewEngine(webView)));
    }

    @Override
    protected void createViews() {

        // The background colour is applied only when the preference exists; black is just the
        // getInteger fallback.
        if (this.preferences.contains("BackgroundColor")) {
            int backgroundColor = this.preferences.getInteger("BackgroundColor", Color.BLACK);
            appView.getView().setBackgroundColor(backgroundColor);
        }

        appView.getView().requestFocusFromTouch();
    }

    @Override
    public Activity getActivity() {
        return null;
    }

    @Override
    public Object onMessage(String id, Object data) {
        return null;
    }

    @Override
    public ExecutorService getThreadPool() {
        return null;
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {

    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {

    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {

    }

    @Override
    public boolean hasPermission(String permission) {
        return false;
    }

    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
    }

    /**
     * Touches that reach the activity itself are forwarded to the web view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return tocWebView.onTouchEvent(event);

    }

    /**
     * Returns false in every case, so flings are never consumed; missing events and multi-touch
     * flings return early.
     */
    public class CustomeGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {

            if (e1 == null || e2 == null) return false;

            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
                return false;

            } else {

            }

            return false;
        } // end onFling
    }
}
