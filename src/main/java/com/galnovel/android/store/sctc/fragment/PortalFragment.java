/*
 * Shows the teacher portal web page inside a fragment, with a progress bar that fills as the page
 * loads. onCreateView builds the portal URL from the stored username, token and API key and loads
 * it into a JavaScript-enabled WebView, but only when a network is available. MyWebChromeClient
 * passes each load progress value to setValue, which updates the bar and hides it at 100.
 */
package com.galnovel.android.store.sctc.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.galnovel.android.store.sctc.R;
import com.galnovel.android.store.sctc.utils.Utality;
import com.galnovel.library.PageWerkzApp;

public class PortalFragment extends Fragment {
    private ProgressBar mprogressbar;
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_four, container, false);
        mprogressbar = (ProgressBar) view.findViewById(R.id.progressBar);
        Drawable customStyle = getResources().getDrawable(R.drawable.custom_progressbar);
        mprogressbar.setProgressDrawable(customStyle);
        // When offline, no page is loaded, webView stays null and the progress bar stays visible.
        if (Utality.isNetworkAvailable()){
            if (PageWerkzApp.getToken() != null && !PageWerkzApp.getToken().equalsIgnoreCase("")) {
                Utality.checkForLogout();
            }
            // The values follow the "#/" fragment route and are concatenated as they are, without
            // encoding.
            String url = PageWerkzApp.getApiBaseUrl() + "teacherportal/index.html#/?username=" + PageWerkzApp.getUsername() + "&token=" + PageWerkzApp.getToken() + "&apikey=" + PageWerkzApp.getApiKey();
            webView = (WebView) view.findViewById(R.id.setting_webView);
            webView.setWebChromeClient(new MyWebChromeClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(url);
        }
        return view;
    }

    /**
     * For example, values 40 and then 100 set the bar to 40 and then hide it. INVISIBLE keeps its
     * layout space, and nothing here shows it again.
     */
    public void setValue(int progress) {
        mprogressbar.setProgress(progress);
        if (progress >= 100) {
            mprogressbar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A WebChromeClient used only for progress callbacks.
     */
    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Called on each progress change of the page, so the bar tracks the load until it
            // completes.
            setValue(progress);
            super.onProgressChanged(view, progress);
        }
    }

}
