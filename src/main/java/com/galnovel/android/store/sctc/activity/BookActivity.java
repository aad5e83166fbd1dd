/*
 * BookActivity hosts a book reader inside a Cordova web view and keeps the reader's page state in
 * sync with PageWerkzApp. onCreate reads either a book JSON object or review extras from the
 * intent, loads the page list through PageWerkzApp.readContents into CONTENTS_OBJ, then calls
 * initUI to bind views and cathEvent to wire listeners, and finally loads the page at current_page
 * as a local HTML file. Button taps, fling gestures, the table of contents and the history button
 * all move current_page, push the previous index onto histArr, store the page through
 * PageWerkzApp.setCurrentPage and load a new URL. Sync, feedback and review-mark requests go out
 * through PageWerkzApp and come back through onSuccess and onFailure, which branch on the
 * CallBackSource. Many fields are static so that static helpers and other classes reach the live
 * screen through root, and initUI must run before cathEvent because the listeners are attached to
 * the views initUI finds.
 */
package com.galnovel.android.store.sctc.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovel.android.store.sctc.R;
import com.galnovel.android.store.sctc.adapter.ContentAdapter;
import com.galnovel.android.store.sctc.adapter.CustomSpinnerAdapter;
import com.galnovel.android.store.sctc.fragment.ReadingRoomFragment;
import com.galnovel.android.store.sctc.fragment.ReviewFragment;
import com.galnovel.android.store.sctc.model.SpacesItemDecoration;
import com.galnovel.android.store.sctc.phototaking.PhotoTakingActivity;
import com.galnovel.android.store.sctc.utils.CrashReporter;
import com.galnovel.android.store.sctc.utils.Utality;
import com.galnovel.library.BookDetailCallBack;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.ConnectivityReceiver;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.library.PageWerkzWebView;
import com.galnovel.library.PhotoCallBack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class BookActivity extends CordovaActivity
        implements DialogInterface.OnClickListener, View.OnTouchListener, CordovaInterface, CallBackAPI, SearchView.OnQueryTextListener, ConnectivityReceiver.ConnectivityReceiverListener {
    /**
     * The page web view found in initUI; it is static so refreshPage and other classes can reload
     * it, and onDestroy destroys it and sets it to null.
     */
    public static PageWerkzWebView webview;
    /**
     * Name sent with every sync upload and check; onCreate takes it from the LVUserName extra for
     * live books and from PageWerkzApp otherwise, and the user spinner replaces it on each
     * selection.
     */
    public static String userName = "";
    public static String idClass;
    /**
     * Set to 1 when the book JSON has a Classes key and to 0 otherwise; idClass is only filled in
     * the 0 case.
     */
    public static int ISCLASSARRAY;
    public static DiscreteSeekBar seekBar;
    /**
     * Set to this in onCreate; static helpers such as showLoadingDialog and hideBookKeyboard use
     * it as their Context, so they need an activity that has already run onCreate.
     */
    public static BookActivity root;
    public static RecyclerView contents;
    /**
     * Zero-based index into CONTENTS_OBJ of the page on screen. Every navigation path writes it
     * and also stores it through PageWerkzApp.setCurrentPage, so the two should agree.
     */
    public static int current_page = 0;
    public static Button btnCarrotz;
    public static ImageButton btnCloseCarrotz1;
    public static ImageButton btnCloseCarrotz;
    public static RelativeLayout tvTableContent;
    public static boolean isCarrtozVisible;
    /**
     * Taken from the isLiveBook intent extra. Null means an ordinary book; the string "true" turns
     * on the live-book user folders, the user spinner and the live-book bar.
     */
    public static String isLiveBook;
    public static TextView txtPageNumber;
    public static RelativeLayout pageBar;
    public static ProgressDialog dialog;
    public static ProgressDialog swipeDialog;
    public static RelativeLayout bottomBar;
    public static RelativeLayout bookBar;
    public static RelativeLayout floatTitleBar;
    /**
     * Set to true when the inline table of contents opens and to false when the word search list
     * opens.
     */
    public static boolean isPageSearch;
    public static AlertDialog.Builder alertDialog;
    /**
     * Stack of page indices for the history button: MovePrevious, MoveNext and saveLastPage push
     * the page being left, doGoBack pops the last one. It is static, so onDestroy clears it to
     * keep one book's history out of the next.
     */
    public static ArrayList<Integer> histArr = new ArrayList<>();
    public static RelativeLayout liveBookBar;
    /**
     * Holds "true" or "false" as text; onCreate sets it from Utality.isNetworkAvailable and
     * onNetworkConnectionChanged updates it on every connectivity change.
     */
    public static String checkOnline = "";
    public static TextView txtBookTitle;
    public static TextView txtBookSubTitle;
    public static TextView pageTitle;
    public static LinearLayout tocView;
    public static LinearLayout tocLayer;
    public static RelativeLayout wordSearchBar;
    public static RelativeLayout bookSearchBar;
    public static EditText contentSearch;
    public static EditText contentWordSearch;
    /**
     * Set to 2 when the slide to the right ends and to 0 when the slide to the left ends.
     */
    public static int currentPosition = 1;
    /**
     * True while the page script reports a canvas touch through PWScriptInterface;
     * CustomeGestureDetector drops flings while it is set. It is atomic because the script
     * interface and the gesture detector run on different threads.
     */
    public AtomicBoolean paused;

    Animation bottomUp;
    private JSONObject book;
    private ImageButton ibBack;
    private ImageButton btnBackWord;
    private Button ibClose;
    private ImageButton bookSearch;
    private ImageButton wordSearch;
    private Button btnHistoryBack;
    private ImageButton btnMenu;
    private ImageButton btnPrev;
    private ImageButton btnNext;
    private ImageButton btnFinishReview;
    private Button btnCloseBook;
    private ImageButton sync;
    private RelativeLayout syncBar;
    private Button buttonCancelSync;
    private Button buttonDownloadSync;
    private RelativeLayout viewSyncProgress;
    private TextView textViewSyncProgress;
    private AlertDialog syncDialog;
    private ImageButton feedback;
    private LinearLayout dictionaryView;
    private Button btnInCorrect;
    private Button btnPartial;
    private Button btnCorrect;
    private TextView txtBase;
    private TextView txtScore;
    private TextView txtDict1;
    private TextView txtDict2;
    private RelativeLayout scoreContainer;
    private int isLaunched;
    private String bookName;
    private Spinner spnUserList;
    private View rootView;
    /**
     * The full page list as read at startup; every search reset copies CONTENTS_OBJ back from this
     * array, so it must not be replaced by filtered results.
     */
    Object[] mainObjectList;
    private String book_dir;
    GestureDetector.SimpleOnGestureListener cgDetector;
    private Timer timer = null;
    private TimerTask timerTask = null;
    private int startX = 0;
    private int startY = 0;
    private ArrayList<String> invalidObjList;
    private String idBook;
    String pageID = "";
    /**
     * Page maps read from keys PID, Title, SubTitle and Type. The title and word searches replace
     * this array with the filtered list, and page navigation indexes into whatever array is
     * current.
     */
    Map<String, String>[] CONTENTS_OBJ = null;
    /**
     * Titles parallel to CONTENTS_OBJ, rebuilt whenever CONTENTS_OBJ is replaced.
     */
    String[] CONTENTS = new String[0];
    View viewCarrtoz;
    View viewContainer;
    WebView webViewCarrotz1;
    WebView webViewCarrotz;
    View viewContainer1;
    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    /**
     * Passed to PageWerkzApp.setDirection when a book or a review is opened.
     */
    private String direction = "0";
    private boolean isClosing = false;
    private boolean isLoading = false;
    private boolean isMoving = false;
    private ContentAdapter content_adapter;
    Animation slideDown;
    private ImageButton floatTocButton;
    private ImageButton floatCloseButton;
    private CallbackContext callbackContext;

    private int _xDelta;
    private int _yDelta;

    private boolean isPhotoTaking = false;

    /**
     * Left offset in dp for the dictionary panel; showDictionaryDialog converts it with
     * PageWerkzApp.DpToPx.
     */
    private int MinX = 40;
    private int MaxX = 200;
    private int Threshold = 25;
    private String idActivity;
    /**
     * When false, the custom fling handler ignores horizontal swipes; openSoundingBoard clears it
     * and closeSoundingBoard restores it only in windowed mode.
     */
    private boolean isPageSwipe = true;
    @NonNull
    int fullScreenModeFlag;
    private String idSubmission;
    /**
     * "1" locks portrait, "2" locks landscape, any other value follows the sensor; it is also
     * forwarded to the table-of-contents and popup activities.
     */
    String readingMod = "";
    /**
     * Non-null when the screen was opened to grade a submission; many branches switch between
     * review and reading behaviour on this alone.
     */
    private String isReview;
    private int pageNumber = 0;
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    int userType = 0;
    /**
     * startTime is taken once in onCreate; MovePrevious and MoveNext subtract it from the current
     * time to get the time spent since the book was opened.
     */
    int startTime = 0;
    int endTime = 0;
    int actualTime = 0;
    int updateTime = 0;
    CrashReporter reporter;
    /**
     * Number of item entries queued for the item overlay; btnCloseCarrotz counts it down and
     * visibleCarrotzWebView shows the entry at countCarrotz - 1.
     */
    int countCarrotz = 0;
    ArrayList<String> carrotzArray;
    /**
     * JSON items, each read for its name and imageUrl when building the item overlay URL; kept the
     * same length as carrotzArray.
     */
    JSONArray itemarray = new JSONArray();

    public final int REQUEST_CODE_TOC = 100;

    private String idUser;

    /**
     * Receives the stored page number as text from PageWerkzApp.getCurrentPage; callers parse it
     * with Integer.parseInt.
     */
    public static interface PageNumCallBack {
        void pageNumSuccess(String pageNum);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before prepareWebView, which looks up the item web views by id.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book);
        prepareWebView();

        invalidObjList = new ArrayList<String>();

        if (Utality.isNetworkAvailable()) {
            checkOnline = "true";
        } else {
            checkOnline = "false";
        }


        // A review launch has no book extra, so this value picks which of the two startup branches
        // below runs.
        isReview = getIntent().getStringExtra("isReview");
        isLiveBook = getIntent().getStringExtra("isLiveBook"); // not the last book's: a review has none
        // Starting point for the reading-time sums in MovePrevious and MoveNext; it is not reset
        // when the page changes.
        startTime = getCurrentTime();

        isCarrtozVisible = false;
        root = this;


        /*Enable web contents debugging for debuggable builds*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Setting debugging is a static WebView call, so it applies to every web view in the
            // process and only when the app's manifest marks it debuggable.
            if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
                webview.setWebContentsDebuggingEnabled(true);
        }

        // Only the type strings "4" and "2" are parsed; any other value leaves userType at 0,
        // which is then passed to readContents and getPageControl.
        if (PageWerkzApp.getUserType().equalsIgnoreCase("4")) {
            userType = Integer.parseInt(PageWerkzApp.getUserType());
        } else if (PageWerkzApp.getUserType().equalsIgnoreCase("2")) {
            userType = Integer.parseInt(PageWerkzApp.getUserType());
        }

        //if review mode is set, the process is different
        if (isReview == null) {
            try {

                String BOOK_OBJ = getIntent().getStringExtra("book");
                Timber.e("BOOK OBj" + BOOK_OBJ);
                isLiveBook = getIntent().getStringExtra("isLiveBook");

                if (isLiveBook != null) {
                    userName = getIntent().getStringExtra("LVUserName");
                } else {
                    userName = PageWerkzApp.getUsername();
                }

                Timber.e("OBject CHECKING" + BOOK_OBJ);
                // An empty book extra leaves book null, and the check after the try block closes
                // the screen.
                if (!BOOK_OBJ.equals("")) {
                    book = new JSONObject(BOOK_OBJ);
                    idBook = book.getString("idBook");
                    bookName = book.getString("Book");

                    // Books with a Classes key leave idClass untouched; otherwise live books take
                    // the class id from the intent and ordinary books from the book JSON.
                    if (book.has("Classes")) {

                        ISCLASSARRAY = 1;
                    } else {
                        ISCLASSARRAY = 0;

                        if (isLiveBook != null) {
                            idClass = getIntent().getStringExtra("LiveBookClassID");
                        } else {
                            idClass = book.getString("idClass");
                        }
                    }
                    // A missing ReadingMode key counts as "1", so such books open in portrait.
                    if (book.has("ReadingMode")) {
                        readingMod = book.getString("ReadingMode");
                    } else {
                        readingMod = "1";
                    }
                    Timber.d("Reading MODE " + readingMod);
                    if (readingMod.equals("1")) {

                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else if (readingMod.equals("2")) {

                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {

                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }

                } else {
                    book = null;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                book = null;
            }
            if (book == null) { // no book to open: close the screen
                finish();
                return;
            }

            // The isBookLink value is a one-based page number stored as the zero-based index, so
            // "5" becomes 4. It is written before getCurrentPage below so that the jump target
            // becomes current_page.
            if (book.has("isBookLink")) {
                Timber.d("BOOK LINK");
                try {

                    String bookPageNumForDB = book.getString("isBookLink");
                    int pageNumDB = Integer.parseInt(bookPageNumForDB) - 1;
                    Timber.d("BOOK PAGE DB %s", pageNumDB);
                    PageWerkzApp.setCurrentPage(idBook, String.valueOf(pageNumDB));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // current_page comes from the page stored for this book, so a reopened book resumes
            // where it was left.
            PageWerkzApp.getCurrentPage(idBook, new PageNumCallBack() {
                @Override
                public void pageNumSuccess(String pageNum) {
                    Timber.d("BOOK PAGE %s", pageNum);
                    current_page = Integer.parseInt(pageNum);
                }
            });
            isLaunched = Integer.parseInt(PageWerkzApp.getIsLaunched(idBook));
            // The feedback list comes back through onSuccess with READ_FEEDBACKS, which downloads
            // feedback for this book and then reloads the page.
            PageWerkzApp.readFeedbacks(this);

            Timber.e("CHECKKING OBJ" + book.toString());

            try {
                // The book directory name is the Url file name without its extension; every page,
                // TOC and sync path below is built from it.
                book_dir = PageWerkzApp.getFileNameWithoutExt(book.getString("Url"));
                idBook = book.getString("idBook");
                PageWerkzApp.setSelectedBookID(idBook);
                PageWerkzApp.setSelectedBookName(book_dir);
                PageWerkzApp.setDirection(direction);
                PageWerkzApp.initBook(idBook, book_dir);

                // Only the value "true" selects the intent's idUser and prepares the per-user
                // folders; any non-null value still warns when offline.
                if (isLiveBook != null) {
                    if (isLiveBook.equals("true")) {
                        PageWerkzApp.setSelectedUserID(getIntent().getStringExtra("idUser"));
                        prepareForLiveBook();
                    }
                    if (!Utality.isNetworkAvailable()) {
                        showInternetDialog();
                    }
                } else {
                    PageWerkzApp.setSelectedUserID("");
                }

                // Ordinary books ask the server about sync only while the sync flag is empty; the
                // answer arrives in onSuccess with CHECK_SYNC.
                if (isLiveBook == null) {
                    if (PageWerkzApp.getSyncFlag().equals("")) {
                        PageWerkzApp.checkSyncforLiveBook(idBook, userName, this);
                    }
                }
                PageWerkzApp.uploadSyncForLiveBook(idBook, userName, this);

            } catch (JSONException e) {
                book_dir = "";
            }

            // readContents returns a list of maps; Arrays.copyOf with Map[].class turns it into a
            // typed array so pages can be read with get("PID") and the like.
            mainObjectList = PageWerkzApp.readContents(book_dir, userType).toArray();
            CONTENTS_OBJ = java.util.Arrays.copyOf(mainObjectList, mainObjectList.length, Map[].class);
            CONTENTS = new String[mainObjectList.length];
            for (int i = 0; i < mainObjectList.length; i++) {
                CONTENTS[i] = CONTENTS_OBJ[i].get("Title");
            }

            // The book extra is parsed again just for FullscreenMode; a missing key leaves
            // fullScreenModeFlag at 0, the windowed layout.
            String BOOK_OBJ = getIntent().getStringExtra("book");
            try {
                JSONObject jsonBookObject = new JSONObject(BOOK_OBJ);
                fullScreenModeFlag = jsonBookObject.getInt("FullscreenMode");
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
        else {

            // Review mode always starts on the first page and reads the page list for the graded
            // activity, passed in lower case, instead of for the user type.
            current_page = 0;
            try {
                idBook = getIntent().getStringExtra("idBook");
                book_dir = getIntent().getStringExtra("book_dir");
                idUser = getIntent().getStringExtra("idUser");
                idActivity = getIntent().getStringExtra("Activity");
                idSubmission = getIntent().getStringExtra("idSubmission");
                bookName = getIntent().getStringExtra("bookName");

                String className = getIntent().getStringExtra("className");

                idClass = PageWerkzApp.geClassID(idBook, className);

                PageWerkzApp.setSelectedBookID(idBook);
                PageWerkzApp.setSelectedBookName(book_dir);
                PageWerkzApp.setDirection(direction);
                PageWerkzApp.setSelectedUserID(idUser);
                PageWerkzApp.initBook(idBook, book_dir);
                PageWerkzApp.checkSyncforLiveBook(idBook, userName, this);

                mainObjectList = PageWerkzApp.readContents(book_dir, idActivity.toLowerCase()).toArray();
                CONTENTS_OBJ = java.util.Arrays.copyOf(mainObjectList, mainObjectList.length, Map[].class);
                CONTENTS = new String[mainObjectList.length];
                for (int i = 0; i < mainObjectList.length; i++) {
                    CONTENTS[i] = CONTENTS_OBJ[i].get("Title");
                }
            } catch (Exception e) {
                Timber.e("Error" + e.getMessage());
            }
        }

        Timber.e("CURRENT PAGE " + current_page);

        // From here on current_page must be a valid index into CONTENTS_OBJ.
        pageID = CONTENTS_OBJ[current_page].get("PID");

        // Created before initUI because the gesture detector it installs reads this flag on every
        // fling.
        paused = new AtomicBoolean(false);

        // initUI finds the views and cathEvent attaches listeners to them, so this order must be
        // kept.
        initUI();
        cathEvent();
        Config.init(this);

        String url = "file://" + PageWerkzApp.getContentsDir() + book_dir + File.separator + CONTENTS_OBJ[current_page].get("PID") + ".html";
        Timber.e("URL" + url);
        PageWerkzApp.setSelectedPageID(CONTENTS_OBJ[current_page].get("PID"));
        loadUrl(url);

        Timber.e("ZOOM IN CHECK" + webview.zoomIn());
        Timber.e("ZOOM OUT CHECK" + webview.zoomOut());

        // Replaces the client with a Cordova SystemWebViewClient subclass that only adds load-time
        // logging; calling super in each method keeps the engine's own handling.
        webview.setWebViewClient(new SystemWebViewClient((SystemWebViewEngine) appView.getEngine()) {

            long startTime;
            long stopTime;
            long elapsedTime;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                startTime = System.currentTimeMillis();
                Timber.w("Page Load START %d", startTime);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                stopTime = System.currentTimeMillis();
                elapsedTime = stopTime - startTime;
                Timber.w("Page Load STOP %d", stopTime);
                Timber.w("Page Load elapsed %d", elapsedTime);

                super.onPageFinished(view, url);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {


                super.doUpdateVisitedHistory(view, url, isReload);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        // Live books with value "true" show the title views only on tablets; ordinary books get
        // the book name as title and the page title as subtitle.
        if (isLiveBook != null) {
            if (isLiveBook.equals("true")) {
                if (!PageWerkzApp.isTablet()) {
                    txtBookTitle.setVisibility(View.INVISIBLE);
                    txtBookSubTitle.setVisibility(View.INVISIBLE);
                } else {
                    txtBookTitle.setVisibility(View.VISIBLE);
                    txtBookSubTitle.setVisibility(View.VISIBLE);
                }
            }
        } else {
            txtBookTitle.setText(bookName);
            pageTitle.setText(bookName);
            txtBookSubTitle.setText(CONTENTS_OBJ[current_page].get("Title"));
        }
        // The counter shows the printed page number of the current PID against the book's last
        // page, for example "Pg 3/20".
        String pageNum = PageWerkzApp.getPageNumber(book_dir, CONTENTS_OBJ[current_page].get("PID"));
        String totalPage = PageWerkzApp.getLastRowPageNum(book_dir);
        String pageDisplay = String.format("Pg %s/%s", pageNum, totalPage);
        txtPageNumber.setText(pageDisplay);
        // Stores the page actually shown, which differs from the stored one when the review branch
        // reset it to 0.
        PageWerkzApp.setCurrentPage(idBook, Integer.toString(current_page));
        PageWerkzApp.getCurrentPage(idBook, new PageNumCallBack() {
            @Override
            public void pageNumSuccess(String pageNum) {
                Timber.i("UPDATE PAGE" + pageNum);
            }
        });
        PageWerkzApp.setBookActivity(this);

        //Review Mode
        if (isReview != null) {
            btnFinishReview.setVisibility(View.VISIBLE);
            scoreContainer.setVisibility(View.VISIBLE);
            calculateBaseMark();
            calculateScoreMark();
            Timber.e("REVIEW CHECK " + PageWerkzApp.checkReview(idSubmission));
            if (PageWerkzApp.checkReview(idSubmission)) {
                btnFinishReview.setImageResource(0);
                btnFinishReview.setImageResource(R.drawable.btn_graded);
                btnFinishReview.setTag("GRADED");
            } else {
                btnFinishReview.setImageResource(0);
                btnFinishReview.setImageResource(R.drawable.btn_grading);
                btnFinishReview.setTag("GRADING");
            }

        }


        // The live-book bar is shown only to user type "4" in a live book; ordinary books hide it,
        // and other live values leave it as the layout set it.
        if (isLiveBook != null) {
            if (isLiveBook.equals("true")) {
                if (PageWerkzApp.getUserType().equals("4")) {
                    liveBookBar.setVisibility(View.VISIBLE);
                }
            }
        } else {
            liveBookBar.setVisibility(View.INVISIBLE);
        }


        // Run last so the full-screen flags apply after all other visibility changes in onCreate.
        prepareWindowsMode(fullScreenModeFlag);

    }


    /**
     * Any non-zero mode, including values other than 1 to 3, hides the system bars.
     */
    private void prepareWindowsMode(int mode) {
        if (mode != 0) {
            makeFullWindowsMode();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void makeFullWindowsMode() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        findViewById(android.R.id.content).requestLayout();
        // Hide status and navigation bars in sticky immersive mode
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    /**
     * Sets up the item overlay web view with a transparent background, JavaScript and file access,
     * because it loads local HTML pages that take their data from the query string.
     */
    private void prepareWebView() {
        webViewCarrotz1 = (WebView) findViewById(R.id.webViewCarrotz1);
        webViewCarrotz = (WebView) findViewById(R.id.webViewCarrotz);
        webViewCarrotz.setBackgroundColor(Color.TRANSPARENT);
        webViewCarrotz.getSettings().setJavaScriptEnabled(true); // enable JavaScript
        webViewCarrotz.getSettings().setPluginState(WebSettings.PluginState.ON);
        webViewCarrotz.getSettings().setAllowFileAccess(true);
        webViewCarrotz.getSettings().setAllowContentAccess(true);
        webViewCarrotz.getSettings().setAllowFileAccessFromFileURLs(true);
        webViewCarrotz.getSettings().setAllowUniversalAccessFromFileURLs(true);
    }


    /**
     * Gives the selected live-book user a sync folder: if that user has no userDB folder yet, the
     * signed-in user's userDB is copied there, the folder is created if missing, and sync.db is
     * copied from assets when the live-book flag is "true".
     */
    private void prepareForLiveBook() {
        /**check live book **/
        if (isLiveBook.equals("true")) {
            // Path is sync dir + book_dir + / + selected user id + /userDB/; tmpmasterDb is the
            // same path for the signed-in user and acts as the template.
            File masterDb = new File(PageWerkzApp.getSyncDir() + book_dir + File.separator + PageWerkzApp.getSelectedUserID() + File.separator + "userDB/");
            File tmpmasterDb = new File(PageWerkzApp.getSyncDir() + book_dir + File.separator + PageWerkzApp.getUserID() + File.separator + "userDB/");
            try {
                if (!masterDb.exists()) {
                    PageWerkzApp.copyFolder(tmpmasterDb, masterDb);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            File livebookDir = new File(PageWerkzApp.getSyncDir() + book_dir + File.separator + PageWerkzApp.getSelectedUserID());
            if (!livebookDir.exists()) {
                livebookDir.mkdirs();
            }
            if (PageWerkzApp.getLiveBookFlag().equals("true")) {
                File myFile = new File(PageWerkzApp.getSyncDir() + book_dir + File.separator + PageWerkzApp.getSelectedUserID() + File.separator + "sync.db");
                if (!myFile.exists()) {
                    PageWerkzApp.copyFileFromAssets("sync.db", myFile);
                }
            }
        }

        if (!Utality.isNetworkAvailable()) {
            showInternetDialog();
        }

    }


    /**
     * On tablets the user-progress web view is reloaded after every rotation so it lays out again
     * for the new size.
     */
    public void onConfigurationChanged(Configuration newConfig) {

        if (PageWerkzApp.isTablet()) {
            int orientation = getResources().getConfiguration().orientation;

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                webViewCarrotz1.reload();
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                webViewCarrotz1.reload();
            }
        } else {
            /* For smartphone */
            if (isLiveBook != null) {
                if (isLiveBook.equals("true")) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        txtBookTitle.setVisibility(View.INVISIBLE);
                        txtBookSubTitle.setVisibility(View.INVISIBLE);
                    }
                } else {
                    spnUserList.bringToFront();
                }
            }

        }

        super.onConfigurationChanged(newConfig);
    }


    /**
     * Static so other classes can reveal the live-book bar; it does nothing for ordinary books.
     */
    public static void updateUserSpinner() {
        if (isLiveBook != null) {
            liveBookBar.setVisibility(View.VISIBLE);
        }
    }

    private void showInternetDialog() {

        //Create an alert dialog to show alert
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Warning");
        builder.setMessage("No Internet Connection,You can't sync data and you may be outdated");
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Reads the base mark for this user and activity, writes it onto the submission through
     * updateBaseMark, and refreshes the correct, partial and incorrect counters; a null mark shows
     * "0" and skips both.
     */
    public void calculateBaseMark() {
        String baseMark = PageWerkzApp.getBaseMark(book_dir, idUser, idActivity);

        Timber.e("BASE MARRRRK" + baseMark);
        if (baseMark != null) {
            txtBase.setText(baseMark);
            //UPDATE THE BASE MARK
            PageWerkzApp.updateBaseMark(baseMark, idSubmission);
            getCorrectCount();
            getPartialCount();
            getInCorrectCount();
        }else{
            txtBase.setText("0");
        }
    }

    /**
     * Same flow as calculateBaseMark for the score mark, using updateScoreMark.
     */
    public void calculateScoreMark() {
        String scoreMark = PageWerkzApp.getScoreMark(book_dir, idUser, idActivity);

        Timber.e("SCORE MARRRRK" + scoreMark);
        if (scoreMark != null) {
            txtScore.setText(scoreMark);
            PageWerkzApp.updateScoreMark(scoreMark, idSubmission);
            getCorrectCount();
            getPartialCount();
            getInCorrectCount();
        }else{
            txtScore.setText("0");
        }
    }

    /**
     * A null count leaves the button's previous text in place; the same holds for the partial and
     * incorrect counts below.
     */
    public void getCorrectCount() {
        String countCorrect = PageWerkzApp.getCorrectCount(book_dir, idUser, idActivity);
        if (countCorrect != null) {
            btnCorrect.setText(countCorrect);
        }
    }

    public void getPartialCount() {
        String countPartial = PageWerkzApp.getPartialCount(book_dir, idUser, idActivity);
        if (countPartial != null) {
            btnPartial.setText(countPartial);
        }
    }

    public void getInCorrectCount() {
        String countIncorrect = PageWerkzApp.getInCorrectCount(book_dir, idUser, idActivity);
        if (countIncorrect != null) {
            btnInCorrect.setText(countIncorrect);
        }
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        checkOnline = String.valueOf(isConnected);
        playView(isConnected);
    }

    // Sends offline gamification data once connected, otherwise shows a toast
    private void playView(boolean isConnected) {
        // When connected and the game flag is "true", opens two per-user databases in the settings
        // folder, <userID>.db and <userID>_carrotz.db, and triggers the matching offline upload if
        // its gameObject table has any rows.
        if (isConnected) {

            if (PageWerkzApp.getCarrotZFlag().equals("true")) {
                Timber.e("CONNECTED game" + isConnected);
                Integer countGame = 0;
                Integer countGameV2 = 0;
                try {

                    // Opened read-write without localized collators; an exception here, for
                    // example a missing file, skips both databases because the catch wraps the
                    // whole block.
                    SQLiteDatabase offlineDb = SQLiteDatabase.openDatabase(PageWerkzApp.getSyncDir() + "settings/" + PageWerkzApp.getUserID() + ".db", null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                    Cursor cursor = offlineDb.rawQuery("SELECT * FROM gameObject", null);
                    countGame = cursor.getCount();

                    Timber.i("count game v1" + countGame);


                    if (countGame > 0) {
                        Timber.i("game count v1" + countGame);
                        PageWerkzApp.getGamificationValueOffline();
                    }
                    cursor.close();
                    offlineDb.close();

                    SQLiteDatabase offlineDbV2 = SQLiteDatabase.openDatabase(PageWerkzApp.getSyncDir() + "settings/" + PageWerkzApp.getUserID() + "_carrotz.db", null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                    Cursor cursor1 = offlineDbV2.rawQuery("SELECT * FROM gameObject", null);
                    countGameV2 = cursor1.getCount();

                    Timber.i("count game v2" + countGameV2);


                    if (countGameV2 > 0) {

                        Timber.i("game count v2" + countGameV2);
                        PageWerkzApp.getGamificationValueV2Offline();
                    }
                    cursor1.close();
                    offlineDbV2.close();


                    Timber.i("GAME OBJ COUNT " + countGame);


                } catch (Exception e) {
                    e.printStackTrace();
                }


            }


        } else {
            Toast.makeText(this, "Not Internet Connection", Toast.LENGTH_LONG).show();
        }


    }

    /**
     * isPhotoTaking makes the next onResume skip reloading the item web view; the callbacks are
     * handed to PhotoTakingActivity through a static setter before it starts.
     */
    public void uploadPhoto(PhotoCallBack callBack, CallbackContext cbc) {
        isPhotoTaking = true;
        Intent intent = new Intent(this, PhotoTakingActivity.class);
        PhotoTakingActivity.setPhotoCallBack(callBack, cbc);
        startActivity(intent);
    }

    /**
     * Shows one dialog per invalid object name and then empties the list. Because the field is
     * assigned the argument itself, the caller's list is emptied as well.
     */
    public void showErrorDialog(ArrayList<String> errorList) {
        invalidObjList = errorList;
        for (String error : invalidObjList) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Invalid Game obj " + error).setTitle("Invalid Game Object").setNeutralButton("Dismiss", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Get the AlertDialog from create()
            AlertDialog dialog = builder.create();
            dialog.getWindow().getAttributes().windowAnimations = R.style.invalidObjDialogAnimation;
            dialog.show();
        }
        invalidObjList.clear();
    }

    /**
     * Hides page navigation and turns off swipe paging while the sounding board is open.
     */
    public void openSoundingBoard() {
        btnNext.setVisibility(View.GONE);
        btnPrev.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        isPageSwipe = false;
    }

    /**
     * Windowed mode gets the bars, arrows and swiping back; full-screen mode keeps them hidden and
     * swiping off.
     */
    public void closeSoundingBoard() {

        if (fullScreenModeFlag == 0) {
            bottomBar.setVisibility(View.VISIBLE);
            btnNext.setVisibility(View.VISIBLE);
            btnPrev.setVisibility(View.VISIBLE);
            isPageSwipe = true;
        } else {
            bookBar.setVisibility(View.GONE);
            btnNext.setVisibility(View.GONE);
            btnPrev.setVisibility(View.GONE);
            isPageSwipe = false;
        }
    }


    public void showFloatMenu() {
        prepareUIForFullWindow();
    }

    /**
     * Sets up the click, selection, text and seek bar listeners
     */
    private void cathEvent() {

        btnCloseBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeBook();
            }
        });

        floatCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeBook();
            }
        });

        // The user spinner exists only for live books and is filled from the userArray extra, a
        // JSON array of objects with username and id.
        if (isLiveBook != null) {
            try {
                final JSONArray userArray = new JSONArray(getIntent().getStringExtra("userArray"));

                final CustomSpinnerAdapter customAdapter = new CustomSpinnerAdapter(getApplicationContext(), userArray);

                spnUserList.setAdapter(customAdapter);
                spnUserList.setSelection(getIntent().getIntExtra("userPosition", 0));
                spnUserList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {



                        try {



                            spnUserList.setSelection(i);
                            // Switching user changes userName, which every later sync call uses.
                            userName = userArray.getJSONObject(i).getString("username");
                            customAdapter.setSelectedItem(i);


                            // For "true" live books, pending changes are uploaded under the stored
                            // live-book user name, falling back to the new name when none is
                            // stored, before the new user is checked and becomes the stored name.
                            if (isLiveBook.equals("true")) {
                                if (!PageWerkzApp.getLiveBookUserName().equalsIgnoreCase("")) {
                                    PageWerkzApp.uploadSyncForLiveBook(idBook, PageWerkzApp.getLiveBookUserName(), root);
                                } else {
                                    PageWerkzApp.uploadSyncForLiveBook(idBook, userName, root);
                                }
                                PageWerkzApp.checkSyncforLiveBook(idBook, userName, root);
                                Timber.d("CURRENT LIVEBOOK USER "+userName);
                                PageWerkzApp.setLiveBookUserName(userName);
                            }
                            PageWerkzApp.setSelectedUserID(userArray.getJSONObject(i).getString("id"));

                            // The selected user id must be set first, because prepareForLiveBook
                            // builds the user's sync folder from it.
                            prepareForLiveBook();
                            webview.reload();
                            spnUserList.invalidate();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Toggles grading state by the button tag: GRADING marks the submission and uploads the
        // review marks, GRADED unmarks it without an upload, and both refresh the review list.
        btnFinishReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (btnFinishReview.getTag().equals("GRADING")) {
                    btnFinishReview.setImageResource(0);
                    btnFinishReview.setImageResource(R.drawable.btn_graded);
                    PageWerkzApp.markReview(idSubmission);
                    PageWerkzApp.uploadReviewMarkSync(idBook, root);
                    ReviewFragment.setAdapter();
                    btnFinishReview.setTag("GRADED");
                } else {
                    btnFinishReview.setImageResource(0);
                    btnFinishReview.setImageResource(R.drawable.btn_grading);
                    PageWerkzApp.unmarkReview(idSubmission);
                    ReviewFragment.setAdapter();
                    btnFinishReview.setTag("GRADING");
                }

            }
        });

        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTableOfContent();
            }
        });
        floatTocButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTableOfContent();
            }
        });

        // Opens the title filter bar; typing into contentSearch drives the TextWatcher further
        // down.
        bookSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookSearchBar.setVisibility(View.VISIBLE);
                contentSearch.setVisibility(View.VISIBLE);
                contentSearch.requestFocus();
                ibBack.setVisibility(View.VISIBLE);
                ibClose.setVisibility(View.INVISIBLE);
                pageTitle.setVisibility(View.INVISIBLE);
                bookSearch.setVisibility(View.INVISIBLE);
                contentSearch.setHint(getString(R.string.str_search_title));
                txtPageNumber.setVisibility(View.INVISIBLE);

            }
        });

        // Hides the page and opens the word search list; the list stays hidden until the field has
        // text, and showSearchContent fills it from the current text.
        wordSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                webview.setVisibility(View.INVISIBLE);
                Timber.e("Empty or not %s", contentWordSearch.getText().toString().isEmpty());

                if (contentWordSearch.getText().toString().isEmpty()) {
                    contents.setVisibility(View.INVISIBLE);
                    tvTableContent.setVisibility(View.INVISIBLE);
                } else {
                    contents.setVisibility(View.VISIBLE);
                    tvTableContent.setVisibility(View.VISIBLE);
                }

                pageBar.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.INVISIBLE);
                btnHistoryBack.setVisibility(View.INVISIBLE);
                bookBar.setVisibility(View.GONE);
                tocView.setVisibility(View.VISIBLE);
                wordSearchBar.setVisibility(View.VISIBLE);
                wordSearchBar.bringToFront();
                contentWordSearch.setVisibility(View.VISIBLE);
                contentWordSearch.requestFocus();
                contentWordSearch.setHint(getString(R.string.str_search_title));
                btnBackWord.setVisibility(View.VISIBLE);
                pageBar.setVisibility(View.INVISIBLE);
                txtPageNumber.setVisibility(View.INVISIBLE);

                showSearchContent();
            }
        });

        // Leaves the list views and returns to the page, restoring either the normal bars or the
        // floating full-screen controls.
        ibClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookSearchBar.setVisibility(View.INVISIBLE);
                contents.setVisibility(View.INVISIBLE);
                pageBar.setVisibility(View.INVISIBLE);
                tocView.setVisibility(View.INVISIBLE);
                webview.setVisibility(View.VISIBLE);

                if (histArr.size() > 0) {
                    btnHistoryBack.setVisibility(View.VISIBLE);
                } else {
                    btnHistoryBack.setVisibility(View.INVISIBLE);
                }

                if (fullScreenModeFlag == 0) {
                    bookBar.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);
                    txtPageNumber.setVisibility(View.VISIBLE);
                } else {
                    prepareUIForFullWindow();
                }

                if (isLiveBook != null) {
                    if (isLiveBook.equals("true")) {
                        liveBookBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Clearing the cache and reloading makes the user-progress page fresh the next time it
        // opens.
        btnCloseCarrotz1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewContainer1.setVisibility(View.GONE);
                webViewCarrotz1.clearCache(true);
                webViewCarrotz1.reload();
                btnCarrotz.setVisibility(View.VISIBLE);
            }
        });

        // With one queued item the overlay is closed and the queue emptied. Otherwise the last
        // entry is dropped from both lists and, after 2000 ms, the new last entry is shown; a
        // count of 3 drops to 2 and shows itemarray index 1.
        btnCloseCarrotz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.i("count carrotz" + String.valueOf(countCarrotz));

                if (countCarrotz == 1) {

                    carrotzArray.clear();

                    viewContainer.setVisibility(View.GONE);

                } else {
                    countCarrotz = countCarrotz - 1;
                    viewContainer.setVisibility(View.GONE);
                    carrotzArray.remove(carrotzArray.size() - 1);
                    itemarray.remove(itemarray.length() - 1);

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Timber.e("itemImagURL" + PageWerkzApp.itemName);
                            Timber.e("itemImageURl" + PageWerkzApp.itemImageURl);
                            visibleCarrotzWebView(countCarrotz, carrotzArray, itemarray);
                        }
                    }, 2000);

                }
            }
        });
        // Loads the local user-progress index.html with the user's credentials in the query string
        // and swaps the button for the overlay.
        btnCarrotz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webViewCarrotz1.getSettings().setJavaScriptEnabled(true); // enable JavaScript
                webViewCarrotz1.getSettings().setPluginState(WebSettings.PluginState.ON);
                webViewCarrotz1.getSettings().setAllowFileAccess(true);
                webViewCarrotz1.getSettings().setAllowContentAccess(true);
                webViewCarrotz1.getSettings().setAllowFileAccessFromFileURLs(true);
                webViewCarrotz1.getSettings().setAllowUniversalAccessFromFileURLs(true);

                String urlLocal = "file://" + PageWerkzApp.getLibraryDir() + "user-progress" +
                        File.separator + "index.html" + "?username=" + PageWerkzApp.getUsername()
                        + "&password=" + PageWerkzApp.getToken() + "&apikey=" + PageWerkzApp.getApiKey() + "&userid=" + PageWerkzApp.getUserID();

                // The URL carries the token and api key, so it is not logged
                Timber.e("urlLocal gamification");

                webViewCarrotz1.loadUrl(urlLocal);
                webViewCarrotz1.reload();
                viewContainer1.setVisibility(View.VISIBLE);
                btnCarrotz.setVisibility(View.INVISIBLE);
            }
        });


        /**
         * Text Changed Listener
         * */
        contentSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                CONTENTS_OBJ = java.util.Arrays.copyOf(mainObjectList, mainObjectList.length, Map[].class);
                content_adapter = new ContentAdapter(BookActivity.this, CONTENTS_OBJ, book_dir);
                PageWerkzApp.getCurrentPage(idBook, new PageNumCallBack() {
                    @Override
                    public void pageNumSuccess(String pageNum) {
                        content_adapter.setSelectedPage(Integer.parseInt(pageNum));

                        contents.setAdapter(content_adapter);
                        contents.setVisibility(View.VISIBLE);
                        tvTableContent.setVisibility(View.VISIBLE);
                    }
                });

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The search uses the directory looked up for the selected book id, while page
                // files are read from book_dir.
                String selectedBookID = PageWerkzApp.getSelectedBookID();
                String bookDir = PageWerkzApp.getBookDir(selectedBookID);
                Object[] tempArr = null;
                if (s.length() <= 0) {
                    content_adapter = new ContentAdapter(BookActivity.this, CONTENTS_OBJ, book_dir);
                    PageWerkzApp.getCurrentPage(idBook, new PageNumCallBack() {
                        @Override
                        public void pageNumSuccess(String pageNum) {

                            content_adapter.setSelectedPage(Integer.parseInt(pageNum));
                            contents.setAdapter(content_adapter);
                            contents.setVisibility(View.VISIBLE);
                            tvTableContent.setVisibility(View.VISIBLE);

                        }
                    });
                }

                if (s != null) {
                    if (s.toString().equals("")) {
                        tempArr = mainObjectList;
                    } else if (s.length() >= 1) {
                        String searchKeyWord = s.toString();
                        String searchResult = PageWerkzApp.searchTOC(bookDir, searchKeyWord);
                        tempArr = PageWerkzApp.readContentsTOC(book_dir, searchResult).toArray();
                    }
                }
                // CONTENTS_OBJ now holds only the matches, and navigation indexes into this array
                // until a reset copies mainObjectList back.
                CONTENTS_OBJ = java.util.Arrays.copyOf(tempArr, tempArr.length, Map[].class);
                CONTENTS = new String[tempArr.length];
                for (int i = 0; i < tempArr.length; i++) {
                    CONTENTS[i] = CONTENTS_OBJ[i].get("Title");
                }
                content_adapter = new ContentAdapter(BookActivity.this, CONTENTS_OBJ, book_dir);
                PageWerkzApp.getCurrentPage(idBook, new PageNumCallBack() {
                    @Override
                    public void pageNumSuccess(String pageNum) {
                        content_adapter.setSelectedPage(Integer.parseInt(pageNum));
                        contents.setAdapter(content_adapter);
                        contents.setVisibility(View.VISIBLE);
                        tvTableContent.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void afterTextChanged(Editable s) {

                if (s.length() == 0) {

                    CONTENTS_OBJ = java.util.Arrays.copyOf(mainObjectList, mainObjectList.length, Map[].class);
                    content_adapter = new ContentAdapter(BookActivity.this, CONTENTS_OBJ, book_dir);
                    PageWerkzApp.getCurrentPage(idBook, new PageNumCallBack() {
                        @Override
                        public void pageNumSuccess(String pageNum) {
                            content_adapter.setSelectedPage(Integer.parseInt(pageNum));

                            contents.setAdapter(content_adapter);
                            contents.setVisibility(View.VISIBLE);
                            tvTableContent.setVisibility(View.VISIBLE);
                            PageWerkzApp.setSearchKeywords("");
                        }
                    });
                }
            }
        });

        // Word search works like the title filter, but an empty field hides the list, and
        // non-empty text is stored through PageWerkzApp.setSearchKeywords.
        contentWordSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                CONTENTS_OBJ = java.util.Arrays.copyOf(mainObjectList, mainObjectList.length, Map[].class);
                content_adapter = new ContentAdapter(BookActivity.this, CONTENTS_OBJ, book_dir);
                PageWerkzApp.getCurrentPage(idBook, new PageNumCallBack() {
                    @Override
                    public void pageNumSuccess(String pageNum) {
                        content_adapter.setSelectedPage(Integer.parseInt(pageNum));

                        contents.setAdapter(content_adapter);
                        contents.setVisibility(View.VISIBLE);
                        tvTableContent.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String selectedBookID = PageWerkzApp.getSelectedBookID();
                String bookDir = PageWerkzApp.getBookDir(selectedBookID);
                if (s.length() <= 0) {
                    content_adapter = new ContentAdapter(BookActivity.this, CONTENTS_OBJ, book_dir);
                    PageWerkzApp.getCurrentPage(idBook, new PageNumCallBack() {
                        @Override
                        public void pageNumSuccess(String pageNum) {
                            content_adapter.setSelectedPage(Integer.parseInt(pageNum));
                            contents.setAdapter(content_adapter);
                        }
                    });
                }

                Object[] tempArr = null;
                if (s != null) {
                    if (s.toString().equals("")) {
                        tempArr = mainObjectList;
                    } else if (s.length() >= 1) {
                        String searchKeyWord = s.toString();
                        String searchResult = PageWerkzApp.searchTOC(bookDir, searchKeyWord);
                        tempArr = PageWerkzApp.readContentsTOC(book_dir, searchResult).toArray();
                    }
                }
                CONTENTS_OBJ = java.util.Arrays.copyOf(tempArr, tempArr.length, Map[].class);
                CONTENTS = new String[tempArr.length];
                for (int i = 0; i < tempArr.length; i++) {
                    CONTENTS[i] = CONTENTS_OBJ[i].get("Title");
                }
                content_adapter = new ContentAdapter(BookActivity.this, CONTENTS_OBJ, book_dir);
                PageWerkzApp.getCurrentPage(idBook, new PageNumCallBack() {
                    @Override
                    public void pageNumSuccess(String pageNum) {
                        content_adapter.setSelectedPage(Integer.parseInt(pageNum));
                        contents.setAdapter(content_adapter);
                        contents.setVisibility(View.VISIBLE);
                        tvTableContent.setVisibility(View.VISIBLE);
                    }
                });

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (s.length() == 0) {

                    CONTENTS_OBJ = java.util.Arrays.copyOf(mainObjectList, mainObjectList.length, Map[].class);
                    content_adapter = new ContentAdapter(BookActivity.this, CONTENTS_OBJ, book_dir);
                    PageWerkzApp.getCurrentPage(idBook, new PageNumCallBack() {
                        @Override
                        public void pageNumSuccess(String pageNum) {
                            content_adapter.setSelectedPage(Integer.parseInt(pageNum));

                            contents.setAdapter(content_adapter);
                            contents.setVisibility(View.INVISIBLE);
                            tvTableContent.setVisibility(View.INVISIBLE);
                        }
                    });
                } else {
                    contents.setVisibility(View.VISIBLE);
                    tvTableContent.setVisibility(View.VISIBLE);
                    Timber.i("Checking Search >>> %s", s.toString());
                    PageWerkzApp.setSearchKeywords(s.toString());
                }
            }
        });

        // Leaves title search for the plain contents list; setting empty text triggers the
        // watcher, which restores the full list.
        ibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                contentSearch.setVisibility(View.INVISIBLE);
                contentSearch.setText("");
                ibBack.setVisibility(View.INVISIBLE);
                bookSearchBar.setVisibility(View.VISIBLE);
                bookSearchBar.bringToFront();
                bookSearch.setVisibility(View.VISIBLE);
                ibClose.setVisibility(View.VISIBLE);
                pageTitle.setVisibility(View.VISIBLE);
                tvTableContent.setVisibility(View.VISIBLE);
                txtPageNumber.setVisibility(View.VISIBLE);
                contents.setVisibility(View.VISIBLE);
                pageBar.setVisibility(View.INVISIBLE);
                hideBookKeyboard();
            }
        });

        // Leaves word search for the page, restoring the bars or the full-screen controls and the
        // live-book bar.
        btnBackWord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contentWordSearch.setVisibility(View.INVISIBLE);
                btnBackWord.setVisibility(View.INVISIBLE);
                wordSearchBar.setVisibility(View.INVISIBLE);
                contents.setVisibility(View.INVISIBLE);
                pageBar.setVisibility(View.INVISIBLE);
                tocView.setVisibility(View.INVISIBLE);
                if (histArr.size() > 0) {
                    btnHistoryBack.setVisibility(View.VISIBLE);
                } else {
                    btnHistoryBack.setVisibility(View.INVISIBLE);
                }
                webview.setVisibility(View.VISIBLE);
                txtPageNumber.setVisibility(View.VISIBLE);

                if (fullScreenModeFlag == 0) {
                    bookBar.setVisibility(View.VISIBLE);
                    bottomBar.setVisibility(View.VISIBLE);
                } else {
                    prepareUIForFullWindow();
                }

                if (isLiveBook != null) {
                    if (isLiveBook.equals("true")) {
                        liveBookBar.setVisibility(View.VISIBLE);
                    }
                }

                hideWordKeyboard();
            }
        });

        // Uploads pending live-book changes, animates, then moves; clearing the word search
        // afterwards also clears the stored keywords.
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageWerkzApp.uploadSyncForLiveBook(idBook, userName, root);
                slideToRight();
                MovePrevious();
                contentWordSearch.setText("");
                PageWerkzApp.setSearchKeywords("");
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageWerkzApp.uploadSyncForLiveBook(idBook, userName, root);
                slideToLeft();
                MoveNext();
                contentWordSearch.setText("");
                PageWerkzApp.setSearchKeywords("");
            }
        });

        // In reading mode the tap always brings up the sync question, because showSyncDialog only
        // shows while the flag is empty; in review mode it reads sync data directly.
        sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sync.setVisibility(View.INVISIBLE);
                if (isReview == null) {
                    if (!root.isFinishing()) {
                        PageWerkzApp.setSyncFlag(""); // asked for: the question shows again though answered once
                        root.showSyncDialog();
                    }
                } else {
                    PageWerkzApp.readSyncforLiveBook(idBook, userName, root);
                }

            }
        });


        // Shows the progress view and starts the read; results arrive through onSuccess with
        // READ_SYNC.
        buttonDownloadSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewSyncProgress.setVisibility(View.VISIBLE);
                PageWerkzApp.readSyncforLiveBook(idBook, userName, root);
            }
        });

        buttonCancelSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncBar.setVisibility(View.INVISIBLE);
                sync.setVisibility(View.VISIBLE);
            }
        });

        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedback.setVisibility(View.INVISIBLE);
            }
        });

        // The range is 0 to the number of pages; moving the thumb only scrolls the contents list
        // and does not change the page.
        seekBar.setMin(0);
        seekBar.setMax(CONTENTS_OBJ.length);
        seekBar.setProgress(current_page);
        seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            int progress = 0;

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                progress = value;
                contents.smoothScrollToPosition(progress);
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });

    }

    /**
     * Clears the sync flag so the next open can ask again, uploads pending changes, refreshes
     * whichever list opened this screen, then finishes.
     */
    public void closeBook() {
        PageWerkzApp.setSyncFlag("");
        PageWerkzApp.uploadSyncForLiveBook(idBook, userName, root);
        if (isReview != null) {
            ReviewFragment.setAdapter();
            root.finish();
        } else {
            ReadingRoomFragment.setAdapter();
            root.finish();
        }
    }

    /**
     * If the book ships TOC/index.html it opens TocActivity with that file; otherwise it hides the
     * page and shows the inline contents list scrolled to current_page.
     */
    public void showTableOfContent() {

        Timber.w("amm: page id when clicking menu %s", PageWerkzApp.getSelectedPageID());

        // Condition to open
        File file = new File(PageWerkzApp.getContentsDir() + book_dir + File.separator + "TOC/index.html");


        if (file.exists()) {
            contentWordSearch.setText("");
            PageWerkzApp.setSearchKeywords("");
            Timber.i("TOC EXIST");
            Intent i = new Intent(BookActivity.this, TocActivity.class);
            i.putExtra("BOOK_DIR", "file://" + PageWerkzApp.getContentsDir() + book_dir + File.separator + "TOC/index.html");
            i.putExtra("BOOK_NAME", bookName);
            i.putExtra("READING_MODE", readingMod);
            startActivity(i);
        } else {

            floatTocButton.setVisibility(View.GONE);
            floatCloseButton.setVisibility(View.GONE);
            Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            pageTitle.startAnimation(fadeInAnimation);
            webview.setVisibility(View.INVISIBLE);
            contents.setVisibility(View.VISIBLE);
            btnHistoryBack.setVisibility(View.INVISIBLE);
            tvTableContent.setVisibility(View.VISIBLE);
            bookSearch.setVisibility(View.VISIBLE);
            bookSearchBar.setVisibility(View.VISIBLE);
            bookSearchBar.bringToFront();
            ibClose.setVisibility(View.VISIBLE);
            pageTitle.setVisibility(View.VISIBLE);
            tvTableContent.setVisibility(View.VISIBLE);
            txtPageNumber.setVisibility(View.INVISIBLE);
            contentSearch.setVisibility(View.INVISIBLE);
            contentSearch.setText("");
            ibBack.setVisibility(View.INVISIBLE);
            content_adapter = new ContentAdapter(root, CONTENTS_OBJ, book_dir);
            PageWerkzApp.getCurrentPage(idBook, new PageNumCallBack() {
                @Override
                public void pageNumSuccess(String pageNum) {
                    content_adapter.setSelectedPage(Integer.parseInt(pageNum));
                }
            });
            contents.setAdapter(content_adapter);
            pageBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.INVISIBLE);
            bookBar.setVisibility(View.GONE);
            bookSearchBar.setVisibility(View.VISIBLE);
            tocView.setVisibility(View.VISIBLE);
            contents.scrollToPosition(current_page);
            int contentCount = CONTENTS_OBJ.length;
            // The page seek bar appears only for more than 40 entries; shorter lists hide the page
            // and bottom bars.
            if (contentCount > 40) {
                seekBar.setVisibility(View.VISIBLE);
            } else {
                pageBar.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
            }

            if (isLiveBook != null) {
                if (isLiveBook.equals("true")) {
                    liveBookBar.setVisibility(View.INVISIBLE);
                }
            }

            isPageSearch = true;
        }
    }


    /**
     * Fills the list with the pages that searchTOC matches for the current word search text,
     * selecting the stored page.
     */
    public void showSearchContent() {

        floatTocButton.setVisibility(View.GONE);
        floatCloseButton.setVisibility(View.GONE);

        String selectedBookID = PageWerkzApp.getSelectedBookID();
        String bookDir = PageWerkzApp.getBookDir(selectedBookID);
        String searchKeyWord = contentWordSearch.getText().toString();
        String searchResult = PageWerkzApp.searchTOC(bookDir, searchKeyWord);
        Object[] tempArr = PageWerkzApp.readContentsTOC(book_dir, searchResult).toArray();
        CONTENTS_OBJ = java.util.Arrays.copyOf(tempArr, tempArr.length, Map[].class);

        CONTENTS = new String[tempArr.length];
        for (int i = 0; i < tempArr.length; i++) {
            CONTENTS[i] = CONTENTS_OBJ[i].get("Title");
        }

        content_adapter = new ContentAdapter(root, CONTENTS_OBJ, book_dir);
        PageWerkzApp.getCurrentPage(idBook, new PageNumCallBack() {
            @Override
            public void pageNumSuccess(String pageNum) {
                content_adapter.setSelectedPage(Integer.parseInt(pageNum));
            }
        });
        contents.setAdapter(content_adapter);
        contents.scrollToPosition(current_page);
        int contentCount = CONTENTS_OBJ.length;
        if (contentCount > 40) {
            seekBar.setVisibility(View.VISIBLE);
        } else {
            pageBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
        }

        if (isLiveBook != null) {
            if (isLiveBook.equals("true")) {
                liveBookBar.setVisibility(View.INVISIBLE);
            }
        }

        isPageSearch = false;
    }

    /**
     * The reload right after loadUrl makes the web view fetch the page again.
     */
    public void loadPage(String url) {
        Timber.e("CALL URL" + url);
        webview.loadUrl(url);
        webview.reload();
        Timber.e("WEB VIEW RELOAD" + webview.getUrl().toString());
    }

    public static void refreshPage() {
        Timber.e("REFRESHCURRENT PAGE");
        webview.reload();
    }

    @Override
    protected void onPause() {

        super.onPause();
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        dialog = null;
        Timber.i("BOOK ACTIVITY PAUSE");

        Timber.e("syncFinshed Pause" + PageWerkzApp.getSyncFlag());


        unregisterReceiver(connectivityReceiver);
        webview.reload();
        // If the contents list is open, the search bar is brought forward so it stays above it.
        if (tocView.getVisibility() == View.VISIBLE) {
            Timber.e("TOC exist....");
            bookSearchBar.setVisibility(View.VISIBLE);
            bookSearchBar.bringToFront();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        webview.saveState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected CordovaWebView makeWebView() {
        SystemWebView webView = (SystemWebView) findViewById(R.id.webView);

        return (new CordovaWebViewImpl(new SystemWebViewEngine(webView)));

    }

    @Override
    protected void createViews() {
        if (preferences.contains("BackgroundColor")) {
            int backgroundColor = preferences.getInteger("BackgroundColor", Color.BLACK);
            // Background of activity:
            appView.getView().setBackgroundColor(backgroundColor);
        }

        appView.getView().requestFocusFromTouch();
    }

    @Override
    public void onBackPressed() {
        Timber.e("Can go back %s", webview.canGoBack());
        if (isReview != null) {
            this.finish();
        } else {

            PageWerkzApp.uploadSyncForLiveBook(idBook, userName, root);
            ReadingRoomFragment.setAdapter();

            Timber.i("SYNC EMPTY BACKPRESSES");
            PageWerkzApp.setSyncFlag("");

            if (webview.canGoBack()) {
                doGoBack();
            }

            super.onBackPressed();

        }
    }

    /**
     * Asks whether to download sync data. Both buttons set the flag to "yes" so the question is
     * not shown again until something clears it, and the dialog is shown only while the flag is
     * empty.
     */
    public void showSyncDialog() {
        Timber.e("SHOW SYNC DIALOG " + PageWerkzApp.getSyncFlag() + " CHECKING");

        alertDialog = new AlertDialog.Builder(root);
        alertDialog.setCancelable(false);

        alertDialog.setMessage(PageWerkzApp.getAppContext().getResources().getString(R.string.str_sync_alert_message));
        alertDialog.setPositiveButton(getString(R.string.str_ok), new android.content.DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, int which) {
                sync.setVisibility(View.GONE);
                viewSyncProgress.setVisibility(View.VISIBLE);
                PageWerkzApp.readSyncforLiveBook(idBook, userName, root);
                PageWerkzApp.setSyncFlag("yes");
                dialog.cancel();
            }
        });
        alertDialog.setNegativeButton(getString(R.string.str_cancel), new android.content.DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, int which) {
                sync.setVisibility(View.VISIBLE);
                dialog.cancel();
                PageWerkzApp.setSyncFlag("yes");
            }
        });

        // The dialog is built once and reused, so builders made on later calls do not replace it.
        if (syncDialog == null) {
            syncDialog = alertDialog.create();

        }

        if (fullScreenModeFlag > 0) {
            syncDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        if (PageWerkzApp.getSyncFlag().equalsIgnoreCase("")) {
            Timber.i("SYNC FLAG " + PageWerkzApp.getSyncFlag());
            syncDialog.show();
        }

    }


    /**
     * Used in review mode when the server holds syncbasemark.db; OK downloads that file, Cancel
     * brings the sync button back.
     */
    public void showReviewSyncDialog(final String file, final String idBook, final String LastUpdate, final BookActivity root) {

        alertDialog = new AlertDialog.Builder(root);

        alertDialog.setMessage("Server hold the base mark. You can download from this device");
        alertDialog.setPositiveButton(getString(R.string.str_ok), new android.content.DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, int which) {
                PageWerkzApp.downloadSyncForLiveBook(file, idBook, LastUpdate, userName, root);
                dialog.cancel();
            }
        });
        alertDialog.setNegativeButton(getString(R.string.str_cancel), new android.content.DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, int which) {
                sync.setVisibility(View.VISIBLE);
                dialog.cancel();
            }
        });

        alertDialog.show();

    }

    /**
     * Static so other classes can block the screen; it needs root to be a live activity and is
     * dismissed by dismissDialog or onPause.
     */
    public static void showLoadingDialog() {

        dialog = new ProgressDialog(root, R.style.full_screen_dialog) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.full_dialog);
                getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        };

        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * After dismissing, it reloads current_page from the stored page, since the work behind the
     * dialog may have changed it.
     */
    public static void dismissDialog() {

        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        PageWerkzApp.getCurrentPage(PageWerkzApp.getSelectedBookID(), new PageNumCallBack() {
            @Override
            public void pageNumSuccess(String pageNum) {
                Timber.d("PAGE NUM RESULT in Dialog %s ", pageNum);
                current_page = Integer.parseInt(pageNum);
            }
        });
    }


    // The Carrotz view is not reloaded when returning from photo taking
    @Override
    public void onResume() {
        // Reload is skipped once after photo taking, then the flag is reset.
        if (!isPhotoTaking) {

            webViewCarrotz.reload();
        }
        isPhotoTaking = false;
        Timber.e("syncFinshed Resume" + PageWerkzApp.getSyncFlag());

        // A new receiver is made and registered on every resume, matching the unregister in
        // onPause.
        connectivityReceiver = new ConnectivityReceiver();
        connectivityReceiver.setConnectivityReceiverListener(this);

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, intentFilter);

        Timber.i("BOOK ACTIVITY RESUME");

        super.onResume();
    }

    private void initUI() {
        rootView = findViewById(R.id.rootBook);
        webview = (PageWerkzWebView) findViewById(R.id.webView);
        webview.setVisibility(View.INVISIBLE);
        // Swipe paging is installed only in windowed mode; full-screen mode gets a listener that
        // handles no gestures.
        if (fullScreenModeFlag == 0) {
            cgDetector = new CustomeGestureDetector();
        } else {
            cgDetector = new GestureDetector.SimpleOnGestureListener();
        }
        webview.setGestureDetector(new GestureDetector(cgDetector));
        // Exposes PWScriptInterface to page scripts under the name Android, so they can pause
        // flings during canvas touches.
        webview.addJavascriptInterface(new PWScriptInterface(), "Android");
        btnMenu = (ImageButton) findViewById(R.id.bookMenu);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDisplayZoomControls(false);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);

        contents = (RecyclerView) findViewById(R.id.contentList);

        tvTableContent = (RelativeLayout) findViewById(R.id.table_of_content);

        int pageSpacing = getResources().getDimensionPixelSize(R.dimen.contentcellspacing);
        contents.addItemDecoration(new SpacesItemDecoration(pageSpacing));
        // use a linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(PageWerkzApp.getAppContext(), LinearLayoutManager.VERTICAL, false);
        contents.setLayoutManager(mLayoutManager);

        // The list starts with every page; the adapter's selected row comes from the stored page.
        content_adapter = new ContentAdapter(this, CONTENTS_OBJ, book_dir);
        PageWerkzApp.getCurrentPage(idBook, new PageNumCallBack() {
            @Override
            public void pageNumSuccess(String pageNum) {
                content_adapter.setSelectedPage(Integer.parseInt(pageNum));
            }
        });
        contents.setAdapter(content_adapter);

        btnPrev = (ImageButton) findViewById(R.id.btnPrev);
        btnNext = (ImageButton) findViewById(R.id.btnReject);
        btnHistoryBack = (Button) findViewById(R.id.btnHistoryBack);
        btnFinishReview = (ImageButton) findViewById(R.id.buttonFinishReview);
        seekBar = (DiscreteSeekBar) findViewById(R.id.seekBar);
        pageBar = (RelativeLayout) findViewById(R.id.pageBar);
        bookSearchBar = (RelativeLayout) findViewById(R.id.book_search_bar);
        wordSearchBar = (RelativeLayout) findViewById(R.id.word_search_bar);
        bookBar = (RelativeLayout) findViewById(R.id.bookBar);
        floatTitleBar = (RelativeLayout) findViewById(R.id.rl_translucent_floating_bar);
        floatTocButton = (ImageButton) floatTitleBar.findViewById(R.id.ib_float_toc_button);
        floatCloseButton = (ImageButton) floatTitleBar.findViewById(R.id.ib_float_close_button);
        bottomBar = (RelativeLayout) findViewById(R.id.bottomBar);
        txtBookTitle = (TextView) findViewById(R.id.bookTitle);
        txtBookSubTitle = (TextView) findViewById(R.id.bookSubTitle);
        ibBack = (ImageButton) findViewById(R.id.ibBack);
        btnBackWord = (ImageButton) findViewById(R.id.btnBackWord);
        ibClose = (Button) findViewById(R.id.ibClose);
        bookSearch = (ImageButton) findViewById(R.id.bookSearch);
        wordSearch = (ImageButton) findViewById(R.id.wordSearch);
        contentSearch = (EditText) findViewById(R.id.contentSearch);
        contentWordSearch = (EditText) findViewById(R.id.contentWordSearch);
        pageTitle = (TextView) findViewById(R.id.pageTitle);

        // Title size follows the device width, so a width of 800 gives 14 dip; widths below 320
        // keep the layout's size.
        int deviceWidth = Utality.getDeviceWidth();
        if (deviceWidth >= 1080) {
            pageTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        } else if (deviceWidth >= 760 && deviceWidth < 1080) {
            pageTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        } else if (deviceWidth >= 540 && deviceWidth < 760) {
            pageTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        } else if (deviceWidth >= 480 && deviceWidth < 540) {
            pageTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        } else if (deviceWidth >= 320 && deviceWidth < 480) {
            pageTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        }

        txtPageNumber = (TextView) findViewById(R.id.txtPageNumber);
        btnCloseBook = (Button) findViewById(R.id.btnCloseSetting);
        sync = (ImageButton) findViewById(R.id.buttonSync);
        syncBar = (RelativeLayout) findViewById(R.id.syncBar);
        viewSyncProgress = (RelativeLayout) findViewById(R.id.viewSyncProgress);

        scoreContainer = (RelativeLayout) findViewById(R.id.scoreContainer);

        liveBookBar = (RelativeLayout) findViewById(R.id.liveBookBar);

        buttonCancelSync = (Button) findViewById(R.id.buttonCancelSync);
        buttonDownloadSync = (Button) findViewById(R.id.buttonDownloadSync);
        textViewSyncProgress = (TextView) findViewById(R.id.textViewSyncProgress);
        feedback = (ImageButton) findViewById(R.id.buttonFeedback);
        dictionaryView = (LinearLayout) findViewById(R.id.dictionaryView);
        txtDict1 = (TextView) findViewById(R.id.txtDict1);
        txtDict2 = (TextView) findViewById(R.id.txtDict2);
        tocView = (LinearLayout) findViewById(R.id.tocView);
        bottomUp = AnimationUtils.loadAnimation(this, R.anim.slide_up_dialog);
        slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);

        txtBase = (TextView) findViewById(R.id.txtBase);
        txtScore = (TextView) findViewById(R.id.txtScore);
        btnInCorrect = (Button) findViewById(R.id.btnInCorrect);
        btnPartial = (Button) findViewById(R.id.btnPartial);
        btnCorrect = (Button) findViewById(R.id.btnCorrect);

        btnCarrotz = (Button) findViewById(R.id.btnCarrotz);
        if (PageWerkzApp.getCarrotProfileFlag().equals("true")) {
            btnCarrotz.setVisibility(View.VISIBLE);
        } else {
            btnCarrotz.setVisibility(View.INVISIBLE);
        }

        // Looked up again here to attach the history listener.
        btnHistoryBack = (Button) findViewById(R.id.btnHistoryBack);
        Timber.e("HIST DATA INITIAL" + histArr.toString());
        btnHistoryBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doGoBack();
            }
        });
        spnUserList = (Spinner) findViewById(R.id.spnUserList);

        viewCarrtoz = findViewById(R.id.viewCarrotz);
        viewContainer = findViewById(R.id.viewContainer);
        btnCloseCarrotz = (ImageButton) findViewById(R.id.btnCloseCarrotz);

        viewContainer1 = findViewById(R.id.viewContainer1);
        btnCloseCarrotz1 = (ImageButton) findViewById(R.id.btnCloseCarrotz1);

        // Full-screen mode hides the page counter and history button; windowed mode sets the
        // arrows from the current position.
        if (fullScreenModeFlag > 0) {
            txtPageNumber.setVisibility(View.GONE);
            btnHistoryBack.setVisibility(View.GONE);
            prepareUIForFullWindow();

        } else {
            navigationShowHide();
        }


    }

    /**
     * Pops the last index from histArr and returns to it when it is valid. With histArr [0, 1, 2]
     * it shows page 2 and leaves [0, 1]; an empty stack throws inside the try and nothing changes.
     */
    private void doGoBack() {
        contentWordSearch.setText("");
        PageWerkzApp.setSearchKeywords("");

        Timber.e("HIST DATA " + histArr.toString());

        try {
            int prevPage = histArr.get(histArr.size() - 1);
            Timber.e("PREV PAGE %d", histArr.size() - 1);

            // A stored index is used only if it lies within the current CONTENTS_OBJ, which may be
            // a search result shorter than the list it was pushed from, and is not -1.
            if (prevPage <= (CONTENTS_OBJ.length - 1) && prevPage != -1) {

                if (webview.canGoBack()) {
                    webview.goBack();
                }

                current_page = prevPage;


                Timber.e("Page CURRENT" + current_page);
                String pageId;

                pageId = CONTENTS_OBJ[current_page].get("PID");

                PageWerkzApp.setSelectedPageID(pageId);

                PageWerkzApp.setCurrentPage(idBook, Integer.toString(current_page));
                content_adapter.setSelectedPage(current_page);
                content_adapter.notifyDataSetChanged();
                String chapterTitle = "";
                // Types "0" and "1" show the Title; any other type shows the SubTitle.
                // MovePrevious and MoveNext use the same rule.
                if (CONTENTS_OBJ[current_page].get("Type").equals("0")) {
                    chapterTitle = CONTENTS_OBJ[current_page].get("Title");
                } else if (CONTENTS_OBJ[current_page].get("Type").equals("1")) {
                    chapterTitle = CONTENTS_OBJ[current_page].get("Title");
                } else {
                    chapterTitle = CONTENTS_OBJ[current_page].get("SubTitle");
                }

                txtBookSubTitle.setText(chapterTitle);

                String pageNum = PageWerkzApp.getPageNumber(book_dir, CONTENTS_OBJ[current_page].get("PID"));
                String totalPage = PageWerkzApp.getLastRowPageNum(book_dir);
                String pageDisplay = String.format("Pg %s/%s", pageNum, totalPage);
                txtPageNumber.setText(pageDisplay);

            }

            Timber.i("HIST DATA REMOVED INDEX " + String.valueOf(histArr.size() - 1));
            Timber.i("HIST DATA REMOVED ITEM " + String.valueOf(histArr.get(histArr.size() - 1)));
            // The entry is removed even when it failed the bounds check, so a bad index cannot
            // block the history.
            histArr.remove(histArr.size() - 1);
            Timber.i("HIST DATA REMOVED STRING " + histArr.toString());

            navigationShowHide();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets arrow visibility from the page position. With word search text,
     * PageWerkzApp.getPageControl decides: 1 shows only Next, 3 shows both, anything else only
     * Previous. Without it, the first and last indices hide Previous or Next.
     */
    public void navigationShowHide() {

        PageWerkzApp.getCurrentPage(PageWerkzApp.getSelectedBookID(), new PageNumCallBack() {
            @Override
            public void pageNumSuccess(String pageNum) {
                current_page = Integer.parseInt(pageNum);
                Timber.d("CURRENT PAGE Navigate %d", current_page);
            }
        });

        Timber.d("isPageSearch %s", isPageSearch);
        if (!TextUtils.isEmpty(contentWordSearch.getText().toString())) {

            Timber.d("Page Control");

            int controlValue = PageWerkzApp.getPageControl(current_page, book_dir, userType);
            if (controlValue == 1) {
                btnNext.setVisibility(View.VISIBLE);
                btnPrev.setVisibility(View.INVISIBLE);
            } else if (controlValue == 3) {
                btnNext.setVisibility(View.VISIBLE);
                btnPrev.setVisibility(View.VISIBLE);
            } else {
                btnNext.setVisibility(View.INVISIBLE);
                btnPrev.setVisibility(View.VISIBLE);
            }
        } else {

            if (current_page == (CONTENTS_OBJ.length - 1)) {

                btnNext.setVisibility(View.INVISIBLE);
                btnPrev.setVisibility(View.VISIBLE);
            } else if (current_page == 0) {

                btnNext.setVisibility(View.VISIBLE);
                btnPrev.setVisibility(View.INVISIBLE);
            } else {

                btnNext.setVisibility(View.VISIBLE);
                btnPrev.setVisibility(View.VISIBLE);
            }
        }

        Timber.d("History arr %s", histArr.size());
        if (histArr.size() == 0) {
            btnHistoryBack.setVisibility(View.GONE);
        } else {
            btnHistoryBack.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the shared sync counters, hides the sync views and cancels the timeout timer so
     * syncError does not fire after success.
     */
    public void syncFinish() {

        PageWerkzApp.totalSync = 0;
        PageWerkzApp.currentSync = 0;
        sync.setVisibility(View.INVISIBLE);
        viewSyncProgress.setVisibility(View.INVISIBLE);
        textViewSyncProgress.setText(getString(R.string.str_syncing));

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Called from the Timer thread, so the view and toast work is posted to the UI thread.
     */
    public void syncError() {
        root.runOnUiThread(new Runnable() {
            public void run() {

                root.viewSyncProgress.setVisibility(View.INVISIBLE);
                Toast.makeText(PageWerkzApp.getAppContext(), getString(R.string.str_sync_unsuccessful), Toast.LENGTH_LONG).show();
            }
        });

    }

    // Move page previous
    private void MovePrevious() {

        // The page is hidden until visibleWebView shows it again, so the old page is not seen
        // while the new file loads.
        webview.setVisibility(View.INVISIBLE);
        if (dictionaryView.getVisibility() == View.VISIBLE) {
            dictionaryView.setAnimation(slideDown);
            dictionaryView.setVisibility(View.INVISIBLE);
        }

        // On the first page nothing moves; otherwise the page being left is pushed for the history
        // button.
        if (current_page > 0) {

            histArr.add(current_page);
            current_page--;

            Timber.d("CURRENT PAGE NO %s", current_page);

            String url = "file://" + PageWerkzApp.getContentsDir() + book_dir + File.separator + CONTENTS_OBJ[current_page].get("PID") + ".html";

            PageWerkzApp.setSelectedPageID(CONTENTS_OBJ[current_page].get("PID"));
            PageWerkzApp.setCurrentPage(idBook, Integer.toString(current_page));
            content_adapter.setSelectedPage(current_page);
            content_adapter.notifyDataSetChanged();
            webview.loadUrl(url);


            String chapterTitle = "";
            if (CONTENTS_OBJ[current_page].get("Type").equals("0")) {
                chapterTitle = CONTENTS_OBJ[current_page].get("Title");
            } else if (CONTENTS_OBJ[current_page].get("Type").equals("1")) {
                chapterTitle = CONTENTS_OBJ[current_page].get("Title");
            } else {
                chapterTitle = CONTENTS_OBJ[current_page].get("SubTitle");
            }

            txtBookSubTitle.setText(chapterTitle);

            String pageNum = PageWerkzApp.getPageNumber(book_dir, CONTENTS_OBJ[current_page].get("PID"));
            String totalPage = PageWerkzApp.getLastRowPageNum(book_dir);
            String pageDisplay = String.format("Pg %s/%s", pageNum, totalPage);
            txtPageNumber.setText(pageDisplay);

            //getting time spent on previous
            endTime = getCurrentTime();
            updateTime = endTime - startTime;
            actualTime = updateTime + actualTime;
            Timber.i("actual previou time " + String.valueOf(actualTime));

            /**
             * Save Time in game Object
             */
            if (PageWerkzApp.getCarrotZFlag().equals("true")) {


                String num = PageWerkzApp.getPageNum(book_dir, CONTENTS_OBJ[current_page].get("PID"));
                // Records one game object for page number + 1; saveTimeStamp does not use the time
                // argument.
                saveTimeStamp(Integer.valueOf(num) + 1, actualTime);

                Timber.d("aml: on previous start");
                if (Utality.isNetworkAvailable()) {
                    PageWerkzApp.getGamificationValue();
                    PageWerkzApp.getGamificationValueV2();
                }


            }


            // Checking Next Previous Button  show or hide

            btnNext.setVisibility(View.VISIBLE);
            // After moving back, Next is always possible, and Previous hides on the first page.
            if (current_page == 0) {
                btnPrev.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Moves one page forward unless already on the last index; steps mirror MovePrevious.
     */
    private void MoveNext() {

        webview.setVisibility(View.INVISIBLE);
        if (dictionaryView.getVisibility() == View.VISIBLE) {
            dictionaryView.setAnimation(slideDown);
            dictionaryView.setVisibility(View.INVISIBLE);
        }

        if (current_page < CONTENTS_OBJ.length - 1) {

            histArr.add(current_page);
            current_page++;


            Timber.d("CURRENT PAGE NO %s", current_page);

            String url = "file://" + PageWerkzApp.getContentsDir() + book_dir + File.separator + CONTENTS_OBJ[current_page].get("PID") + ".html";
            PageWerkzApp.setSelectedPageID(CONTENTS_OBJ[current_page].get("PID"));

            PageWerkzApp.setCurrentPage(idBook, Integer.toString(current_page));
            content_adapter.setSelectedPage(current_page);
            content_adapter.notifyDataSetChanged();
            webview.loadUrl(url);


            String chapterTitle = "";
            if (CONTENTS_OBJ[current_page].get("Type").equals("0")) {
                chapterTitle = CONTENTS_OBJ[current_page].get("Title");
            } else if (CONTENTS_OBJ[current_page].get("Type").equals("1")) {
                chapterTitle = CONTENTS_OBJ[current_page].get("Title");
            } else {
                chapterTitle = CONTENTS_OBJ[current_page].get("SubTitle");
            }

            txtBookSubTitle.setText(chapterTitle);
            String pageNum = PageWerkzApp.getPageNumber(book_dir, CONTENTS_OBJ[current_page].get("PID"));
            String totalPage = PageWerkzApp.getLastRowPageNum(book_dir);
            String pageDisplay = String.format("Pg %s/%s", pageNum, totalPage);
            txtPageNumber.setText(pageDisplay);

            endTime = getCurrentTime();
            // Unlike MovePrevious, this assigns instead of adding, so actualTime becomes the time
            // since the book was opened.
            actualTime = endTime - startTime;
            Timber.i("actualTime" + String.valueOf(actualTime));

            /**
             * Save Time in game Object
             */
            if (PageWerkzApp.getCarrotZFlag().equals("true")) {

                String num = PageWerkzApp.getPageNum(book_dir, CONTENTS_OBJ[current_page].get("PID"));

                // Page number 0 records page 1; any other number records number - 1, so number 5
                // records 4.
                if (Integer.valueOf(num) == 0) {

                    saveTimeStamp(Integer.valueOf(num) + 1, actualTime);

                } else {
                    saveTimeStamp(Integer.valueOf(num) - 1, actualTime);
                }

                Timber.d("aml: on next start");
                if (Utality.isNetworkAvailable()) {
                    PageWerkzApp.getGamificationValue();
                    PageWerkzApp.getGamificationValueV2();
                }

            }


            // Checking Next Previous Button show or hide
            btnPrev.setVisibility(View.VISIBLE);
            // Next hides when the index equals the book's last page number minus one, so a last
            // row of 20 hides it at index 19.
            String lastPage = PageWerkzApp.getLastRowPageNumber(book_dir);
            Timber.d("CHECKING PAGE NUM %s %s", Integer.valueOf(lastPage) - 1, current_page);
            if (current_page == (Integer.valueOf(lastPage) - 1)) {
                btnNext.setVisibility(View.INVISIBLE);
            }

            Timber.d("HIST ARR %s", histArr.toString());



        }
    }

    public void openSecondWebview(String url, String isHidden) {
        if (!url.startsWith("file:///")) {
            url = "file://" + PageWerkzApp.getContentsDir() + book_dir + File.separator + url;
        }

        Timber.i(url);

        Intent popup = new Intent(this, SecondWebViewActivity.class);
        popup.putExtra("url", url);
        popup.putExtra("closeHide", isHidden);
        popup.putExtra("ReadingMode", readingMod);
        popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(popup);
    }

    /**
     * Lets the user pick any app that can view the link.
     */
    public void openExternalLink(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        this.startActivity(Intent.createChooser(intent, getResources().getString(R.string.str_chooser_link_title)));
    }

    /**
     * Closes the popup through its static instance; any exception from finishing is ignored.
     */
    public void closeSecondWebview() {
        Timber.e("SECOND" + SecondWebViewActivity.instance);
        if (SecondWebViewActivity.instance != null) {
            try {
                SecondWebViewActivity.instance.finish();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Shows the page again after a move and brings the bars forward; full-screen mode reapplies
     * immersive flags and the floating bar, windowed mode refreshes the arrows.
     */
    public void visibleWebView() {

        if (webview != null) {
            webview.setVisibility(View.VISIBLE);
        }

        if (isLiveBook != null) {
            if (!PageWerkzApp.isTablet()) {
                liveBookBar.bringToFront();
                spnUserList.bringToFront();
            }
        }

        bookBar.bringToFront();

        if (fullScreenModeFlag > 0) {
            makeFullWindowsMode();
            prepareUIForFullWindow();
            floatTitleBar.bringToFront();
        } else {
            navigationShowHide();
        }

    }


    /**
     * PageWerkzApp.getWord returns an array whose entries 1 and 2 are shown in the two dictionary
     * lines; if entry 1 is null a toast reports no result.
     */
    public void showDictionaryDialog(String bookDir, String word) {

        String s[] = PageWerkzApp.getWord(word, bookDir);
        if (s[1] != null && s.length > 0) {
            txtDict1.setText(s[1]);
            txtDict2.setText(s[2]);
            dictionaryView.setX(PageWerkzApp.DpToPx(MinX));
            dictionaryView.setAnimation(bottomUp);
            dictionaryView.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(this, getString(R.string.str_no_search_result), Toast.LENGTH_SHORT).show();
        }

        Button btnClose = (Button) findViewById(R.id.btnClose);
        btnClose.setVisibility(View.VISIBLE);
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dictionaryView.setAnimation(slideDown);
                dictionaryView.setVisibility(View.INVISIBLE);

            }
        });

    }

    /**
     * Jumps to a page index given as text. The page being left is pushed onto the history first,
     * and the update runs on the UI thread so it can be called from a background thread; parse or
     * index errors are only logged.
     */
    public void setSelectedPage(final String position) {
        Timber.d("hah >> select page");
        saveLastPage();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    current_page = Integer.parseInt(position);

                    PageWerkzApp.setCurrentPage(idBook, position);
                    content_adapter.setSelectedPage(Integer.parseInt(position));
                    contents.getLayoutManager().scrollToPosition(Integer.parseInt(position));
                    content_adapter.notifyDataSetChanged();

                    String pageNum = PageWerkzApp.getPageNumber(book_dir, CONTENTS_OBJ[current_page].get("PID"));
                    String totalPage = PageWerkzApp.getLastRowPageNum(book_dir);
                    String pageDisplay = String.format("Pg %s/%s", pageNum, totalPage);
                    txtPageNumber.setText(pageDisplay);
                    txtBookSubTitle.setText(CONTENTS_OBJ[current_page].get("Title"));

                    String url = "file://" + PageWerkzApp.getContentsDir() + book_dir + File.separator + CONTENTS_OBJ[current_page].get("PID") + ".html";


                    PageWerkzApp.setSelectedPageID(CONTENTS_OBJ[current_page].get("PID"));
                    webview.loadUrl(url);
                    contents.invalidate();
                    contents.refreshDrawableState();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Pushes pageNumber as updated by the stored-page callback, for doGoBack to return to.
     */
    private void saveLastPage(){

        PageWerkzApp.getCurrentPage(PageWerkzApp.getSelectedBookID(), new PageNumCallBack() {
            @Override
            public void pageNumSuccess(String pageNum) {
                Timber.d("PAGE NUM RESULT %s ", pageNum);
                pageNumber = Integer.parseInt(pageNum);
            }
        });
        histArr.add(pageNumber);
    }

    /**
     * Static, so it needs root and contentSearch from a created activity.
     */
    public static void hideBookKeyboard() {
        InputMethodManager imm = (InputMethodManager) root.getSystemService(INPUT_METHOD_SERVICE);
        View v = contentSearch;
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static void hideWordKeyboard() {
        InputMethodManager imm = (InputMethodManager) root.getSystemService(INPUT_METHOD_SERVICE);
        View v = contentWordSearch;
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }


    public boolean onTouchEvent(MotionEvent event) {
        // Activity touches are passed on to the page web view.
        return webview.onTouchEvent(event);
    }

    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }


    @Override
    public void onSuccess(String strResult, CallBackSource source) {
        if (source == CallBackSource.READ_FEEDBACKS) {

            try {
                JSONArray array = new JSONArray(strResult);
                Timber.i("Feedback Success" + array.toString());

                for (int i = 0; i < array.length(); i++) {

                    JSONObject obj = array.getJSONObject(i);
                    String found_book_dir = PageWerkzApp.getBookDir(obj.getString("idBook"));
                    String idSubmission = obj.getString("idSubmission");
                    String feedbackURL = obj.getString("Feedback_url");

                    // Feedback is downloaded only for entries whose book directory matches the
                    // open book; each download ends in DOWNLOAD_FEEDBACK, which reloads the page.
                    if (found_book_dir.equals(PageWerkzApp.getSelectedBookName())) {
                        PageWerkzApp.downloadFeedback(idSubmission, found_book_dir, feedbackURL, this);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (source == CallBackSource.DOWNLOAD_FEEDBACK) {
            webview.reload();

        } else if (source == CallBackSource.CHECK_SYNC) {

            if (source == CallBackSource.CHECK_SYNC) {
                try {
                    JSONObject obj = new JSONObject(strResult);

                    // Only an Update value of "1" acts: reading mode with a live book reads sync
                    // data straight away, reading mode without one asks first, and review mode
                    // reads directly.
                    if (obj.getString("Update").equals("1")) {
                        Timber.e("UPDATEEE is" + obj.getString("Update"));

                        if (isReview == null) {
                            if (isLiveBook != null) {
                                viewSyncProgress.setVisibility(View.VISIBLE);
                                PageWerkzApp.readSyncforLiveBook(idBook, userName, this);
                            } else {
                                if (!root.isFinishing()) {
                                    root.showSyncDialog();
                                }
                            }
                        } else {
                            PageWerkzApp.readSyncforLiveBook(idBook, userName, this);
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (source == CallBackSource.READ_SYNC) {
            try {
                JSONArray array = new JSONArray(strResult);
                Timber.d("HEYYYYY I'm IN READ SYNC SUCCESS" + array.length());

                if (isReview == null) {
                    // With files to fetch, the counters are set and a timeout of ten seconds per
                    // file starts, so 3 files give 30000 ms before syncError runs unless
                    // syncFinish cancels it first; an empty list finishes at once.
                    if (array.length() > 0) {

                        PageWerkzApp.totalSync = array.length();
                        Timber.e("CHECKKK SYNCCC" + PageWerkzApp.totalSync);
                        PageWerkzApp.currentSync = 0;
                        textViewSyncProgress.setText(String.format(getString(R.string.str_syncing) + "(%d of %d)", PageWerkzApp.currentSync + 1, PageWerkzApp.totalSync));

                        int time = PageWerkzApp.totalSync * 10 * 1000;

                        timer = new Timer();
                        timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                root.syncError();
                            }
                        };
                        timer.schedule(timerTask, time);

                    } else {
                        syncFinish();
                    }
                }

                Timber.e("BEFORE SYNCCCC" + array.toString());
                for (int i = 0; i < array.length(); i++) {

                    String file = array.getJSONObject(i).getString("File");
                    String LastUpdate = array.getJSONObject(i).getString("LastUpdate");
                    Timber.e("Before DownloadSync");

                    // In review mode only syncbasemark.db is offered, through a dialog; reading
                    // mode downloads every listed file.
                    if (isReview != null) {

                        if (file.equalsIgnoreCase("syncbasemark.db")) {
                            root.showReviewSyncDialog(file, idBook, LastUpdate, this);
                        }

                    } else {
                        PageWerkzApp.downloadSyncForLiveBook(file, idBook, LastUpdate, userName, this);
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (source == CallBackSource.DOWNLOAD_SYNC) {

            if (isReview == null) {
                // Each download raises currentSync; when it reaches totalSync the sync finishes
                // and the page reloads. With totalSync 3, the first success sets 1 and shows "(2
                // of 3)".
                if (PageWerkzApp.totalSync == ++PageWerkzApp.currentSync) {
                    syncFinish();

                    webview.reload();

                } else {
                    textViewSyncProgress.setText(String.format(getString(R.string.str_syncing) + "(%d of %d)", PageWerkzApp.currentSync + 1, PageWerkzApp.totalSync));
                }
                Timber.i("Download Sync Success: " + strResult);
            } else {
                syncFinish();

                webview.reload();

            }


        } else if (source == CallBackSource.UPLOAD_SYNC) {
            Timber.i("Upload Sync: " + strResult);
        }


    }


    @Override
    public void onFailure(String statusCode, CallBackSource source) {

        if (source == CallBackSource.CHECK_SYNC || source == CallBackSource.READ_SYNC) {

        } else if (source == CallBackSource.DOWNLOAD_SYNC) {

            switch (statusCode) {
                case "0":
                    break;
                case "401":
                    showSnack(getString(R.string.str_unauthorzed));
                    break;
                case "404":
                    showSnack(getString(R.string.str_url_not_found));
                    break;
                case "500":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "502":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "504":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                default:
                    break;
            }

        } else if (source == CallBackSource.UPLOAD_SYNC) {

        } else if (source == CallBackSource.READ_FEEDBACKS) {

        } else if (source == CallBackSource.DOWNLOAD_FEEDBACK) {

            switch (statusCode) {
                case "0":
                    showSnack(getString(R.string.str_socket_timeout));
                    break;
                case "401":
                    showSnack(getString(R.string.str_unauthorzed));
                    break;
                case "404":
                    showSnack(getString(R.string.str_url_not_found));
                    break;
                case "500":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "502":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                case "504":
                    showSnack(getString(R.string.str_bad_gateway));
                    break;
                default:
                    break;
            }

        }
    }

    @Override
    public void onProgress(long bytesWritten, long totalSize, String file, CallBackSource source) {

    }

    public boolean onQueryTextChange(String newText) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }


    @Override
    public void onStart(String message, CallBackSource source) {

    }

    @Override
    public void onScrollTop(CallBackSource source) {

    }

    @Override
    public void onScrollBottom(CallBackSource source) {

    }

    @Override
    public void onScroll(CallBackSource source) {

    }


    /**
     * Slides the page out to the right by the screen width minus the view's left edge; with a
     * width of 1080 and the view at 0 it moves 1080 px. Fill-after is off, so the view snaps back
     * when the animation ends.
     */
    private void slideToRight() {
        int[] location = new int[2];
        webview.getLocationOnScreen(location);
        int x = location[0];
        int deviceWidth = Utality.getDeviceWidth();
        TranslateAnimation animate = new TranslateAnimation(0, deviceWidth - x, 0, 0);

        animate.setDuration(400);
        animate.setFillAfter(false);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                currentPosition = 2;
                bottomBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        webview.startAnimation(animate);
        contentWordSearch.setText("");
        PageWerkzApp.setSearchKeywords("");
    }

    /**
     * Mirror of slideToRight with a negative distance.
     */
    private void slideToLeft() {
        int[] location = new int[2];
        webview.getLocationOnScreen(location);
        int x = location[0];
        int deviceWidth = Utality.getDeviceWidth();
        TranslateAnimation animate = new TranslateAnimation(0, -(deviceWidth - x), 0, 0);

        animate.setDuration(400);
        animate.setFillAfter(false);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                currentPosition = 0;
                bottomBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        webview.startAnimation(animate);
        contentWordSearch.setText("");
        PageWerkzApp.setSearchKeywords("");
    }

    /**
     * Shows a full-width snackbar at the top of the screen; the cast needs the snackbar view's
     * layout params to be FrameLayout params.
     */
    public void showSnack(String message) {
        Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sbView.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.TOP;
        sbView.setBackgroundColor(Color.parseColor("#fe003c"));
        sbView.setLayoutParams(params);
        snackbar.show();
    }

    /**
     * Returns the current time in milliseconds narrowed to int; callers only use differences
     * between two calls.
     */
    public static int getCurrentTime() {
        long t = System.currentTimeMillis();
        int millis = (int) (t);

        return millis;

    }

    //Time spent
    public void saveTimeStamp(Integer pageNum, Integer time) {
        PageWerkzApp.insertGameObject(String.valueOf(pageNum));//for carrotz game
    }

    /**
     * Stores the queue it is given and loads item.html for entry countCarrotz - 1, passing the
     * name and image URL URI-encoded. A JSON error leaves the URL null for loadUrl.
     */
    public void visibleCarrotzWebView(int countCarrotz, ArrayList<String> carrotzArray, JSONArray itemarray) {
        this.countCarrotz = countCarrotz;
        this.carrotzArray = carrotzArray;
        this.itemarray = itemarray;

        Timber.e("count carrotz" + String.valueOf(countCarrotz));

        String urlLocal = null;

        try {
            urlLocal = "file://" + PageWerkzApp.getLibraryDir() + "user-progress" +
                    File.separator + "item.html" + "?username=" + PageWerkzApp.getUsername() +
                    "&password=" + PageWerkzApp.getToken() + "&apikey=" + PageWerkzApp.getApiKey() + "&userid=" + PageWerkzApp.getUserID() + "&name=" + Uri.encode(itemarray.getJSONObject(countCarrotz - 1).getString("name")) +
                    "&imageUrl=" + Uri.encode(itemarray.getJSONObject(countCarrotz - 1).getString("imageUrl")) + "&lang=" + PageWerkzApp.LANGUAGE;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The URL carries the token and api key, so it is not logged
        Timber.e("WEB VIEW URL ");

        webViewCarrotz.loadUrl(urlLocal);
        viewContainer.setVisibility(View.VISIBLE);

        // On tablets the overlay gets margins by orientation: 30 and 80 in landscape, 30 and 200
        // in portrait, passed to Utality.setMargins.
        if (PageWerkzApp.isTablet()) {
            int orientation = getResources().getConfiguration().orientation;

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Utality.setMargins(webViewCarrotz, 30, 80, 30, 80);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                Utality.setMargins(webViewCarrotz, 30, 200, 30, 200);
            }
        }
    }


    @Override
    protected void onStart() {
        Timber.e("syncFinshed Start " + PageWerkzApp.getSyncFlag());
        super.onStart();

    }

    /**
     * Hides the normal bars and arrows and shows the floating bar; mode 1 shows both floating
     * buttons, 2 only the contents button, 3 only the close button, and other values leave them
     * unchanged.
     */
    private void prepareUIForFullWindow() {
        bookBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        btnPrev.setVisibility(View.GONE);
        btnNext.setVisibility(View.GONE);
        floatTitleBar.setVisibility(View.VISIBLE);

        switch (fullScreenModeFlag) {
            case 1:
                floatCloseButton.setVisibility(View.VISIBLE);
                floatTocButton.setVisibility(View.VISIBLE);
                break;
            case 2:
                floatCloseButton.setVisibility(View.GONE);
                floatTocButton.setVisibility(View.VISIBLE);
                break;
            case 3:
                floatTocButton.setVisibility(View.GONE);
                floatCloseButton.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStop() {
        Timber.e("syncFinshed Stop " + PageWerkzApp.getSyncFlag());
        super.onStop();
    }

    @Override
    protected void onRestart() {
        Timber.e("syncFinshed Restart " + PageWerkzApp.getSyncFlag());
        super.onRestart();
    }

    @Override
    public void onDestroy() {
        Timber.e("syncFinshed Destroy " + PageWerkzApp.getSyncFlag());
        // Clears the shared sync state, history and keywords so the next book starts fresh, and
        // cancels the timeout timer.
        PageWerkzApp.syncFinished = false;
        if (syncDialog != null) {
            if (syncDialog.isShowing())
                syncDialog.dismiss();

        }
        PageWerkzApp.setSearchKeywords("");
        histArr.clear();
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();

        if (appView != null) { // none when onCreate closed the screen before loading a page
            webview.destroy();
            webview = null;
        }

    }


    /**
     * If the linked book is stored and its folder exists, it opens through the main activity with
     * isBookLink set to the page number and this screen closes; otherwise the book details are
     * fetched and shown in MyDetailActivity, and a fetch failure is reported to the caller's
     * callback with its CallbackContext.
     */
    public void openOtherBook(String bookID, final String pageId, final String pageNumber, final BookDetailCallBack callBack, final CallbackContext cbc) {

        Timber.d("BOOK ID %s PageID %s PageNum %s", bookID, pageId, pageNumber);
        File bookDir = new File(PageWerkzApp.getContentsDir() + PageWerkzApp.getBookDir(bookID));
        Timber.d("FOLDER Path %s CONTENT PATH %s", bookDir.getAbsolutePath(), PageWerkzApp.getContentsDir());

        if (PageWerkzApp.isBookinDB(bookID) && bookDir.exists()) {

            try {
                JSONObject mBookObj = new JSONObject(PageWerkzApp.getBooksByBooKID(bookID));
                // The page number is one-based; onCreate subtracts 1 when it finds isBookLink.
                mBookObj.put("isBookLink", pageNumber);
                PageWerkzApp.getMainActivity().openBookJump(mBookObj);
                this.finish();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {

            PageWerkzApp.getBookByID(bookID, new CallBackAPI() {
                @Override
                public void onStart(String mURL, CallBackSource source) {

                }

                @Override
                public void onSuccess(String response, CallBackSource source) {
                    try {
                        JSONObject mBookObj = new JSONObject(response);
                        mBookObj.put("isBookLink", pageNumber);
                        Intent intentDetail = new Intent(BookActivity.this, MyDetailActivity.class);
                        intentDetail.putExtra("BOOK JSON OBJECT", mBookObj.toString());
                        intentDetail.putExtra("position", "0");
                        intentDetail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        BookActivity.this.finish();
                        BookActivity.this.startActivity(intentDetail);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(String message, CallBackSource source) {
                    Timber.d("Failure %s", message);
                    callBack.onBookDetailComplete(message, cbc);
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize, String message, CallBackSource source) {

                }

                @Override
                public void onScrollTop(CallBackSource source) {

                }

                @Override
                public void onScrollBottom(CallBackSource source) {

                }

                @Override
                public void onScroll(CallBackSource source) {

                }
            });
        }
    }

    /**
     * Sleeps for params[0] seconds, so "2" sleeps 2000 ms, and returns a message or the exception
     * text.
     */
    private class GetPageNumberTask extends AsyncTask<String, String, String> {
        private String resp;
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... params) {
            publishProgress("Sleeping...");
            try {
                int time = Integer.parseInt(params[0]) * 1000;
                Thread.sleep(time);
                resp = "Slept for " + params[0] + " seconds";
            } catch (InterruptedException e) {
                e.printStackTrace();
                resp = e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                resp = e.getMessage();
            }
            return resp;
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(String... text) {
        }
    }

    /**
     * Measures each page load from start to finish and logs the elapsed milliseconds.
     */
    private class MyWebViewCleint extends SystemWebViewClient {
        long startTime;
        long elapsedTime;

        public MyWebViewCleint(SystemWebViewEngine parentEngine) {
            super(parentEngine);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            startTime = System.currentTimeMillis();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            elapsedTime = System.currentTimeMillis() - startTime;
            Timber.d("webview total elapsed time: %d", elapsedTime);
        }
    }

    /**
     * Turns horizontal flings into page changes. Flings are ignored while a canvas is touched,
     * with missing events, with more than one pointer, or when swiping is off.
     */
    public class CustomeGestureDetector extends GestureDetector.SimpleOnGestureListener {


        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            if (paused.get()) {
                return false;
            }

            if (e1 == null || e2 == null) return false;

            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
                return false;


            if (isPageSwipe == false)
                return false;
            else {
                try {
                    // A horizontal fling needs more than 250 px of travel and more than 800 px/s;
                    // starting at x 700 and ending at 300 is 400 px leftward and moves to the next
                    // page unless already on the last.
                    if (e1.getX() - e2.getX() > 250
                            && Math.abs(velocityX) > 800) {
                        if (current_page != CONTENTS_OBJ.length - 1) {
                            //SWIPE PAGE
                            slideToLeft();

                            MoveNext();
                        }
                        // right to left swipe
                        return true;
                    } else if (e2.getX() - e1.getX() > 250
                            && Math.abs(velocityX) > 800) {
                        if (current_page != 0) {

                            //SWIPE PAGE
                            slideToRight();

                            MovePrevious();
                        }
                        // left to right swipe
                        return true;

                    } else if (e1.getY() - e2.getY() > 100
                            && Math.abs(velocityY) > 800) {

                        // An upward fling is consumed only when the scroll position has reached
                        // the bottom, comparing scrollY with the scaled content height minus the
                        // view height.
                        if (webview.getScrollY() >= (webview.getContentHeight() - webview.getHeight()) * webview.getScale()) {

                            return true;
                        }
                    } else if (e2.getY() - e1.getY() > 100
                            && Math.abs(velocityY) > 800) {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        }

    }

    /**
     * Page scripts call these through the Android interface from a thread owned by the web view,
     * which is why paused is an AtomicBoolean.
     */
    public class PWScriptInterface {

        @JavascriptInterface
        public void onCanvasTouchStart() {
            paused.set(true);
            Timber.e("TOUCH STARTCHECK" + paused.get());

        }

        @JavascriptInterface
        public void onCanvasTouchEnd() {
            paused.set(false);
            Timber.e("TOUCH ENDCHECK" + paused.get());
        }
    }

    @Override
    public boolean hasPermission(String s) {
        return false;
    }

    @Override
    public void requestPermission(CordovaPlugin cordovaPlugin, int i, String s) {

    }

    @Override
    public void requestPermissions(CordovaPlugin cordovaPlugin, int i, String[] strings) {

    }

    @Override
    public void startActivityForResult(CordovaPlugin plugin, Intent intent, int requestCode) {

    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {

    }

    @Override
    public Activity getActivity() {
        return null;
    }

    @Override
    public ExecutorService getThreadPool() {
        return null;
    }


}
