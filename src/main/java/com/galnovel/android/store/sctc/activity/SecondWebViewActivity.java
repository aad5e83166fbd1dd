/*
 * Shows a Cordova web view for a URL passed in the launching Intent, with a progress dialog while
 * pages load, a close button, and a bottom strip that drags the page panel sideways. onCreate
 * reads the extras, sets the layout and orientation, then calls loadUrl. In Cordova, the first
 * loadUrl builds the web view through makeWebView and createViews, so url and the layout must be
 * ready before it. The static instance exposes the open viewer until finish clears it, and onTouch
 * shares drag offsets between ACTION_DOWN and ACTION_MOVE.
 */
package com.galnovel.android.store.sctc.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.galnovel.android.store.sctc.R;
import com.galnovel.android.store.sctc.utils.Utality;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

import timber.log.Timber;

public class SecondWebViewActivity extends CordovaActivity implements View.OnTouchListener {

    private SystemWebView webview;
    private RelativeLayout webViewSecondGroup, webViewSecondGroupBottom ;
    private Button buttonCloseWebview;
    /**
     * Set in onCreate and cleared in finish, so other code can reach the open viewer or find null
     * once it is closing.
     */
    public static SecondWebViewActivity instance;

    /**
     * Raw touch position captured on ACTION_DOWN and zeroed on ACTION_UP.
     */
    private int startX = 0;
    private int startY = 0;
    /**
     * Left limit of the drag in dp, converted with Utality.DptoPX before comparing with pixel
     * positions.
     */
    private int MinX = 80;
    private int MaxX = 400;
    private int Threshold = 50;


    /**
     * Distance between the finger and the panel's position at ACTION_DOWN, so the panel keeps the
     * same grab point while it moves.
     */
    private int _xDelta;
    private int _yDelta;

