/*
 * Shows a store screen of live books grouped by category. The presenter is asked for the list when
 * the view is created and reports back through the LiveBookContract.View callbacks: showLoading,
 * hideLoading, showBooks, showInternetError and showUploadError. showBooks keeps the last
 * JSONArray in books and rebuilds one inflated row per category, each with its own RecyclerView
 * grid. A connectivity receiver is registered in onResume and removed in onPause. It switches
 * between the list and an offline view, and refetches on reconnect when no rows exist yet. A
 * configuration change re-renders the stored books, so the grid column count is recomputed for the
 * new width.
 */
package com.galnovel.android.store.sctc.livebook.livebookfragment;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galnovel.android.store.sctc.R;
import com.galnovel.android.store.sctc.adapter.BookAdapter;
import com.galnovel.android.store.sctc.livebook.livebookfragment.contract.LiveBookContract;
import com.galnovel.android.store.sctc.livebook.livebookfragment.presenter.LiveBookPresenter;
import com.galnovel.android.store.sctc.model.ItemOffsetDecoration;
import com.galnovel.android.store.sctc.utils.Utality;
import com.galnovel.library.ConnectivityReceiver;
import com.galnovel.library.PageWerkzApp;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class LiveBookFragment extends Fragment implements LiveBookContract.View, ConnectivityReceiver.ConnectivityReceiverListener {


    private LinearLayout liveBooks;
    MaterialProgressBar pBar;
    CoordinatorLayout rootLayout;
    RelativeLayout offlineView;
    private View rootView;
    GridLayoutManager manager;
    /**
     * Holds this fragment; showLiveBooks reaches the activity and its window manager through it.
     */
    private LiveBookFragment fragment;

    /**
     * Replaced by a fresh instance in each onResume before it is registered.
     */
    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    /**
     * Last category array handed to showBooks; onConfigurationChanged reuses it to rebuild rows
     * without a new request.
     */
    JSONArray books = new JSONArray();

    LiveBookPresenter liveBookPresenter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = this;
        // Created once per fragment instance, so it outlives view recreation; each onCreateView
        // asks it for books again.
        liveBookPresenter = new LiveBookPresenter(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_live_book, container, false);

        // Views are looked up before getLiveBooks, since every presenter callback uses pBar,
        // liveBooks, offlineView, rootLayout or rootView.
        initUI();

        liveBookPresenter.getLiveBooks();


        return rootView;

    }

    private void initUI() {

        liveBooks = (LinearLayout) rootView.findViewById(R.id.liveBooks);

        pBar = (MaterialProgressBar) rootView.findViewById(R.id.pBar);
        rootLayout = (CoordinatorLayout) rootView.findViewById(R.id.rootLiveBook);
        offlineView = (RelativeLayout) rootView.findViewById(R.id.offlineView);

    }


    @Override
    public void showLoading() {
        pBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoading() {
        // INVISIBLE keeps the bar's space in the layout, unlike GONE.
        pBar.setVisibility(View.INVISIBLE);
    }


    @Override
    public void showInternetError() {
        hideLoading();
        // The RETRY action repeats the same presenter request; the offline view set below stays
        // until showBooks or a connectivity change hides it.
        Snackbar snackbar = Snackbar
                .make(rootLayout, getString(R.string.str_require_connection), Snackbar.LENGTH_LONG)
                .setAction("RETRY", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        liveBookPresenter.getLiveBooks();
                    }
                });

        // Changing background color
        snackbar.getView().setBackgroundColor(Color.parseColor("#fe003c"));

        snackbar.show();
        // playView(false) never triggers a fetch; it only swaps the list for the offline view.
        playView(false);

    }

    @Override
    public void showBooks(JSONArray books) {

        this.books = null;
        this.books = books;
        // Replaces every category row with ones built from the new array.
        showLiveBooks(this.books);
        // A retry after a failed load brings the list back from behind the offline view.
        liveBooks.setVisibility(View.VISIBLE);
        offlineView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showUploadError(String errorMsg) {
        // Guards getString, which needs the fragment to be attached to an activity.
        if(isAdded()) {
            String msg = "";

            // errorMsg carries a status code as text, with "0" for a socket timeout; 500, 502 and
            // 504 share one message, and any other code leaves msg at its initial value.
            switch (errorMsg) {
                case "0":

                    msg = getString(R.string.str_socket_timeout);
                    break;

                case "400":

                    msg = getString(R.string.str_bad_request);
                    break;

                case "401":

                    msg = getString(R.string.str_unauthorzed);
                    break;
                case "404":

                    msg = getString(R.string.str_url_not_found);
                    break;
                case "500":

                    msg = getString(R.string.str_bad_gateway);
                    break;
                case "502":

                    msg = getString(R.string.str_bad_gateway);
                    break;
                case "504":

                    msg = getString(R.string.str_bad_gateway);
                    break;
                default:
                    break;
            }

            // Unlike showInternetError, this anchors on rootView and leaves the loading bar and
            // the list and offline views unchanged.
            Snackbar.make(rootView, msg, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Clears liveBooks, then for each category object (which needs "name", "books" and "_id")
     * inflates a category_row holding a title button, a count button and a grid of that category's
     * books. A JSONException stops the loop, keeping the rows added before it.
     */
    private void showLiveBooks(JSONArray allBooks) {

        try {

            // Clearing first keeps repeated calls from retry or rotation from stacking duplicate
            // rows.
            liveBooks.removeAllViews();

            // When detached, getActivity() would be null, so the list is left empty instead.
            if (isAdded()) {


                LayoutInflater inflate = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                for (int i = 0; i < allBooks.length(); i++) {

                    JSONObject category = allBooks.getJSONObject(i);
                    String catName = category.getString("name");
                    // The books value is read as a string and then parsed, so it is accepted
                    // whether the server sends a nested array or a JSON-encoded string.
                    JSONArray catBooks = new JSONArray(category.getString("books"));

                    View v = inflate.inflate(R.layout.category_row, null, false);
                    Button button = (Button) v.findViewById(R.id.btnCatName);
                    button.setTypeface(PageWerkzApp.roboMedium);
                    // Black text at alpha 64 of 255, about a quarter opacity.
                    button.setTextColor(Color.argb(64, 0, 0, 0));
                    button.setText(catName.toUpperCase());

                    Button catCount = (Button) v.findViewById(R.id.btnCount);
                    catCount.setTypeface(PageWerkzApp.roboMedium);
                    catCount.setTextColor(Color.argb(64, 0, 0, 0));

                    // The count button shows how many books the category holds.
                    catCount.setText(String.valueOf(catBooks.length()));


                    RecyclerView rvLibrary = (RecyclerView) v.findViewById(R.id.cat_recycler);
                    rvLibrary.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    // The adapter also gets the category name and id, so its live-book items carry
                    // their class.
                    BookAdapter adapter = new BookAdapter(PageWerkzApp.getAppContext(), catBooks, null);
                    adapter.enableLiveBook();
                    adapter.setClassName(catName);
                    adapter.setClassID(category.getString("_id"));
                    rvLibrary.setAdapter(adapter);

                    rvLibrary.setHorizontalScrollBarEnabled(true);
                    rvLibrary.addItemDecoration(new ItemOffsetDecoration(getActivity(), R.dimen.storemargin));

                    // Tablet example: widthPixels 1536 at density 2.0 gives a dpWidth of 768; with
                    // a cell constant of 192, that is round(4.0) = 4 columns.
                    if (PageWerkzApp.isTablet()) {
                        // Column count from the screen width in dp divided by the cell width
                        Display display = fragment.getActivity().getWindowManager().getDefaultDisplay();
                        DisplayMetrics outMetrics = new DisplayMetrics();
                        display.getMetrics(outMetrics);
                        float density = getResources().getDisplayMetrics().density;

                        float tabletWidthInPx = Utality.TABLET_CELL_SIZE_IN_PX;
                        float dpWidth = outMetrics.widthPixels / density;
                        int columnCount = Math.round(dpWidth / tabletWidthInPx);

                        manager = new GridLayoutManager(PageWerkzApp.getAppContext(), columnCount);

                    } else {
                        Timber.i("PHone Layout Manager");
                        // Phones always use three columns.
                        manager = new GridLayoutManager(PageWerkzApp.getAppContext(), 3, GridLayoutManager.VERTICAL, false);
                    }

                    // manager is overwritten for each row, so afterwards the field holds the last
                    // row's layout manager.
                    rvLibrary.setLayoutManager(manager);

                    liveBooks.addView(v);
                }
            }
            liveBooks.invalidate();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Called by the receiver on each connectivity broadcast while the fragment is resumed.
        playView(isConnected);

    }

    private void playView(boolean isConnected){
        if(isConnected){

            // Reconnecting refetches only when nothing has been shown yet; existing rows are kept
            // as they are.
            if(liveBooks.getChildCount()==0){
                liveBookPresenter.getLiveBooks();
            }

            liveBooks.setVisibility(View.VISIBLE);
            offlineView.setVisibility(View.INVISIBLE);

        }else{
            offlineView.setVisibility(View.VISIBLE);
            liveBooks.setVisibility(View.INVISIBLE);
        }
    }

    // Register the BroadcastReceiver for network connectivity updates
    @Override
    public void onResume() {
        super.onResume();

        // Register the BroadcastReceiver
        connectivityReceiver = new ConnectivityReceiver();
        connectivityReceiver.setConnectivityReceiverListener(this);
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        // Must stay paired with the unregister in onPause, because unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        getActivity().registerReceiver(connectivityReceiver, intentFilter);

    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister the BroadcastReceiver
        getActivity().unregisterReceiver(connectivityReceiver);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Both orientations re-render the stored books, which recomputes the tablet column count
        // from the new screen width.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if(books != null){
                showBooks(books);
            }
        } else {
            if(books != null){
                showBooks(books);
            }
        }
    }

}
