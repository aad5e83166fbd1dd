/*
 * Hosts a Cordova web view inside this activity's own layout and loads a fixed remote page into
 * it. The layout is set before init() so that init's call to makeWebView() can find the
 * SystemWebView by id.
 */
package com.galnovel.android.store.sctc.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.galnovel.android.store.sctc.R;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

public class AboutActivity extends CordovaActivity {
   private Toolbar toolbar;
   @Override
   public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.activity_about);

       super.init();
       launchUrl = "https://assets.example/crossword-testing/index.html";
       loadUrl(launchUrl);


   }
    @Override
    protected CordovaWebView makeWebView() {
        // The cast only holds if activity_about declares testWebView as a SystemWebView.
        SystemWebView webView = (SystemWebView)findViewById(R.id.testWebView);
        return (new CordovaWebViewImpl(new SystemWebViewEngine(webView)));
    }

    @Override
    protected void createViews() {
        // Overrides the default view setup so the layout set in onCreate is kept; it only applies
        // the optional background colour and focus.
        if (this.preferences.contains("BackgroundColor")) {
            int backgroundColor = preferences.getInteger("BackgroundColor", Color.BLACK);
            appView.getView().setBackgroundColor(backgroundColor);
        }

        appView.getView().requestFocusFromTouch();
    }
}