    ProgressDialog prDialog;
    /**
     * Must hold the real URL before loadUrl runs, because makeWebView reads it to choose the
     * chrome client.
     */
    String url = "";
    String TAG = "SecondWebViewActivity";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second_web_view);
        instance = this;
        prDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);


        Intent myIntent=getIntent();
        // Both "url" and "ReadingMode" extras are expected; without them the lookups here or the
        // equals call below would throw.
        url = myIntent.getExtras().getString("url");
        String readingMode = myIntent.getExtras().getString("ReadingMode");
        // "1" locks portrait, "2" locks landscape, and any other value follows the sensor.
        if(readingMode.equals("1")){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}
        else if(readingMode.equals("2")){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);}
        else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);}

        buttonCloseWebview = (Button)findViewById(R.id.buttonCloseWebview);
        webViewSecondGroup = (RelativeLayout)findViewById(R.id.webViewSecondGroup);

        webViewSecondGroupBottom = (RelativeLayout)findViewById(R.id.webViewSecondGroupBottom);
        Timber.e("CHECK SECOND URL "+url);

        // The drawing tool page hides the drag strip; every other page shows it.
        if(url.contains("Tools/drawing/index.html")){
            webViewSecondGroupBottom.setVisibility(View.GONE);
        }else {
            webViewSecondGroupBottom.setVisibility(View.VISIBLE);
        }
        loadUrl(url);

        catchEvent();

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The URL is saved so that a recreated activity reloads the same page in
        // onRestoreInstanceState.
        outState.putString("URL", url);
        Timber.i(TAG+" SET URL "+url);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        url = savedInstanceState.getString("URL");
        // The dialog is dismissed before reloading; onProgressChanged shows it again while the new
        // load is under 100.
        prDialog.dismiss();
        Timber.i(TAG+" GET URL "+url);
        loadUrl(url);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void finish() {
        super.finish();
        instance = null;
    }


    private void catchEvent() {
        buttonCloseWebview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CloseWebView();
            }
        });

        webViewSecondGroupBottom.setOnTouchListener(this);
    }

    /**
     * Public so other code can close the viewer through instance; the progress dialog is dismissed
     * first so it does not outlive the activity.
     */
    public void CloseWebView(){

         Timber.e("CALLING FINISH");
        if(prDialog.isShowing()){
            prDialog.dismiss();
        }
        finish();

    }

    /**
     * Drives the loading dialog from page progress; it is installed only for http URLs in
     * makeWebView.
     */
    private class PWWebChromeClient extends SystemWebChromeClient {

        public PWWebChromeClient(SystemWebViewEngine parentEngine) {
            super(parentEngine);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            Timber.i(TAG+"zzzz "+newProgress);
            // Below 100 the dialog is shown, unless the activity is finishing; at 100 it is
            // dismissed. For example, progress 30 shows "loading" and a later 100 hides it.
            if (newProgress < 100) {
                if (!isFinishing()) {
                    prDialog.setMessage(getString(R.string.str_loading));
                    prDialog.show();

                }
            }
            else {
                prDialog.dismiss();
            }
        }

    }

    @Override
    protected CordovaWebView makeWebView() {

        // Uses the SystemWebView from the inflated layout, so setContentView must have run before
        // loadUrl triggers this.
        webview = (SystemWebView) findViewById(R.id.webviewSecond);

        // Only URLs containing "http" get the progress dialog client; other pages load with the
        // engine's default client.
        if(url.contains("http")){
            webview.setWebChromeClient(new PWWebChromeClient(new SystemWebViewEngine(webview)));
        }

        // Pinch zoom works without on-screen zoom buttons, and the wide viewport with overview
        // mode fits the page width to the screen.
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDisplayZoomControls(false);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);

        return new CordovaWebViewImpl(new SystemWebViewEngine(webview));
    }


    @Override
    protected void createViews() {


        // The background colour changes only when the preference exists; otherwise the view keeps
        // its own.
        if(preferences.contains("BackgroundColor")){
            int bgColor = preferences.getInteger("BackgroundColor", Color.BLACK);
            appView.getView().setBackgroundColor(bgColor);
        }

        appView.getView().requestFocusFromTouch();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event ) {

        // Only the bottom strip drags the panel; touches on any other view are ignored.
        if(v.equals(webViewSecondGroupBottom)) {

            final int X = (int) event.getRawX();
            final int Y = (int) event.getRawY();

            // Masking drops the pointer index, so multi-touch actions still match their cases.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN:

                    _xDelta = (int) (X - webViewSecondGroup.getX());
                    _yDelta = (int) (Y - webViewSecondGroup.getY());

                    startX = (int) event.getRawX();
                    startY = (int) event.getRawY();

                    break;


                case MotionEvent.ACTION_UP:

                    startX = 0;
                    startY = 0;

                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    break;

                case MotionEvent.ACTION_MOVE:

                    // Example: the panel at x=100 and a finger down at rawX 300 give _xDelta 200;
                    // moving to rawX 400 gives x_cord 200.
                    int x_cord = (X - _xDelta);

                    Timber.e("X AXIS MOVE" + x_cord);

                    Timber.e("MIn X" +MinX);
                    Timber.e("REVERSE MOVE" +(_xDelta-X));

                    // Keep the panel at least MinX dp from the left edge, otherwise snap it back
                    if (x_cord >= Utality.DptoPX(MinX) ) {
                        webViewSecondGroup.setX(x_cord);
                    }else{
                        // A position left of the limit snaps to the very left, so the panel sits
                        // either at x_cord or at 0, never in between.
                        webViewSecondGroup.setX(Utality.DptoPX(0));
                    }
                    break;
            }
            webViewSecondGroup.invalidate();
            // Returning false leaves the event unconsumed, so the view's own touch handling still
            // runs.
            return false;

        }else {
            return false;
        }
    }

    @Override
	protected void onRestart() {
        // Only logs the restart before the normal lifecycle continues.
        Timber.i(TAG+" Restart");
		super.onRestart();
	}


}
