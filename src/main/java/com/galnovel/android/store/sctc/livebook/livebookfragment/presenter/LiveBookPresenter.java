/*
 * Loads the live-book list for a LiveBookContract view. getLiveBooks shows loading, then either
 * asks PageWerkzApp.getLiveBooks with this presenter as the callback or shows an internet error.
 * onSuccess parses LIVEBOOK results into a JSONArray, hides loading and hands the array to
 * showBooks. Results from other sources are ignored. The progress, start and scroll callbacks do
 * nothing.
 */
package com.galnovel.android.store.sctc.livebook.livebookfragment.presenter;

import android.util.Log;

import com.galnovel.android.store.sctc.livebook.livebookfragment.contract.LiveBookContract;
import com.galnovel.android.store.sctc.utils.Utality;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.PageWerkzApp;

import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

public class LiveBookPresenter implements LiveBookContract.Presenter, CallBackAPI {

    private final LiveBookContract.View view;
    /**
     * Holds the presenter itself, so the library reports back through onSuccess and onFailure
     * below.
     */
    private CallBackAPI callBackAPI;

    public LiveBookPresenter(LiveBookContract.View view) {
        this.view = view;
        callBackAPI= this;
    }

    @Override
    public void getLiveBooks() {
        view.showLoading();
        if (Utality.isNetworkAvailable())
            PageWerkzApp.getLiveBooks(callBackAPI);
        else
            view.showInternetError();
    }


    @Override
    public void onSuccess(String result, CallBackSource source) {

        // Only LIVEBOOK results are handled; a success from any other source leaves the view
        // unchanged.
        if (source == CallBackSource.LIVEBOOK) {
            Timber.d("livebooks result " + result);
            Log.i("RESSSS ", result);
            JSONArray jsonArray = null;
            try {
                // The result must be a top-level JSON array; if parsing throws, showBooks does not
                // run and only the loading is hidden.
                jsonArray = new JSONArray(result);
                view.hideLoading();
                view.showBooks(jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
                view.hideLoading();
            }


        }
    }
    @Override
    public void onFailure(String error, CallBackSource source) {
        // Errors from every source go to the view, unlike onSuccess, which filters on LIVEBOOK,
        // and loading is not hidden here.
        view.showUploadError(error);
    }

    @Override
    public void onProgress(long currentBytes, long totalBytes, String progress, CallBackSource source) {

    }

    @Override
    public void onStart(String startId, CallBackSource source) {

    }

    @Override
    public void onScroll(CallBackSource source) {

    }

    @Override
    public void onScrollTop(CallBackSource source) {

    }

    @Override
    public void onScrollBottom(CallBackSource source) {

    }
}
