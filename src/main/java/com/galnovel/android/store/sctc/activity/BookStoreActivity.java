/*
 * Shows a book store grouped by category and lets the user narrow it with a text query and
 * selected tags, with data fetched through PageWerkzApp and this activity as the callback.
 * onCreate builds the views, then, when online, requests all books and attaches the listeners.
 * onSuccess dispatches on CallBackSource: the all-books and advanced-search replies both go to
 * showAdvanceSearchBooks, which inflates one category row with its own grid per JSON key, while
 * the tags reply builds a multi-select chip cloud that fills tagList. The static bookstore and
 * mScrollAdapter fields let the static setAdapter refresh the most recently built adapter. A
 * ConnectivityReceiver registered from onResume to onPause swaps between the online and offline
 * views and, for an activity opened offline, runs the deferred setup.
 */
package com.galnovel.android.store.sctc.activity;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.adroitandroid.chipcloud.ChipCloud;
import com.adroitandroid.chipcloud.ChipListener;
import com.galnovel.android.store.sctc.R;
import com.galnovel.android.store.sctc.adapter.BookAdapter;
import com.galnovel.android.store.sctc.fragment.ReadingRoomFragment;
import com.galnovel.android.store.sctc.model.ItemOffsetDecoration;
import com.galnovel.android.store.sctc.model.SpacesItemDecoration;
import com.galnovel.android.store.sctc.utils.Utality;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.ConnectivityReceiver;
import com.galnovel.library.PageWerkzApp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.gujun.android.taggroup.TagGroup;
import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * One instance serves as the network callback target, the search query listener and the
 * connectivity listener, and it passes itself to every PageWerkzApp request as the bookstore
 * reference.
 */
public class BookStoreActivity extends AppCompatActivity implements CallBackAPI, SearchView.OnQueryTextListener, ConnectivityReceiver.ConnectivityReceiverListener {
    /**
     * In this class the grid only receives a spacing decoration and a fixed size in initUI; the
     * category rows each use their own RecyclerView.
     */
    public static RecyclerView gridBooks;
    private JSONArray books;
    private ImageButton btnBack;
    private ImageButton ib_Search;
    private MaterialProgressBar pBar;
    private TextView txtBooksCount, txtBookLib, txtSubTitle, txtResults;
    RelativeLayout booksLayout, tagLayout;
    ScrollView scrollBooks;
    ChipCloud chipCloud;
    private Button btnBackLibrary;
    private LinearLayout searchFrame;
    /**
     * Replaced for every category row built in showAdvanceSearchBooks, so it holds the adapter of
     * the last row only, and setAdapter refreshes just that one.
     */
    private static BookAdapter mScrollAdapter;
    private SwipeRefreshLayout srw;
    private TagGroup mBeautyInverseTagGroup;
    private CoordinatorLayout corLayout;
    /**
     * Set to this in onCreate and read by the static setAdapter and by the listeners; the online
     * branch of setAdapter reaches it only once mScrollAdapter exists, which happens after
     * onCreate.
     */
    private static BookStoreActivity bookstore;
    /**
     * storeResult and bookFlag hold the last rendered reply and its kind, "ALL_BOOKS" or
     * "ADV_BOOKS", so onConfigurationChanged can rebuild the rows; viewFlag is "TAG_VIEW" after a
     * tags reply and "ADV_VIEW" once rows are drawn.
     */
    String storeResult,bookFlag,viewFlag;
    RelativeLayout rootStore;
    private RelativeLayout offlineView;
    private RelativeLayout searchBar, storeBar;
    String tagResult = "";
    GridLayoutManager manager;
    public SearchView searchView;
    private TextView txtNoBooks;
    /**
     * Labels of the selected chips in selection order; joined with commas they form the tag
     * argument of the advanced search, and the list is cleared each time the search bar is opened.
     */
    List<String> tagList = new ArrayList<>();

