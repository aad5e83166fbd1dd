/*
 * Builds the reading room's three grids from two sources: the books table on the device and the
 * library from the last store reply. The grids are rebuilt whenever this fragment's view is alive.
 * Static fields let other screens trigger a rebuild through the fragment whose views are up:
 * onCreateView registers it and onDestroyView clears it. The store reply also fills a catalogue of
 * all books with each idBook kept once. A separate static callback fetches the library list and
 * then the library bundle, reporting through toasts and this fragment's progress bar.
 */
package com.galnovel.android.store.sctc.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovel.android.store.sctc.R;
import com.galnovel.android.store.sctc.activity.BookStoreActivity;
import com.galnovel.android.store.sctc.activity.NotiActivity;
import com.galnovel.android.store.sctc.adapter.BookAdapter;
import com.galnovel.android.store.sctc.adapter.NewReleasedAdapter;
import com.galnovel.android.store.sctc.model.ItemOffsetDecoration;
import com.galnovel.android.store.sctc.utils.Utality;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.PageWerkzApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import timber.log.Timber;

/**
 * Tab 0 of MainActivity, the reading room: the user's books on this device, the library books not
 * yet on it (new) and the ones whose server version differs from the downloaded one (updates),
 * plus buttons to the book store and the notifications.
 * <p>
 * The library is the "Your Library" part of the store reply (PageWerkzApp.getAllBooks), kept in
 * PageWerkzApp.myBooks; it is fetched once when the tab is shown (again on resume until a fetch
 * succeeds). setAdapter() only recomputes the lists from what is known, no request.
 */
public class ReadingRoomFragment extends Fragment implements CallBackAPI {

    /** Every book of every category of the last store reply (each idBook once); emptied at logout. */
    public static JSONArray catalougeBooks = new JSONArray();
    /** Shows PageWerkzApp.newBooks; LiveBookDetailActivity notifies it after pruning that list. */
    public static NewReleasedAdapter newBooksAdapter;
    /**
     * Replaced on every refresh and nulled together with current, so adapters of a destroyed view
     * are not kept.
     */
    private static NewReleasedAdapter updateBooksAdapter;
    private static BookAdapter myBooksAdapter;
    /** The fragment whose views are up; null otherwise, which makes setAdapter() a no-op. */
    private static ReadingRoomFragment current;

    /**
     * Null before onCreateView and after onDestroyView; the callbacks check it because a reply can
     * arrive after the view is gone.
     */
    private View rootView;
    private RecyclerView rvMyBooks;
    private RecyclerView rvNewBooks;
    private RecyclerView rvUpdateBooks;
    private View newBooksSection;
    private View updateBooksSection;
    private TextView txtStatus;
    private View pBar;
    /**
     * fetched turns true only after a reply parses, so a failed or unparsable fetch is tried again
     * on the next resume. loading blocks a second request while one is pending and keeps the
     * empty-library status hidden meanwhile.
     */
    private boolean fetched;
    private boolean loading;

