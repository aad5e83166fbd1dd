/*
 * Cordova system web view that exposes itself to page script and runs every touch through an
 * injected GestureDetector before default handling. It also reports whether the page is zoomed
 * past its fit-to-height scale. setGestureDetector has to be called before the first touch reaches
 * the view.
 */
package com.galnovel.library;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import org.apache.cordova.engine.SystemWebView;

public class PageWerkzWebView extends SystemWebView {

    private GestureDetector gestureDetector;

    @SuppressLint("JavascriptInterface")

    public PageWerkzWebView(Context context) {
        super(context);
        // Exposes this view to page script under the name Android. Below API 17 script could reach
        // every public method, and through reflection the whole app, so it is exposed from 17 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            this.addJavascriptInterface(this, "Android");
    }

    @SuppressLint("JavascriptInterface")
    public PageWerkzWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            this.addJavascriptInterface(this, "Android");
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onTouchEvent(MotionEvent event) {
        // Short-circuit: when the detector consumes the event, the web view's own scrolling and
        // tapping never see it.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean isZoomed() {

        int contentHeight = this.getContentHeight();
        int height = this.getHeight();

        // zoomed when the scale exceeds the view-to-content height ratio
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // For example, height 800 and content height 1000 give 80, and scale 1.0 gives 100, so
            // 80 < 100 reports zoomed. A content height of 0 gives infinity, which casts to
            // Integer.MAX_VALUE and reports not zoomed.
            int percentage = (int) (((float) height / contentHeight) * 100);
            if (percentage < (int) (this.getScale() * 100))
                return true;
            else
                return false;
        } else {
            int percentage = (int) (((float) height / contentHeight) * 100);
            if (percentage < (int) (this.getScale() * 100))
                return true;
            else
                return false;
        }

    }

}
