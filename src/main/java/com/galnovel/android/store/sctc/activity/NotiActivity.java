/*
 * Shows a vertical list of notifications requested through PageWerkzApp.getNOTI, with this
 * activity passed as the callback. onCreate binds the views before starting the request, because
 * the request step and the callbacks use them. A NOTI success or failure hides the progress bar. A
 * success also parses the reply as a JSON array and installs a NotiAdapter when the array has
 * entries.
 */
package com.galnovel.android.store.sctc.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.galnovel.android.store.sctc.R;
import com.galnovel.android.store.sctc.adapter.NotiAdapter;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.PageWerkzApp;

import org.json.JSONArray;
import org.json.JSONException;

public class NotiActivity extends AppCompatActivity implements CallBackAPI {

    ProgressBar progressBar;
    RecyclerView notiList;
    NotiAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third);
        // initIDs must run before initNOTI, which shows progressBar, and before any callback that
        // touches notiList.
        initIDs();
        initNOTI();
    }

    private void initNOTI() {
        PageWerkzApp.getNOTI(this);
        progressBar.setVisibility(View.VISIBLE);

    }

    private void initIDs() {
        progressBar=(ProgressBar)findViewById(R.id.progressBar);
        notiList=(RecyclerView)findViewById(R.id.notiList);
        // A RecyclerView lays out no rows without a layout manager; this one stacks rows top to
        // bottom.
        notiList.setLayoutManager(new LinearLayoutManager(PageWerkzApp.getAppContext(), LinearLayoutManager.VERTICAL, false));

    }

    @Override
    public void onSuccess(String string, CallBackSource callBackSource) {

        // Replies tagged with any other source are ignored here.
        if (callBackSource == CallBackSource.NOTI) {
            progressBar.setVisibility(View.INVISIBLE);

            try {
                JSONArray jsonArray = new JSONArray(string);
                // An empty array leaves no adapter, so the list stays blank; a reply that is not a
                // JSON array is only logged by the catch below.
                if (jsonArray.length()>0) {
                    adapter = new NotiAdapter(this, jsonArray, this);
                    notiList.setAdapter(adapter);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


    }

    @Override
    public void onFailure(String string, CallBackSource callBackSource) {
        if (callBackSource == CallBackSource.NOTI) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onProgress(long current, long total, String source, CallBackSource callBackSource) {

    }

    @Override
    public void onStart(String string, CallBackSource callBackSource) {

    }

    @Override
    public void onScroll(CallBackSource callBackSource) {

    }

    @Override
    public void onScrollTop(CallBackSource callBackSource) {

    }

    @Override
    public void onScrollBottom(CallBackSource callBackSource) {

    }
}