    public ReadingRoomFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_reading_room, container, false);
        rvMyBooks = rootView.findViewById(R.id.rvMyBooks);
        rvNewBooks = rootView.findViewById(R.id.rvNewBooks);
        rvUpdateBooks = rootView.findViewById(R.id.rvUpdateBooks);
        newBooksSection = rootView.findViewById(R.id.newBooksSection);
        updateBooksSection = rootView.findViewById(R.id.updateBooksSection);
        txtStatus = rootView.findViewById(R.id.txtStatus);
        pBar = rootView.findViewById(R.id.pBar);
        // Nested scrolling is off so the three grids do not scroll on their own inside the page
        // around them.
        for (RecyclerView rv : new RecyclerView[]{rvMyBooks, rvNewBooks, rvUpdateBooks}) {
            rv.setNestedScrollingEnabled(false);
            rv.addItemDecoration(new ItemOffsetDecoration(getActivity(), R.dimen.storemargin));
        }
        rootView.findViewById(R.id.btnBookStore).setOnClickListener(
                v -> startActivity(new Intent(getActivity(), BookStoreActivity.class)));
        rootView.findViewById(R.id.btnNotifications).setOnClickListener(
                v -> startActivity(new Intent(getActivity(), NotiActivity.class)));
        // Registered before refresh so a setAdapter call from another screen reaches this
        // instance; the first build uses whatever library is already known, possibly none yet.
        current = this;
        refresh();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The reply to this request lands in onSuccess or onFailure below, which clear loading and
        // hide the bar again.
        if (!fetched && !loading && isSignedIn() && Utality.isNetworkAvailable()) {
            loading = true;
            pBar.setVisibility(View.VISIBLE);
            PageWerkzApp.getAllBooks(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the registered fragment clears the statics; an older instance destroyed after a
        // newer one took over must not wipe the newer one's adapters.
        if (current == this) {
            current = null;
            newBooksAdapter = null;
            updateBooksAdapter = null;
            myBooksAdapter = null;
        }
        rootView = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // MainActivity handles rotation itself; rebuild so the tablet column count fits the width.
        if (rootView != null) {
            refresh();
        }
    }

    /** Rebuilds the lists from the library last fetched and the books on the device. UI thread only. */
    public static void setAdapter() {
        // isAdded guards a fragment detached from its activity, where getActivity would be null
        // for the adapters that refresh creates.
        if (current != null && current.isAdded() && current.rootView != null) {
            current.refresh();
        }
    }

    /** Empties the lists and adapters (static state only); called on a fresh instance at logout. */
    public void ClearLibrary() {
        // The array is replaced, not emptied in place, so code still holding the old reference
        // keeps the old books.
        catalougeBooks = new JSONArray();
        for (NewReleasedAdapter adapter : new NewReleasedAdapter[]{newBooksAdapter, updateBooksAdapter}) {
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
            }
        }
        if (myBooksAdapter != null) {
            myBooksAdapter.clear();
            myBooksAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Downloads the HTML library bundle again (Settings, "initialise"): reads the library list, then
     * AccountFragment.downloadLibrary extracts it into the library folder. Progress shows here when
     * the reading room is up.
     */
    public static void downloadLibrary() {
        // Works with no reading room on screen: showLoading skips the bar when current is null,
        // and the toast uses the application context.
        showLoading(true);
        toast("Downloading the library…");
        PageWerkzApp.readLibraries(libraryCallBack);
    }

    /**
     * Static so it outlives any fragment. It handles two rounds, LIBRARIES and then
     * DOWNLOAD_LIBRARY, and passes itself to AccountFragment.downloadLibrary so the second round
     * returns here.
     */
    private static final CallBackAPI libraryCallBack = new CallBackAPI() {
        @Override
        public void onSuccess(String message, CallBackSource source) {
            if (source == CallBackSource.LIBRARIES) {
                try {
                    PageWerkzApp.libraries = new JSONArray(message);
                    // Each entry overwrites md5 and libURL, so with several libraries the last one
                    // is used; an empty array leaves the earlier values in place.
                    for (int i = 0; i < PageWerkzApp.libraries.length(); i++) {
                        JSONObject lib = PageWerkzApp.libraries.getJSONObject(i);
                        PageWerkzApp.md5 = lib.getString("MD5Android").trim();
                        PageWerkzApp.libURL = lib.getString("UrlAndroid");
                    }
                } catch (JSONException e) {
                    Timber.e(e, "library list");
                }
                // An empty URL ends the flow here with the bar hidden; otherwise the bar stays up
                // until the DOWNLOAD_LIBRARY round.
                if (PageWerkzApp.libURL.isEmpty()) {
                    showLoading(false);
                    toast("No library to download.");
                } else {
                    AccountFragment.downloadLibrary(PageWerkzApp.libURL, this);
                }
            } else if (source == CallBackSource.DOWNLOAD_LIBRARY) {
                showLoading(false);
                toast("Library updated.");
            }
        }

        @Override
        public void onFailure(String message, CallBackSource source) {
            // A failure in either round ends the flow; the message is a status code that errorText
            // turns into text.
            showLoading(false);
            toast(errorText(message));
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
    };

    private static void showLoading(boolean show) {
        if (current != null && current.rootView != null) {
            current.pBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** A toast: Settings has closed and the user may be on another tab when the library is done. */
    private static void toast(String text) {
        Toast.makeText(PageWerkzApp.getAppContext(), text, Toast.LENGTH_LONG).show();
    }

    // ---------------------------------------------------------------- the store reply

    @Override
    public void onSuccess(String message, CallBackSource source) {
        // The only request this fragment sends itself is getAllBooks, so other sources are
        // ignored.
        if (source != CallBackSource.ALL_BOOKS) {
            return;
        }
        // Cleared before parsing so even an unparsable reply allows a retry on the next resume.
        loading = false;
        try {
            JSONObject store = new JSONObject(message);
            JSONArray library = store.optJSONArray("Your Library");
            // A reply without "Your Library" counts as an empty library rather than keeping the
            // previous one.
            PageWerkzApp.myBooks = library != null ? library : new JSONArray();
            PageWerkzApp.setLibBooksCount("" + PageWerkzApp.myBooks.length());
            JSONArray all = new JSONArray();
            Set<String> ids = new LinkedHashSet<>();
            // Every top-level key holding an array is treated as a category, "Your Library"
            // included. LinkedHashSet.add returns false for an idBook already seen, so the first
            // copy in key order wins; a book under two categories appears once. Books without
            // idBook all share the id "", so only the first of them is kept.
            for (Iterator<String> keys = store.keys(); keys.hasNext(); ) {
                JSONArray category = store.optJSONArray(keys.next());
                for (int i = 0; category != null && i < category.length(); i++) {
                    JSONObject book = category.optJSONObject(i);
                    if (book != null && ids.add(book.optString("idBook"))) {
                        all.put(book);
                    }
                }
            }
            catalougeBooks = all;
            fetched = true;
        } catch (JSONException e) {
            Timber.e(e, "store reply");
        }
        // When the view is already gone, the library is still stored and the next onCreateView
        // builds from it.
        if (rootView != null) {
            pBar.setVisibility(View.INVISIBLE);
            refresh();
        }
    }

    @Override
    public void onFailure(String message, CallBackSource source) {
        loading = false;
        if (rootView != null) {
            pBar.setVisibility(View.INVISIBLE);
            // fetched stays false here, so the next onResume requests the store again.
            Snackbar snackbar = Snackbar.make(rootView, errorText(message), Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#fe003c"));
            snackbar.show();
        }
    }

    /** The standard error map ("0" = timeout, other codes = server error). */
    private static String errorText(String code) {
        int text;
        // Example: "401" shows the unauthorised text, while "500" or "503" fall to the bad gateway
        // text.
        switch (code) {
            case "0":
                text = R.string.str_socket_timeout;
                break;
            case "400":
                text = R.string.str_bad_request;
                break;
            case "401":
                text = R.string.str_unauthorzed;
                break;
            case "404":
                text = R.string.str_url_not_found;
                break;
            default:
                text = R.string.str_bad_gateway;
        }
        return PageWerkzApp.getAppContext().getString(text);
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

    // ---------------------------------------------------------------- the lists

    private static boolean isSignedIn() {
        // Any non-empty token counts as signed in; its validity is not checked here.
        return !PageWerkzApp.getToken().isEmpty();
    }

    /**
     * My books = the user's books table (each idBook once, as getBooksByBooKID gives it);
     * newBooks = library books not in it; updateBooks = library books in it whose version.txt
     * differs from the server's "Version".
     */
    private void refresh() {
        // Ids from the backup table, in table order with duplicates dropped. A blank user id
        // leaves the set empty, so every library book then counts as new.
        Set<String> onDevice = new LinkedHashSet<>();
        if (!PageWerkzApp.getUserID().isEmpty()) {
            JSONArray rows = Utality.BackUpBooks();
            for (int i = 0; i < rows.length(); i++) {
                onDevice.add(rows.optJSONObject(i).optString("idBook"));
            }
        }
        JSONArray myBooks = new JSONArray();
        for (String id : onDevice) {
            try {
                // A row whose stored JSON fails to parse is logged and left out of My books, yet
                // still counts as on the device below.
                myBooks.put(new JSONObject(PageWerkzApp.getBooksByBooKID(id)));
            } catch (JSONException e) {
                Timber.e(e, "book %s", id);
            }
        }
        JSONArray newBooks = new JSONArray();
        JSONArray updateBooks = new JSONArray();
        for (int i = 0; i < PageWerkzApp.myBooks.length(); i++) {
            JSONObject book = PageWerkzApp.myBooks.optJSONObject(i);
            if (book == null) {
                continue;
            }
            // Example: library A and B, device holds B with version.txt "2" and server Version
            // "3": A becomes new and B an update. A device book without a readable version.txt is
            // never listed as an update.
            if (!onDevice.contains(book.optString("idBook"))) {
                newBooks.put(book);
            } else {
                String local = localVersion(book.optString("Url"));
                if (!local.isEmpty() && !local.equals(book.optString("Version").trim())) {
                    updateBooks.put(book);
                }
            }
        }
        // Stored on PageWerkzApp so screens outside this fragment work from the same lists the
        // grids show.
        PageWerkzApp.newBooks = newBooks;
        PageWerkzApp.updateBooks = updateBooks;

        // New adapter objects on every call, so code holding an older adapter no longer affects
        // the grids.
        myBooksAdapter = new BookAdapter(getActivity(), myBooks, null);
        newBooksAdapter = new NewReleasedAdapter(getActivity(), newBooks, null);
        updateBooksAdapter = new NewReleasedAdapter(getActivity(), updateBooks, null);
        show(rvMyBooks, myBooksAdapter);
        show(rvNewBooks, newBooksAdapter);
        show(rvUpdateBooks, updateBooksAdapter);
        newBooksSection.setVisibility(newBooks.length() > 0 ? View.VISIBLE : View.GONE);
        updateBooksSection.setVisibility(updateBooks.length() > 0 ? View.VISIBLE : View.GONE);

        // The first matching case wins: signed out outranks offline, and the empty message waits
        // until no fetch is pending.
        String status = "";
        if (!isSignedIn()) {
            status = "You are not signed in.";
        } else if (!Utality.isNetworkAvailable()) {
            status = "You are offline. These are the books on this device.";
        } else if (myBooks.length() == 0 && !loading) {
            status = "No books on this device yet.";
        }
        txtStatus.setText(status);
        txtStatus.setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE);
        int buttons = isSignedIn() ? View.VISIBLE : View.GONE;
        rootView.findViewById(R.id.btnBookStore).setVisibility(buttons);
        rootView.findViewById(R.id.btnNotifications).setVisibility(buttons);
    }

    /** Grid as in LiveBookFragment: 3 columns on phones, width / TABLET_CELL_SIZE_IN_PX on tablets. */
    private void show(RecyclerView rv, RecyclerView.Adapter<?> adapter) {
        // The tablet width is converted to dp before dividing; max keeps one column when a cell is
        // wider than the screen. Rebuilt on rotation through onConfigurationChanged.
        int columns = 3;
        if (PageWerkzApp.isTablet()) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            columns = Math.max(1, Math.round(metrics.widthPixels / metrics.density / Utality.TABLET_CELL_SIZE_IN_PX));
        }
        rv.setLayoutManager(new GridLayoutManager(getActivity(), columns));
        rv.setAdapter(adapter);
    }

    /** The version.txt that LiveBookDetailActivity writes into the book folder, trimmed; "" if none. */
    private static String localVersion(String url) {
        // Same folder rule as the detail screen: the contents directory plus the book URL's file
        // name without its extension.
        File file = new File(PageWerkzApp.getContentsDir() + PageWerkzApp.getFileNameWithoutExt(url), "version.txt");
        StringBuilder text = new StringBuilder();
        // A missing or unreadable file gives "", which refresh treats as no local version. Lines
        // are joined and trimmed, so a trailing newline does not count as a version difference.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            for (String line; (line = reader.readLine()) != null; ) {
                text.append(line).append('\n');
            }
        } catch (IOException e) {
            return "";
        }
        return text.toString().trim();
    }
}