    /**
     * Replaced by a fresh receiver in every onResume, so onPause always unregisters the instance
     * that was registered.
     */
    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_book_store);

        // Needed before any snackbar is shown, since showSnack and the retry snackbar anchor on
        // this layout.
        rootStore = (RelativeLayout) findViewById(R.id.rootStore);
        initUI();

        // Must be assigned before hideSoftKeyboard runs, because that method gets the input method
        // service through bookstore.
        bookstore = this;
        // Phones are locked to portrait; tablets keep a free orientation, and their row grids are
        // recomputed for the new width in onConfigurationChanged.
        if (!PageWerkzApp.isTablet()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        hideSoftKeyboard();

        // When offline, no data is requested and no listeners are attached until the connection
        // returns (onNetworkConnectionChanged).
        if(Utality.isNetworkAvailable()){
            InitBookStore();
            setListener();
        }

        else{
            // Offline at creation: the connection message is shown, and playView(false) hides the
            // lists, chips and search controls.
            txtNoBooks.setVisibility(View.VISIBLE);
            txtNoBooks.setText(getString(R.string.str_require_connection));
            bookstore.playView(false);
        }
    }

    /**
     * CONFIGURATION
     * @param newConfig
     */

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // viewFlag is null until the first reply arrives; only when rows are shown are they
        // rebuilt from the stored reply, so tablet column counts follow the new screen width.
        if (viewFlag!=null) {
            if (viewFlag.equalsIgnoreCase("ADV_VIEW")) {
                bookstore.showAdvanceSearchBooks(storeResult, bookFlag);
            }
        }
    }


    /**
     * INITIALIZING UI
     */
    private void initUI() {
        pBar = (MaterialProgressBar) findViewById(R.id.pBar);
        txtBooksCount = (TextView) findViewById(R.id.booksCount);
        txtBooksCount.setTypeface(PageWerkzApp.roboRegular);

        txtBookLib = (TextView) findViewById(R.id.toolbar_title);
        txtBookLib.setTypeface(PageWerkzApp.roboRegular);

        txtSubTitle = (TextView) findViewById(R.id.txtSubTitle);
        txtSubTitle.setTypeface(PageWerkzApp.roboRegular);

        txtResults = (TextView) findViewById(R.id.txtTagResult);
        corLayout = (CoordinatorLayout) findViewById(R.id.corLayout);
        chipCloud = (ChipCloud) findViewById(R.id.chip_cloud);
        booksLayout = (RelativeLayout) findViewById(R.id.booksLayout);
        tagLayout = (RelativeLayout) findViewById(R.id.tagLayout);
        scrollBooks = (ScrollView) findViewById(R.id.scrollBooks);
        searchFrame = (LinearLayout) findViewById(R.id.searchFrame);
        srw = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        srw.setColorSchemeResources(R.color.green, R.color.cyan, R.color.red);

        gridBooks = (RecyclerView) findViewById(R.id.gridBookStore);
        txtNoBooks = (TextView) findViewById(R.id.txtNoBooks);
        offlineView = (RelativeLayout) findViewById(R.id.offlineView);

        // Spacing is chosen from the device width, for example 1080 gives 16, 800 gives 4, 600
        // gives 2 and 400 gives 1, while widths under 320 keep 0.
        int horizontalSpacing = 0;

        int current_device_resolution = Utality.getDeviceWidth();

        if (current_device_resolution >= 1080) {
            horizontalSpacing = 16;
        } else if (current_device_resolution >= 760
                && current_device_resolution < 1080) {
            horizontalSpacing = 4;
        } else if (current_device_resolution >= 480
                && current_device_resolution < 760) {
            horizontalSpacing = 2;
        } else if (current_device_resolution >= 320
                && current_device_resolution < 480) {
            horizontalSpacing = 1;
        }

        Timber.i("COL SPACE" + horizontalSpacing);

        gridBooks.addItemDecoration(new SpacesItemDecoration(horizontalSpacing));
        gridBooks.setHasFixedSize(true);

        ib_Search = (ImageButton) findViewById(R.id.ib_search);
        storeBar = (RelativeLayout) findViewById(R.id.search_toolbar);
        searchBar = (RelativeLayout) findViewById(R.id.search_bar);
        searchView = (SearchView) findViewById(R.id.searchView);
        // The SearchView's inner text field is looked up by its id so its text size can be set to
        // 14 dip.
        TextView txt = ((TextView)searchView.findViewById(R.id.search_src_text));
        txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

        // The query listener is attached later in setListener, so clearing the query with submit
        // set to true triggers no callback here.
        searchView.setQuery("",true);

        btnBack = (ImageButton) findViewById(R.id.ib_back);
        btnBackLibrary = (Button) findViewById(R.id.ib_backLib);
        btnBackLibrary.setTypeface(PageWerkzApp.roboRegular);

    }


    /**
     * Static so the refresh can be called without an instance; when online it hides the soft
     * input, notifies the stored adapter at once and posts a second notify to the activity's UI
     * thread, and when offline it switches to the offline view.
     */
    public static void setAdapter() {
        Timber.i("Store ADAPTERCHECK");
        if (Utality.isNetworkAvailable()) {
            if (mScrollAdapter != null) {
                bookstore.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                mScrollAdapter.notifyDataSetChanged();
                bookstore.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Timber.i("Store ADAPTERCHECKING HAH");
                        mScrollAdapter.notifyDataSetChanged();
                    }
                });

            }

        }
        else{
            if (bookstore!=null)
            bookstore.playView(false);
        }
    }

    /**
     * Hides the keyboard using the window token of the EditText found inside searchView by
     * getEditText; it needs searchView from initUI and bookstore from onCreate.
     */
    public void hideSoftKeyboard() {
        EditText mySearchTextView = getEditText(this,searchView);
        InputMethodManager imm = (InputMethodManager) bookstore.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mySearchTextView.getWindowToken(), 0);
    }

    /**
     * Attaches every click, refresh, query and editor listener. It runs once, either from onCreate
     * when online or from onNetworkConnectionChanged, where an ib_Search without a click listener
     * marks that this setup has not run yet.
     */
    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving the search bar restores the store toolbar, clears the query, hides the
                // tag panel and chips, shows the book area again and reloads the full list.
                storeBar.setVisibility(View.VISIBLE);
                searchBar.setVisibility(View.INVISIBLE);
                srw.setEnabled(true);
                searchView.setQuery("", true);
                searchFrame.setVisibility(View.INVISIBLE);
                tagLayout.setVisibility(View.GONE);
                booksLayout.setVisibility(View.VISIBLE);
                scrollBooks.setVisibility(View.VISIBLE);
                txtBooksCount.setVisibility(View.VISIBLE);
                // The chip views are removed here, while tagList itself is cleared the next time
                // the search button is tapped.
                chipCloud.removeAllViewsInLayout();
                txtNoBooks.setVisibility(View.INVISIBLE);

                if(Utality.isNetworkAvailable()) {
                    pBar.setVisibility(View.VISIBLE);
                    PageWerkzApp.getAllBooks(bookstore);
                }

                else{
                    bookstore.playView(false);
                }
                txtResults.setText("");
                bookstore.hideSoftKeyboard();
                // The count label is hidden after the reload is requested; the all-books reply in
                // onSuccess makes it visible again with the new count.
                txtBooksCount.setVisibility(View.INVISIBLE);
            }
        });

        ib_Search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tags reply arrives in onSuccess with the TAGS source, where it builds the
                // chip cloud shown in tagLayout.
                PageWerkzApp.getTagList(bookstore);
                Timber.i("Query" + searchView.getQuery().toString());
                storeBar.setVisibility(View.GONE);
                searchBar.setVisibility(View.VISIBLE);
                // Pull to refresh is turned off while the search bar is open; the back button
                // turns it on again.
                srw.setEnabled(false);
                searchView.setIconified(false);
                searchView.requestFocus();
                booksLayout.setVisibility(View.GONE);
                scrollBooks.setVisibility(View.GONE);
                tagLayout.setVisibility(View.VISIBLE);
                Timber.e("CHECK SEARCH VIEW" + searchView.getQuery().toString() + "HAH");
                searchView.setQueryHint(getResources().getString(R.string.str_search_title));

                Timber.e("QQQQQ" + searchView.getQuery().toString());
                // Starting with an empty list keeps tags from an earlier search out of the new
                // one.
                tagList.clear();
            }
        });

        btnBackLibrary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reading room adapter is refreshed before finishing, the same step
                // onBackPressed performs.
                ReadingRoomFragment.setAdapter();
                bookstore.finish();
            }
        });

        srw.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads all books; the ALL_BOOKS branches of onSuccess and onFailure both
                // stop the refresh spinner.
                PageWerkzApp.getAllBooks(bookstore);
            }
        });

        searchView.setOnQueryTextListener(this);
        /*
         * search button on keyboard
         */

        getEditText(this,searchView).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Because && binds tighter than ||, this fires for an Enter key event that is not
                // null, or for the keyboard's search action with or without an event.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The search is sent when either the typed query or the tag summary is not
                    // empty, so tags alone, with no text, are enough to search.
                    if (!TextUtils.isEmpty(searchView.getQuery().toString()) || !TextUtils.isEmpty(txtResults.getText().toString())) {
                        /**
                         * SEARCH QUERY
                         */
                        String tagStr = txtResults.getText().toString().trim();
                        Timber.i("ADV SEARCH QUERY" + searchView.getQuery().toString(),"TAGS" + tagStr);

                        // For example, tagList holding A and B gives "A,B", and an empty list
                        // gives an empty string.
                        String getTags = TextUtils.join(",", tagList);

                        Timber.i("ADV SEARCH TAGS" + getTags,"QQQ" + searchView.getQuery().toString() + "query");

                        pBar.setVisibility(View.VISIBLE);
                        tagLayout.setVisibility(View.INVISIBLE);
                        // The panel is hidden and the progress bar shown before the request; the
                        // reply is handled in onSuccess under ADVANCE_SEARCH_BOOKS.
                        PageWerkzApp.advancedSearchBooks(searchView.getQuery().toString(),getTags,bookstore);
                    }

                }
                // Returning false leaves the editor action unconsumed, so the view's own handling
                // still runs.
                return false;
            }

        });

    }

    private void InitBookStore() {
        PageWerkzApp.getAllBooks(bookstore);
    }

    @Override
    public void onSuccess(String result, CallBackSource callBackSource) {
        // The all-books reply is a JSON object; its "Your Library" array gives the count that is
        // stored through setLibBooksCount and shown, then the whole object is drawn as category
        // rows.
        if (callBackSource == CallBackSource.ALL_BOOKS) {
            try {
                srw.setRefreshing(false);
                searchView.setVisibility(View.VISIBLE);
                Timber.e("ON SUCCCCCESSS");
                pBar.setVisibility(View.INVISIBLE);

                ib_Search.setEnabled(true);
                Timber.e("Books JSON Array" + result + "In BookStore");
                JSONObject storeObj = new JSONObject(result);
                books = storeObj.getJSONArray("Your Library");
                PageWerkzApp.setLibBooksCount("" + books.length());
                txtBooksCount.setVisibility(View.VISIBLE);
                int count = books.length();

                Timber.i("COUNTS" + count);

                // Only counts above 1 take the plural string, so 0 and 1 both use the singular
                // one.
                if (count > 1) {
                    txtBooksCount.setText( count + " " + getString(R.string.str_books_available));
                } else {
                    txtBooksCount.setText( count+ " " + getString(R.string.str_book_available));
                }

                // Kept so a configuration change can redraw the same reply without a new request.
                storeResult = result;
                bookFlag="ALL_BOOKS";
                showAdvanceSearchBooks(storeResult,bookFlag);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (callBackSource == CallBackSource.TAGS) {
            viewFlag="TAG_VIEW";
            // The tag list is parsed as text: every double quote is removed, the first and last
            // characters are dropped and the rest is split on commas, so ["a","b"] becomes a and
            // b, and a tag that contains a comma becomes two labels.
            String str = result.replace("\"","");
            Timber.i("REMOVE QUOTE"+ str);
            String strCut = str.substring(1, str.length() - 1);
            Timber.i("CUTT" + strCut);
            final String[] tags = strCut.split(",");

            searchView.setVisibility(View.VISIBLE);
            // Looked up again by the same id that initUI used, so the field still refers to the
            // tag summary view.
            txtResults = (TextView) findViewById(R.id.txtTagResult);

            Timber.i("TAG STR ARR" + tags.toString());

            // MULTI mode lets several chips be selected at once; each selection and deselection
            // reports the index into tags, which the listener uses to update tagList and the
            // summary.
            new ChipCloud.Configure()
                    .chipCloud(chipCloud)
                    .selectedColor(Color.parseColor("#32b8a4"))
                    .selectedFontColor(Color.parseColor("#ffffff"))
                    .deselectedColor(Color.parseColor("#63666d"))
                    .deselectedFontColor(Color.parseColor("#343639"))
                    .selectTransitionMS(500)
                    .deselectTransitionMS(250)
                    .labels(tags)
                    .mode(ChipCloud.Mode.MULTI)
                    .textSize(getResources().getDimensionPixelSize(R.dimen.fonts_body_1_size))
                    .chipListener(new ChipListener() {
                        @Override
                        public void chipSelected(int index) {
                            Timber.i("ALL TAGS" + tags.length);
                            // Adds the label at the reported index, so tagList keeps the order in
                            // which chips were selected.
                            tagList.add(tags[index]);

                            if (tagList.size()>0){
                                // With more than two tags only the first two are named, followed
                                // by the rest as a count: four selected tags show the first two,
                                // then "+2" with the more and tags strings.
                                if (tagList.size()>2){
                                    int getMore = tagList.size() - 2;
                                    txtResults.setText(tagList.get(0) + " , " + tagList.get(1) +", +" + getMore + " " + getString(R.string.str_more) +  " " + getString(R.string.str_tags));
                                }
                                else{
                                    txtResults.setText(TextUtils.join(" , ",tagList) + " " + getString(R.string.str_tags));
                                }
                            }
                        }

                        @Override
                        public void chipDeselected(int index) {

                            // Removes the entries of tagList equal to the deselected chip's label,
                            // comparing each one with tags[index].
                            for (int i = 0; i<tagList.size(); i++) {
                                String compStr = tags[index];
                                Timber.i("DE SELECT" + compStr);
                                Timber.i("FROM ARR" + tagList.get(i));
                                if (compStr.equals(tagList.get(i))) {
                                    tagList.remove(i);
                                }
                            }

                            // The summary is rebuilt in the same form as on selection, and an
                            // empty list clears it, so only typed text can then start a search.
                            if (tagList.size()>2){
                                int getMore = tagList.size() - 2;
                                txtResults.setText(tagList.get(0) + " , " + tagList.get(1) +", +" + getMore + " " + getString(R.string.str_more) +  " " + getString(R.string.str_tags));
                            }
                            else if (tagList.size()==0){
                                 txtResults.setText("");
                            }
                            else{
                                txtResults.setText(TextUtils.join(" , ",tagList) + " " + getString(R.string.str_tags));
                            }
                        }
                    })
                    .build();
        }else if (callBackSource == CallBackSource.ADVANCE_SEARCH_BOOKS){
            // Search results are drawn like the full list, but the "ADV_BOOKS" flag makes
            // showAdvanceSearchBooks write the result count into the count label.
            storeResult = result;
            bookFlag="ADV_BOOKS";
            pBar.setVisibility(View.INVISIBLE);
            scrollBooks.setVisibility(View.VISIBLE);
            showAdvanceSearchBooks(storeResult,bookFlag);
        }
    }

    /**
     * Expects a JSON object whose keys are category names and whose values are book arrays. Each
     * non-empty array becomes an inflated row with a title and a grid, and each empty one shows
     * the no-result message; an empty object shows only that message. As categories are visited in
     * key order, the count label's visibility follows the last one visited.
     */
    private void showAdvanceSearchBooks(String result,String flag) {
        // Marks the row view as shown so onConfigurationChanged redraws it from storeResult.
        viewFlag="ADV_VIEW";
        // Rows from the previous reply are removed first, so repeated calls do not stack them up.
        searchFrame.removeAllViews();
        txtNoBooks.setVisibility(View.INVISIBLE);
        try {
            tagLayout.setVisibility(View.INVISIBLE);
            searchFrame.setVisibility(View.VISIBLE);
            JSONObject response = new JSONObject(result);
            Timber.i("ADV SEARCH LENGTH" + response.length());
            if (response.length()>0){
                Iterator<String> keys = response.keys();
                int count = 0;

                while (keys.hasNext()) {
                    String key = keys.next();
                    Timber.i("KEY" + key);
                    Object response1 = response.get(key);
                    Timber.i("VALUE" + response1.toString());
                    // Each value is parsed again from its string form; a value that is not an
                    // array throws a JSONException, which is caught below and leaves the rows
                    // added so far in place.
                    JSONArray catData = new JSONArray(response1.toString());

                    if (catData.length() >= 1) {
                        txtBooksCount.setVisibility(View.VISIBLE);
                        LayoutInflater inflater = (LayoutInflater) this
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View itemView = inflater.inflate(R.layout.category_row, null);

                        final Button btnCat = (Button) itemView
                                .findViewById(R.id.btnCatName);
                        btnCat.setTypeface(PageWerkzApp.roboMedium);
                        // An alpha of 64 out of 255 draws the title in black at about a quarter
                        // opacity.
                        btnCat.setTextColor(Color.argb(64, 0, 0, 0));
                        btnCat.setText(key + "");

                        Button btnCount = (Button) itemView.findViewById(R.id.btnCount);
                        btnCount.setTypeface(PageWerkzApp.roboMedium);
                        btnCount.setTextColor(Color.argb(64, 0, 0, 0));
                        btnCount.setText(catData.length() + "");
                        // The count is written into the row but the button stays invisible.
                        btnCount.setVisibility(View.INVISIBLE);

                        RecyclerView mRecycler = (RecyclerView) itemView
                                .findViewById(R.id.cat_recycler);

                        mRecycler.setNestedScrollingEnabled(false);
                        mRecycler.setBackgroundColor(Color.parseColor("#FFFFFF"));

                        // A new adapter is made for every row and stored in the static field,
                        // which ends up holding the last row's adapter.
                        mScrollAdapter = new BookAdapter(
                                bookstore, catData, this);
                        mScrollAdapter.enableBookStore();
                        mRecycler.setAdapter(mScrollAdapter);
                        mRecycler.setHorizontalScrollBarEnabled(true);

                        mRecycler.addItemDecoration(new ItemOffsetDecoration(this, R.dimen.storemargin));

                        if (PageWerkzApp.isTablet()) {

                            Display display = getWindowManager()
                                    .getDefaultDisplay();
                            DisplayMetrics outMetrics = new DisplayMetrics();
                            display.getMetrics(outMetrics);
                            float density = getResources()
                                    .getDisplayMetrics().density;

                            // Width in dp is the pixel width divided by density, for example 1600
                            // pixels at density 2 gives 800 dp; columns are that width divided by
                            // the tablet cell size, rounded to the nearest whole number.
                            float dpWidth = outMetrics.widthPixels / density;
                            int columns = Math.round(dpWidth
                                    / Utality.TABLET_CELL_SIZE_IN_PX);

                            manager = new GridLayoutManager(
                                    this,
                                    columns);

                        } else {

                            Timber.i("PHone LayoutManager");

                            // Phones always use 3 columns, laid out vertically and not reversed.
                            manager = new GridLayoutManager(
                                    PageWerkzApp.getAppContext(),
                                    3, GridLayoutManager.VERTICAL,
                                    false);
                        }
                        // The manager field is replaced for every row, so each grid gets its own
                        // layout manager.
                        mRecycler.setLayoutManager(manager);

                        searchFrame.addView(itemView);
                        Timber.e("CCCC"+catData.length());
                        // count sums the books of every non-empty category visited so far.
                        count += catData.length();

                        Timber.e("COUNT" + count);
                        // Only search results rewrite the label, and they do so after every row,
                        // so it ends with the total: rows of 3 and 1 books show 3 results, then 4
                        // results.
                        if (flag.equalsIgnoreCase("ADV_BOOKS")){
                        if (PageWerkzApp.isTablet()) {
                            txtBooksCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
                        }
                        else{
                            txtBooksCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
                        }

                        // Two or more results take the plural string, and 0 or 1 take the singular
                        // one.
                        if (count>=2){
                            txtBooksCount.setText(count + " : " + getString(R.string.str_results));

                        }else{
                            txtBooksCount.setText(count + " : " + getString(R.string.str_result));
                          }
                        }

                    }else if(catData.length() == 0) {
                        txtBooksCount.setVisibility(View.INVISIBLE);
                        if (PageWerkzApp.isTablet()) {
                            txtNoBooks.setTextSize(TypedValue.COMPLEX_UNIT_DIP,24);
                        }
                        else{
                            txtNoBooks.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
                        }
                        txtNoBooks.setVisibility(View.VISIBLE);
                        txtNoBooks.setText(getString(R.string.str_msg_no_result));
                    }
                }
                // Requests a redraw once every row has been added.
                this.searchFrame.invalidate();

            }else{
                txtBooksCount.setVisibility(View.INVISIBLE);
                if (PageWerkzApp.isTablet()) {
                    txtNoBooks.setTextSize(TypedValue.COMPLEX_UNIT_DIP,24);
                }
                else{
                    txtNoBooks.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
                }
                txtNoBooks.setVisibility(View.VISIBLE);
                txtNoBooks.setText(getString(R.string.str_msg_no_result));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(String errCode, CallBackSource callBackSource) {
        // Error codes arrive as strings: "400", "401", "404", "500", "502", "504" and "0" map to
        // message cases, where 500, 502 and 504 share one message, and any other code leaves -1
        // and shows nothing.
        if (callBackSource == CallBackSource.ALL_BOOKS) {
            // The loading state that onProgress set is undone, so a pull can load the books again.
            srw.setRefreshing(false);
            pBar.setVisibility(View.INVISIBLE);
            searchView.setVisibility(View.VISIBLE);
            ib_Search.setEnabled(true);
            int responseCode = -1;
            switch (errCode) {
                case "400":
                    responseCode = 1;
                    break;

                case "401":
                    responseCode = 2;
                    break;
                case "404":
                    responseCode = 3;
                    break;
                case "500":
                    responseCode = 4;
                    break;
                case "502":
                    responseCode = 5;
                    break;
                case "504":
                    responseCode = 6;
                    break;
                case "0":
                    responseCode = 0;
                    break;
            }
            switch (responseCode) {
                case 0:
                    // A timeout on the full list gets its own top snackbar with a RETRY action
                    // that requests all books again.
                    final Snackbar snackbar = Snackbar.make(rootStore, getString(R.string.str_socket_timeout), Snackbar.LENGTH_LONG);
                    View snacBarView=snackbar.getView();
                    FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)snacBarView.getLayoutParams();
                    params.gravity = Gravity.TOP;
                    snacBarView.setBackgroundColor(Color.parseColor("#fe003c"));
                    snacBarView.setLayoutParams(params);
                    snackbar.setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            PageWerkzApp.getAllBooks(bookstore);

                        }
                    });
                    snackbar.show();
                    break;
                case 1:
                    showSnack(getString(R.string.str_bad_request));
                    break;

                case 2:
                    showSnack(getString(R.string.str_unauthorzed));
                    break;

                case 3:
                    showSnack(getString(R.string.str_url_not_found));
                    break;

                case 4:
                    showSnack(getString(R.string.str_bad_gateway));
                    break;

                case 5:
                    showSnack(getString(R.string.str_bad_gateway));
                    break;

                case 6:
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
            }
        } else if (callBackSource == CallBackSource.TAGS) {

            // The tag request sets no progress views in onProgress, so this branch only shows the
            // message.
            int responseCode = -1;
            switch (errCode) {
                case "400":
                    responseCode = 1;
                    break;

                case "401":
                    responseCode = 2;
                    break;
                case "404":
                    responseCode = 3;
                    break;
                case "500":
                    responseCode = 4;
                    break;
                case "502":
                    responseCode = 5;
                    break;
                case "504":
                    responseCode = 6;
                    break;
                case "0":
                    responseCode = 0;
                    break;
            }
            switch (responseCode) {
                case 0:
                    showSnack(getString(R.string.str_socket_timeout));
                    break;
                case 1:
                    showSnack(getString(R.string.str_bad_request));
                    break;

                case 2:
                    showSnack(getString(R.string.str_unauthorzed));
                    break;

                case 3:
                    showSnack(getString(R.string.str_url_not_found));
                    break;

                case 4:
                    showSnack(getString(R.string.str_bad_gateway));
                    break;

                case 5:
                    showSnack(getString(R.string.str_bad_gateway));
                    break;

                case 6:
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
            }

        }else if (callBackSource == CallBackSource.ADVANCE_SEARCH_BOOKS){
        // The loading state that onProgress set is undone, so the search can be sent again.
        pBar.setVisibility(View.INVISIBLE);
        searchView.setVisibility(View.VISIBLE);

        int responseCode = -1;
        switch (errCode) {
            case "400":
                responseCode = 1;
                break;

            case "401":
                responseCode = 2;
                break;
            case "404":
                responseCode = 3;
                break;
            case "500":
                responseCode = 4;
                break;
            case "502":
                responseCode = 5;
                break;
            case "504":
                responseCode = 6;
                break;
            case "0":
                responseCode = 0;
                break;
        }
        switch (responseCode) {
            case 0:
                showSnack(getString(R.string.str_socket_timeout));
                break;
            case 1:
                showSnack(getString(R.string.str_bad_request));
                break;

            case 2:
                showSnack(getString(R.string.str_unauthorzed));
                break;

            case 3:
                showSnack(getString(R.string.str_url_not_found));
                break;

            case 4:
                showSnack(getString(R.string.str_bad_gateway));
                break;

            case 5:
                showSnack(getString(R.string.str_bad_gateway));
                break;

            case 6:
                showSnack(getString(R.string.str_bad_gateway));
                break;
        }
        }

    }

    /**
     * No action is taken when a request starts; loading views are changed in onProgress.
     */
    @Override
    public void onStart(String str, CallBackSource callBackSource) {

    }

    /**
     * While loading, the search field is hidden and the book count label is removed. For the full
     * list, the search button is also disabled until the reply turns it back on.
     */
    @Override
    public void onProgress(long l, long l1, String str, CallBackSource callBackSource) {
        if (callBackSource == CallBackSource.ALL_BOOKS) {
            Timber.e("ON PROGRESS");
            pBar.setVisibility(View.VISIBLE);
            searchView.setVisibility(View.INVISIBLE);

            ib_Search.setEnabled(false);
            // GONE also gives up the label's space in the layout, not just its drawing.
            txtBooksCount.setVisibility(View.GONE);
        } else if (callBackSource == CallBackSource.ADVANCE_SEARCH_BOOKS) {

            pBar.setVisibility(View.VISIBLE);
            searchView.setVisibility(View.INVISIBLE);
            txtBooksCount.setVisibility(View.GONE);
        }
    }

    /**
     * These scroll callbacks have no effect in this activity.
     */
    @Override
    public void onScroll(CallBackSource callBackSource) {

    }

    @Override
    public void onScrollBottom(CallBackSource callBackSource) {

    }

    @Override
    public void onScrollTop(CallBackSource callBackSource) {

    }

    /**
     * Only turns a null query into an empty one and logs; the actual search is sent from the
     * editor action listener. Returning true marks the submit as handled, so SearchView runs no
     * default action.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {

        Timber.e("CHECK S QUERY" + query + "SSS");

        if(query==null){
            Timber.i("mQuery"+query);
            query = "";
        }

        Timber.i("ZZZ"+TextUtils.isEmpty(query)+"ZZZ");
        Timber.i("ZZZ"+TextUtils.isEmpty(txtResults.getText().toString())+"ZZZ");

        Timber.i("Query"+ query,"TAG" + txtResults.getText().toString().trim());

        return true;

    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Clearing the text calls the submit handler with an empty query, which only logs.
        if(newText.equals("")){
            String query = "";
            onQueryTextSubmit(query);

        }

        return true;
    }

    /**
     * With true the store toolbar, search button and book scroll area are shown and the search bar
     * hidden; with false the offline view replaces the lists, chips, search controls and progress
     * bar.
     */
    private void playView(boolean show) {
        if (show){
            offlineView.setVisibility(View.INVISIBLE);
            scrollBooks.setVisibility(View.VISIBLE);
            tagLayout.setVisibility(View.INVISIBLE);
            txtBooksCount.setVisibility(View.VISIBLE);

            searchBar.setVisibility(View.INVISIBLE);
            storeBar.setVisibility(View.VISIBLE);
            ib_Search.setVisibility(View.VISIBLE);
        }
        else {
            offlineView.setVisibility(View.VISIBLE);
            booksLayout.setVisibility(View.GONE);
            tagLayout.setVisibility(View.GONE);
            scrollBooks.setVisibility(View.GONE);
            txtBooksCount.setVisibility(View.INVISIBLE);
            chipCloud.removeAllViewsInLayout();

            ib_Search.setVisibility(View.INVISIBLE);
            searchView.setVisibility(View.INVISIBLE);
            pBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * After the activity finishes, the reading room adapter is asked to refresh.
     */
    @Override
    public void onBackPressed(){
        super.onBackPressed();
        ReadingRoomFragment.setAdapter();
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        Timber.e("CONNECTED" + isConnected);
        // The views are switched before any loading begins, so the reload below starts from the
        // online layout.
        playView(isConnected);
        if (isConnected && !ib_Search.hasOnClickListeners()) { // opened offline: set up now
            InitBookStore();
            setListener();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is created and registered for connectivity broadcasts on each resume, and
        // onPause removes it again.
        connectivityReceiver = new ConnectivityReceiver();
        connectivityReceiver.setConnectivityReceiverListener(this);
        IntentFilter ifilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectivityReceiver, ifilter);
        // Refreshes the last category row's adapter whenever the activity comes back to the front.
        setAdapter();

    }

    @Override
    protected void onPause(){
        super.onPause();
        // Unregisters the receiver that onResume registered, keeping registration tied to the
        // foreground period.
        if(connectivityReceiver!=null) {
            unregisterReceiver(connectivityReceiver);
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    /**
     * Searches the view tree depth-first and returns the first EditText it meets, or null when
     * there is none; any exception is logged and also gives null. The context argument is only
     * passed down the recursion.
     */
    private EditText getEditText(Context c,View view){
        try{
            if (view instanceof ViewGroup){
                ViewGroup vg = (ViewGroup) view;
                for (int i =0;i < vg.getChildCount();i++){
                    View child = vg.getChildAt(i);
                    EditText view_Found = getEditText(c,child);
                    if (view_Found instanceof EditText){
                        return view_Found;
                    }
                }
            }else if (view instanceof EditText){
                Timber.d("FOUND %s","found edit text");
                return (EditText)view;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Shows a long snackbar pinned to the top of rootStore at full width with a fixed background
     * color, the style used for every request error.
     */
    public void showSnack(String message) {
        Snackbar snackbar = Snackbar.make(rootStore, message, Snackbar.LENGTH_LONG);
        View snacBarView=snackbar.getView();
        FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)snacBarView.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        snacBarView.setBackgroundColor(Color.parseColor("#fe003c"));
        snacBarView.setLayoutParams(params);
        snackbar.show();
    }
}
