/*
 * Shows one book, passed in as a JSON string in the launching intent, and lets the user download,
 * re-download or update it. The download button's label picks the action. downloadBook fetches the
 * archive and extracts it, then reports back through this activity's own CallBackAPI methods,
 * dispatched on CallBackSource. A successful extraction leads to PageWerkzApp.updateBookForDevice,
 * whose UPDATE_BOOK success saves the book rows to the user's SQLite database and writes
 * version.txt into the book folder. Later download clicks compare that file against the shown
 * version. The static downFlag marks a download in progress and gates the back press, the close
 * button and connectivity handling.
 */
package com.galnovel.android.store.sctc.activity;

import android.animation.Animator;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.galnovel.android.store.sctc.R;
import com.galnovel.android.store.sctc.fragment.AccountFragment;
import com.galnovel.android.store.sctc.fragment.ReadingRoomFragment;
import com.galnovel.android.store.sctc.livebook.livebookfragment.UserAdapter;
import com.galnovel.android.store.sctc.utils.GridSpacingItemDecoration;
import com.galnovel.android.store.sctc.utils.OrientationUtils;
import com.galnovel.android.store.sctc.utils.Utality;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.ConnectivityReceiver;
import com.galnovel.library.DeviceInfo;
import com.galnovel.library.PageWerkzApp;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Passes itself as the CallBackAPI (the callBack field) to PageWerkzApp requests and to
 * downloadBook, so every response comes back into onStart, onProgress, onSuccess or onFailure and
 * is told apart by its CallBackSource. While resumed it also listens for connectivity changes
 * through ConnectivityReceiver.
 */
public class LiveBookDetailActivity extends AppCompatActivity implements CallBackAPI, ConnectivityReceiver.ConnectivityReceiverListener {
    private TextView txtBookName, txtVersion, txtPages, txtPercent,txtBookProgress;
    private Button txtRemoveBook;
    private TextView txtBookSize;
    private AppCompatButton btnDownload;
    private ImageView imgBookCover;
    private CallBackAPI callBack;

    /**
     * Starts as the intent's book JSON. A GET_BOOK_BY_ID response replaces it, and saveBook reads
     * its fields when the update finishes.
     */
    private JSONObject myBook;
    private LiveBookDetailActivity myDetailActivity;
    /**
     * Static, so it is shared by every instance; initUI sets it from idBook. RemoveTask and
     * removeBookinLocalCache read it.
     */
    private static String bookID = "";
    private String thumbnailImg = "";
    private AppCompatButton btnCancel, btnCloseBook;
    private static ProgressBar pDownload;
    /**
     * Public and static. Each DOWNLOAD_BOOK progress tick sets it to true. A cancel, an update
     * success, the same-version shortcut and a lost connection reset it. While it is true, back
     * presses are ignored and going offline cancels the download.
     */
    public static boolean downFlag = false;
    /**
     * The Url's file name without its extension. The contents directory plus this name is the
     * extracted book's folder, which holds version.txt.
     */
    private String book_dir;
    /**
     * Created anew by each downloadBook call and null before the first one, so cancel paths check
     * it before use.
     */
    private AsyncHttpClient downloadclient;
    private TextView txtExpDate;
    private TextView txtExtractFail;
    private String idClass = "";
    private RelativeLayout mydetail;
    File bookSource;
    String localBook = "";
    /**
     * Holds the "position" extra as text. Download clicks pass it through Integer.parseInt, so it
     * must hold an integer string or a NumberFormatException is thrown.
     */
    static String bookPosition = "";
    /**
     * Parses server timestamps in the form year-month-dayThour:minute:second. The output formatter
     * renders them as day, short month name and year for txtExpDate.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    SimpleDateFormat output = new SimpleDateFormat("dd MMM yyyy");
    private RelativeLayout downloadPanel;
    private TextView textExpire;
    /**
     * Null when the activity was started through the four-argument launch. In that case the close
     * and back paths refresh BookStoreActivity; otherwise they refresh ReadingRoomFragment. The
     * value "1" also changes how initUI reads the flag fields.
     */
    private String isUpdate = "";
    private TextView txtClassName;
    String isSample = "";
    private String OnlineRequired;
    private String MobileSupport;
    UserAdapter userAdapter;
    private RecyclerView userList;
    GridLayoutManager manager;
    ProgressBar pBar;
    String reviewDownload = "";
    String bookContents = "";
    private TextView txtBookInfo;
    private long mLastClickTime = 0;
    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    private RelativeLayout descContainer;
    Drawable customDrawable;
    /**
     * Attached only to closing reveal animations. When the circle has shrunk away it hides the
     * root view and finishes the activity.
     */
    private Animator.AnimatorListener animatorListener= new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) { }
        @Override
        public void onAnimationEnd(Animator animator) {
            mydetail.setVisibility(View.INVISIBLE);
            finish();
        }
        @Override
        public void onAnimationCancel(Animator animator) { }
        @Override
        public void onAnimationRepeat(Animator animator) { }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_livebook_detail);
        mydetail = (RelativeLayout)findViewById(R.id.activity_my_detail);
        // The reveal needs the root view's size for its radius. Posting to the view delays the
        // start until after layout, when the width and height are known.
        if(mydetail.isAttachedToWindow()){
            mydetail.post(new Runnable() {
                @Override
                public void run() {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The circle's centre comes from the "x" and "y" extras. When they are
                        // missing, both default to 0, the top-left corner.
                        int cx = getIntent().getIntExtra("x", 0);
                        int cy = getIntent().getIntExtra("y", 0);
                        Animator anim = createRevealAnimator(false, cx, cy);
                        anim.start();
                    }
                    mydetail.setVisibility(View.VISIBLE);
                }
            });
        }
        // Phones are held in portrait; tablets keep the sensor orientation.
        if (!PageWerkzApp.isTablet()) {
           this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        callBack = this;
        myDetailActivity = this;
        // Order matters: registerIDs must bind the views before initUI writes into them, and
        // catchEvents attaches the click listeners afterwards.
        registerIDs();
        initUI();
        catchEvents();
        if (!showsStudents()) return;
        // The STUDENTS response arrives in onSuccess and fills the grid through showUsers.
        PageWerkzApp.getLiveBooksStudents(getIntent().getStringExtra("CLASS_ID"),callBack);
    }

    /** A live book lists its class's students; MyDetailActivity has no class ("CLASS_ID") and returns false. */
    protected boolean showsStudents() {
        return true;
    }

    private Animator createRevealAnimator(boolean closing, int x, int y){
        // The radius is the root view's diagonal. For 1080 by 1920 that is about 2203 px, and a
        // circle that size covers the whole view from any centre inside it.
        float startRadius,endRadius,radius = (float)Math.hypot(mydetail.getHeight(),mydetail.getWidth());
        if(closing){
            startRadius = radius;
            endRadius=0;
        }else{
            startRadius = 0;
            endRadius = radius;
        }
        // Opening grows the circle from 0 to the diagonal; closing shrinks it from the diagonal to
        // 0.
        Animator anim = ViewAnimationUtils.createCircularReveal(mydetail,x,y,startRadius,endRadius);
        anim.setDuration(800);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        // Only the closing animation gets the listener that finishes the activity.
        if(closing){
            anim.addListener(animatorListener);
        }
        return anim;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save UI state changes to the savedInstanceState.
        savedInstanceState.putString("btnDownload", btnDownload.getText().toString());
    }

    @Override
    public void onRestoreInstanceState( Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String value = savedInstanceState.getString("btnDownload");
        btnDownload.setText(value);
        // The label picks the background: download, re-download or update. Any other label keeps
        // the current background.
        if (btnDownload.getText().toString().equalsIgnoreCase(getString(R.string.str_cap_download))) {
            btnDownload.setBackgroundResource(R.drawable.download_selector);
        } else if (btnDownload.getText().toString().equalsIgnoreCase(getString(R.string.str_redownload))) {
            btnDownload.setBackgroundResource(R.drawable.re_download_selector);
        } else if (btnDownload.getText().toString().equalsIgnoreCase(getString(R.string.str_cap_update))) {
            btnDownload.setBackgroundResource(R.drawable.update_selector);
        }
    }

    private void initUI() {
       if (getIntent() != null) {
           // Any of these extras can be null. Later code checks localBook and isUpdate for null
           // before choosing a branch.
           bookPosition = getIntent().getStringExtra("position");
           Timber.e("POSITION " + bookPosition);
           isUpdate = getIntent().getStringExtra("isUpdate");
           localBook = getIntent().getStringExtra("localBook");
           reviewDownload = getIntent().getStringExtra("reviewDownload");
           bookContents = getIntent().getStringExtra("bookContents");
        }

            String bookObject = getIntent().getStringExtra("BOOK JSON OBJECT");
            Timber.i("MY OBJ" + bookObject);

            try {
                myBook = new JSONObject(bookObject);
                Timber.i("BOOK OBJ" + myBook.toString());
                txtBookName.setText(myBook.getString("Book"));
                txtVersion.setText(myBook.getString("Version"));
                // Keeps only digits and dots, so a size like "12.5 MB" is shown as "12.5".
                txtBookSize.setText(myBook.getString("Size").replaceAll("[^\\d.]", ""));
                txtPages.setText(myBook.getString("NumPages"));
                thumbnailImg = myBook.getString("Thumbnail");
                bookID = myBook.getString("idBook");
                book_dir = PageWerkzApp.getFileNameWithoutExt(myBook.getString("Url"));
                txtClassName.setText(getIntent().getStringExtra("className"));
               if (isUpdate != null) {
                    // With isUpdate equal to "1", the two flags are read as strings. Otherwise
                    // they are read as booleans and turned into "true" or "false".
                    if (isUpdate.equals("1")) {
                        OnlineRequired = myBook.getString("OnlineRequired");
                        MobileSupport = myBook.getString("MobileSupport");
                    } else {
                        OnlineRequired = String.valueOf(myBook.getBoolean("OnlineRequired"));
                        MobileSupport = String.valueOf(myBook.getBoolean("MobileSupport"));
                    }
                   if (!isUpdate.equals("1")) {
                       // The sample check only runs when isUpdate is not "1". A sample book has
                       // its download button hidden.
                       if (myBook.has("isSample")) {
                           isSample = myBook.getString("isSample");
                           if (isSample.equals("true")) {
                               btnDownload.setVisibility(View.GONE);
                           }
                       }
                    }
                } else {
                    OnlineRequired = String.valueOf(myBook.getBoolean("OnlineRequired"));
                    MobileSupport = String.valueOf(myBook.getBoolean("MobileSupport"));
                }
                Timber.i("LOCAL BOOKS" + localBook + myBook.getString("Size").replaceAll("[^\\d.]", ""));
               // With a localBook extra, the stored record is fetched again through getBookByID,
               // and the expiry and idClass are read from the book itself. Without it, the expiry
               // comes from the book's Classes array.
               if (localBook != null) {
                    // The result arrives asynchronously in onSuccess under GET_BOOK_BY_ID and
                    // overwrites myBook and the shown fields.
                    PageWerkzApp.getBookByID(bookID,callBack);
                    try {
                        // Samples skip the expiry date, so txtExpDate stays as laid out.
                        if (!isSample.equals("true")) {
                            if (myBook.has("endDate")) {
                                Date date = sdf.parse(myBook.getString("endDate"));
                                String finalDate = output.format(date);
                                txtExpDate.setText(finalDate);
                                idClass = myBook.getString("idClass");
                            }
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                   Timber.i("NOT NULLCONDITION");
                    try {
                        String jsonObjString = myBook.getString("Classes");
                        JSONArray classArr = new JSONArray(jsonObjString);
                        // Only the first class entry's endDate is shown, even when the book
                        // belongs to several classes.
                        String endDate = classArr.getJSONObject(0).getString("endDate");
                        Date date = sdf.parse(endDate);
                        String finalDate = output.format(date);
                        Timber.i("END DATE" + finalDate);
                        txtExpDate.setText(finalDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                String color = myBook.getString("Color");
                // The numeric Color field picks, through getColorBottom, the colour string for the
                // background. The same colour is used for the status bar on Lollipop and later.
                mydetail.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(Integer.parseInt(color))));
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    this.getWindow().setStatusBarColor(Color.parseColor(PageWerkzApp.getColorBottom(Integer.parseInt(color))));
                }

                File coverFile = new File(PageWerkzApp.getDataDirectory() + thumbnailImg);
                Timber.i("COVER EXIST" + coverFile.exists());

                // A cover already saved in the data directory is shown from disk. Otherwise Glide
                // loads it from the thumbnail URL; either way the placeholder shows while it
                // loads.
                if (coverFile.exists()) {
                    //creating the cover
                    Glide.with(this)
                            .load(new File(PageWerkzApp.getDataDirectory() + thumbnailImg))
                            .placeholder(R.drawable.cover_placeholder)
                            .into(imgBookCover);
                } else {
                    Glide.with(this)
                            .load(PageWerkzApp.URL_THUMBNAIL + thumbnailImg)
                            .placeholder(R.drawable.cover_placeholder)
                            .into(imgBookCover);
                }

                bookSource = new File(PageWerkzApp.getContentsDir() + PageWerkzApp.getFileNameWithoutExt(myBook.getString("Url")));
                Timber.i("BOOK FOLDER EXIST" + bookSource.exists());
                Timber.e("isUpdate !!!!!!"+isUpdate);

                // The book counts as installed only when its folder exists and it is recorded in
                // the database. Then the download button is hidden and the cancel button becomes a
                // close button.
                if (bookSource.exists() && PageWerkzApp.isBookinDB(bookID)) {
                    btnDownload.setVisibility(View.GONE);
                    btnCancel.setText(getString(R.string.str_close));
                } else if(!bookSource.exists()){
                    PageWerkzApp.isBookinDB(bookID);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

    }

    private void registerIDs() {
        txtBookName = (TextView) findViewById(R.id.txtBookName);
        txtBookName.setTypeface(PageWerkzApp.roboBold);
        txtVersion = (TextView) findViewById(R.id.txtVersion);
        txtVersion.setTypeface(PageWerkzApp.roboRegular);
        txtBookSize = (TextView) findViewById(R.id.txtBookSize);
        txtBookSize.setTypeface(PageWerkzApp.roboRegular);
        txtPages = (TextView) findViewById(R.id.txtPages);
        txtPages.setTypeface(PageWerkzApp.roboRegular);
        txtExpDate = (TextView) findViewById(R.id.txtExpDate);
        txtPercent = (TextView) findViewById(R.id.txtPercent);
        txtPercent.setTypeface(PageWerkzApp.roboRegular);
        txtBookProgress = (TextView)findViewById(R.id.txtDownlaodProgress);
        txtBookProgress.setTypeface(PageWerkzApp.roboRegular);
        btnDownload = (AppCompatButton) findViewById(R.id.btnDownload);
        btnDownload.setTypeface(PageWerkzApp.roboBold);
        imgBookCover = (ImageView) findViewById(R.id.imgThumbnail);
        pDownload = (ProgressBar) findViewById(R.id.pDownloadBar);
        btnCancel = (AppCompatButton) findViewById(R.id.btnbackBook);
        btnCancel.setTypeface(PageWerkzApp.roboMedium);
        btnCloseBook = (AppCompatButton) findViewById(R.id.btnCloseBook);
        btnCloseBook.setTypeface(PageWerkzApp.roboMedium);
        pBar = (ProgressBar) findViewById(R.id.pBar);
        downloadPanel = (RelativeLayout) findViewById(R.id.downloadPanel);
        descContainer=(RelativeLayout)findViewById(R.id.descContainer);
        userList = (RecyclerView)findViewById(R.id.userRecycler);
        txtExtractFail = (TextView) findViewById(R.id.txtExtractFail);

        txtClassName = (TextView) findViewById(R.id.txtClassName);
        txtBookInfo = (TextView)findViewById(R.id.txtBookInfo);
    }

    private void catchEvents() {
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network no action starts; a red snackbar with the connection message
                // is shown instead.
                if(Utality.isNetworkAvailable()) {
                    // Disabled to block repeat clicks. setCancelDownload, the UPDATE_BOOK success
                    // and playView's offline branch enable it again.
                    btnDownload.setEnabled(false);

                // Matches ignore case against the string resources, so the button's current label
                // is what selects download, re-download or update.
                if(btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_cap_download))) {
                    Timber.i("DOWNLOAD CLICKED111");
                    // The orientation is locked so a rotation cannot recreate the activity during
                    // the download. Cancel and update success unlock it.
                    OrientationUtils.lockOrientation(myDetailActivity);
                    File fileExits = new File(PageWerkzApp.getContentsDir() + book_dir);
                    // An existing folder means a copy is already extracted, so the shown version
                    // is compared with the one recorded in its version.txt.
                    if(fileExits.exists()) {
                        Timber.i("CURRENT" + txtVersion.getText().toString(), "RECENT" + readVersionfromBook());
                        String currentV = txtVersion.getText().toString().trim();
                        // readVersionfromBook adds a newline after each line and returns "" when
                        // the file cannot be read, so both sides are trimmed. For example, a file
                        // holding "3" gives "3\n", which trims to "3".
                        String recentV = readVersionfromBook().trim();
                        // The integer comparison below only logs; the decision that follows uses
                        // the trimmed string comparison.
                        try {
                            int currentVersion = Integer.parseInt(txtVersion.getText().toString());
                            int recentVersion = Integer.parseInt(recentV.trim());
                            Timber.e("CURRENT"+currentVersion);
                            Timber.e("RECENT"+recentVersion);
                            if (currentVersion == recentVersion) {
                                System.out.println("The two strings are the same.");
                            } else {
                                System.out.println("The two strings are NOT the same.");
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        // Same version: nothing is fetched. The activity calls its own onSuccess
                        // with "true", which runs updateBookForDevice as if a fresh extraction had
                        // succeeded.
                        if (currentV.equals(recentV)) {
                            Timber.i("ENTER OR NOTCHECK 111");
                            btnDownload.setVisibility(View.VISIBLE);
                            btnDownload.setText(getResources().getString(R.string.str_redownload));
                            btnDownload.setBackgroundResource(R.drawable.re_download_selector);
                            btnCancel.setText(getResources().getString(R.string.str_back));
                            downFlag = false;
                            callBack.onSuccess("true", CallBackSource.DOWNLOAD_BOOK);
                        }else{
                            Timber.i("ENTER OR NOTCHECK 222");
                            // The version differs, or version.txt was unreadable and gave "", so
                            // the book is downloaded again over the existing folder.
                            downloadPanel.setVisibility(View.VISIBLE);
                            pDownload.setVisibility(View.VISIBLE);
                            txtPercent.setVisibility(View.VISIBLE);
                            txtBookProgress.setVisibility(View.VISIBLE);
                            btnDownload.setVisibility(View.INVISIBLE);
                            myDetailActivity.downloadBook(bookID,Integer.parseInt(bookPosition),callBack);
                        }
                    }else{
                        // No folder yet, so this is a fresh download. The cancel button is shown
                        // and relabelled so it can stop the download.
                        downloadPanel.setVisibility(View.VISIBLE);
                        btnCancel.setVisibility(View.VISIBLE);
                        pDownload.setVisibility(View.VISIBLE);
                        txtPercent.setVisibility(View.VISIBLE);
                        txtBookProgress.setVisibility(View.VISIBLE);
                        btnDownload.setVisibility(View.INVISIBLE);
                        btnCancel.setText(getResources().getString(R.string.str_cancel_download));
                        myDetailActivity.downloadBook(bookID,Integer.parseInt(bookPosition),callBack);
                    }
                }
                else if(btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_redownload))){
                    // Re-download always fetches, with no version check.
                    Timber.i("RE-DOWNLOAD CLICKED222");
                    OrientationUtils.lockOrientation(myDetailActivity);
                    downloadPanel.setVisibility(View.VISIBLE);
                    btnCancel.setText(getResources().getString(R.string.str_cancel_download));
                    myDetailActivity.downloadBook(bookID,Integer.parseInt(bookPosition),callBack);
                }

                else if(btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_update_now))) {
                    Timber.i("UPDATE NOW CLICKED333");
                    OrientationUtils.lockOrientation(myDetailActivity);
                    downloadPanel.setVisibility(View.VISIBLE);
                        btnCancel.setText(getResources().getString(R.string.str_cancel_download));
                        pDownload.setVisibility(View.VISIBLE);
                        txtPercent.setVisibility(View.VISIBLE);
                    txtBookProgress.setVisibility(View.VISIBLE);
                    try {
                        // For an update, idClass is refreshed from the book JSON before fetching.
                        // If the key is missing, the exception is logged and the download still
                        // starts.
                        idClass = myBook.getString("idClass");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    myDetailActivity.downloadBook(bookID,Integer.parseInt(bookPosition),callBack);
                }
            }else{
                        Snackbar snack = Snackbar.make(mydetail, getString(R.string.str_connection), Snackbar.LENGTH_LONG);
                        View vi = snack.getView();
                        vi.setBackgroundColor(Color.parseColor("#f12923"));
                        TextView tv = (TextView) vi.findViewById(R.id.snackbar_text);
                        tv.setTextColor(Color.WHITE);
                        snack.show();
                    }
                }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shared reset path, also used when the space check fails during a download.
                setCancelDownload();
            }
        });

        btnCloseBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The activity finishes first, then the list of the screen it came from is
               // refreshed. Which list depends on whether isUpdate was supplied.
               finish();
                if(isUpdate==null) {
                    BookStoreActivity.setAdapter();
                }else {
                    ReadingRoomFragment.setAdapter();
                }
                // A download still in progress is cancelled, so its onCancel handler runs.
                if (downFlag) {
                    if(downloadclient!= null) {
                        downloadclient.cancelAllRequests(true);
                    }
                }
            }
        });
    }

    /**
     * Stops any running request and puts the screen back in its pre-download state: panel hidden,
     * button re-enabled and shown, progress texts cleared, bar at 0, orientation unlocked.
     */
    private void setCancelDownload() {
        downFlag = false;
        // downloadclient is only created by downloadBook; before any download there is nothing to
        // cancel.
        if (downloadclient != null) {
            downloadclient.cancelAllRequests(true);
        }
        btnDownload.setEnabled(true);
        OrientationUtils.unlockOrientation(myDetailActivity);
        Timber.e("CHECK BUTTON" + btnDownload.getText().toString());
        downloadPanel.setVisibility(View.INVISIBLE);
        btnCancel.setVisibility(View.GONE);
        btnDownload.setVisibility(View.VISIBLE);
        txtExtractFail.setVisibility(View.INVISIBLE);
        txtPercent.setText("");
        txtBookProgress.setText("");
        pDownload.setProgress(0);
    }

    //check whether archieve or delete book
    private void checkforArchive(String bookID) {
        String PATH = PageWerkzApp.getSyncDir() + "settings/";

        FilenameFilter dbFileFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // Only SQLite files ending in ".db" count as user databases.
                return name.endsWith(".db");
            }
        };

        File[] listFile = new File(PATH).listFiles(dbFileFilter);
        ArrayList<File> listAllDBFileAfterRemove = new ArrayList<File>(listFile.length);
        listAllDBFileAfterRemove.addAll(Arrays.asList(listFile));

        for (int i = 0; i < listAllDBFileAfterRemove.size(); i++) {
            Timber.e("EQUALLLL" + listAllDBFileAfterRemove.get(i).getName(), "CURRENT" + PageWerkzApp.getUserID() + ".db");
            // The current user's own database is dropped from the list, so only other users on the
            // device are counted.
            if (listAllDBFileAfterRemove.get(i).getName().equalsIgnoreCase(PageWerkzApp.getUserID() + ".db")) {
                listAllDBFileAfterRemove.remove(i);
            }
        }

        int countBookFound = 0;
        for (int i = 0; i < listAllDBFileAfterRemove.size(); i++) {

            File dbFile = new File(PATH + listAllDBFileAfterRemove.get(i).getName());
            Timber.e("DB NAME" + PATH + listAllDBFileAfterRemove.get(i).getName());
            SQLiteDatabase myDB = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            try {
                // Every database that has at least one row for the book adds one to the count,
                // however many rows it holds.
                Cursor cursor = myDB.rawQuery("SELECT * FROM books WHERE idBook=?", new String[]{bookID});
                Timber.e("CURSOR COUNT" + cursor.getCount());
                if (cursor.getCount() > 0) {
                    countBookFound = countBookFound + 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                myDB.close();
            }
        }
        Timber.e("DEL COUNT" + countBookFound);

        // Both branches mark the book archived; only the zero-count branch goes on to delete it.
        if (countBookFound > 0) {
            PageWerkzApp.setAsArchieve(bookID);
        } else {
            Timber.e("DEL COUNT IN method" + countBookFound);
            PageWerkzApp.setAsArchieve(bookID);
            PageWerkzApp.deleteBook(bookID);
        }
    }

    @Override
    public void onStart(String result, CallBackSource callBackSource) {
        // Only the download's start shows the progress text and bar; other sources are ignored
        // here.
        if (callBackSource == CallBackSource.DOWNLOAD_BOOK) {
            Timber.e("DOWNLOAD BOOKON START");
            txtBookProgress.setVisibility(View.VISIBLE);
            txtPercent.setVisibility(View.VISIBLE);
            pDownload.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSuccess(String result, CallBackSource callBackSource) {
        if (callBackSource == CallBackSource.DOWNLOAD_BOOK){
            Timber.e("GOT NEW OBJJJ" + result);
            // The result is the extraction flag as text. "true" goes on to updateBookForDevice,
            // whose reply comes back as UPDATE_BOOK.
            if (result.equalsIgnoreCase("true")) {
                PageWerkzApp.updateBookForDevice(bookID,this);
            } else {
                // A failed extraction deletes the partial folder, shows the extract-failure
                // message and hides the download panel.
                PageWerkzApp.recursiveDelete(new File(PageWerkzApp.getContentsDir() + "/" + book_dir));
                //Unable to Extract File
                txtExtractFail.setVisibility(View.VISIBLE);
                downloadPanel.setVisibility(View.INVISIBLE);
            }
        }else if (callBackSource==CallBackSource.GET_BOOK_BY_ID){

            try {
                myBook = new JSONObject(result);
                txtBookName.setText(myBook.getString("Book"));
                txtVersion.setText(myBook.getString("Version"));
                txtBookSize.setText(myBook.getString("Size").replaceAll("[^\\d.]", ""));
                txtPages.setText(myBook.getString("NumPages"));
                thumbnailImg = myBook.getString("Thumbnail");
                String color = myBook.getString("Color");
                mydetail.setBackgroundColor(Color.parseColor(PageWerkzApp.getColorBottom(Integer.parseInt(color))));
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    this.getWindow().setStatusBarColor(Color.parseColor(PageWerkzApp.getColorBottom(Integer.parseInt(color))));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if (callBackSource == CallBackSource.UPDATE_BOOK){
            Timber.e("YAY U HAVE UPDATEDCHEERS");
            btnDownload.setEnabled(true);
            txtBookProgress.setVisibility(View.INVISIBLE);
            txtPercent.setVisibility(View.INVISIBLE);
            pDownload.setVisibility(View.INVISIBLE);
            downloadPanel.setVisibility(View.INVISIBLE);
            btnDownload.setText(getResources().getString(R.string.str_redownload));
            btnDownload.setBackgroundResource(R.drawable.re_download_selector);
            btnDownload.setVisibility(View.GONE);
            btnCancel.setText(getResources().getString(R.string.str_close));
            btnCancel.setVisibility(View.INVISIBLE);
            btnCloseBook.setVisibility(View.VISIBLE);
            downFlag = false;
            OrientationUtils.unlockOrientation(myDetailActivity);
            // saveBook must run while myBook still holds the current book. The version file is
            // written from txtVersion, which GET_BOOK_BY_ID may have updated.
            saveBook();
            writeVersionToBookContent(txtVersion.getText().toString(), book_dir);
            // The account screen's book count is refreshed once the rows are saved.
            AccountFragment.setBookCount();
        }else if (callBackSource == CallBackSource.STUDENTS){
                try {
                    pBar.setVisibility(View.INVISIBLE);
                    // The result must be a JSON array of users; a parse failure is logged and the
                    // progress bar stays hidden.
                    showUsers(new JSONArray(result));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Lays the users out as a grid: 3 columns with 5 px spacing on phones, 5 columns with 10 px on
     * tablets. The adapter gets the raw book JSON and the class ID from the intent.
     */
    public void showUsers(JSONArray users){
        int gridColumn =3;
        int margin = 5;
        if(PageWerkzApp.isTablet()){
            gridColumn = 5;
            margin = 10;
        }
        manager = new GridLayoutManager(PageWerkzApp.getAppContext(),gridColumn,LinearLayoutManager.VERTICAL,false);
        userList.addItemDecoration(new GridSpacingItemDecoration(gridColumn, margin, true));
        userList.setLayoutManager(manager);
        userAdapter = new UserAdapter(this,users,getIntent().getStringExtra("BOOK JSON OBJECT"));
        userAdapter.setClassID(getIntent().getStringExtra("CLASS_ID"));
        userList.setAdapter(userAdapter);
    }

    /**
     * Writes the version to an app-private version.txt through openFileOutput, then moves it into
     * the book folder. This relies on getAppFilesDir naming the directory openFileOutput writes
     * to. Later version checks on download clicks read the file back.
     */
    private void writeVersionToBookContent(String version, String book_dir) {
        try {
            FileOutputStream fOut = openFileOutput("version.txt", MODE_PRIVATE);
            OutputStreamWriter osw = new OutputStreamWriter(fOut);
            // Write the string to the file
            osw.write(version);
            osw.close();
            // Create the path of source file path
            File file = new File(PageWerkzApp.getAppFilesDir() + "/version.txt");
            // create the destination file path
            File file2 = new File(PageWerkzApp.getContentsDir() + book_dir + "/version.txt");
            // move the .txt file into the book's folder
            Utality.moveFile(file, file2);
        } catch (IOException e) {
            Timber.e("Fail Unable to write to the version.txt file.");
        }
    }

    /**
     * The error code is an HTTP status as text: "0" means no response, and "999" comes from the
     * space check in downloadBook. Any code not listed shows nothing, and 500 shares the
     * bad-gateway message with 502 and 504.
     */
    @Override
    public void onFailure(String errorCode, CallBackSource callBackSource) {

        if (callBackSource == CallBackSource.DOWNLOAD_BOOK){
            switch (errorCode) {
                case "0":
                    showSnack(getString(R.string.str_socket_timeout));
                    break;
                case "400":
                    showSnack(getString(R.string.str_bad_request));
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
                case "999":
                    showSnack(getString(R.string.str_not_enough_space));
                    break;
            }

        } else if (callBackSource == CallBackSource.DOWNLOAD_COVER) {
            // A failed cover download is retried at once with the same thumbnail and position, and
            // each new failure retries again.
            PageWerkzApp.downloadCover(thumbnailImg, Integer.parseInt(bookPosition), callBack);
        }else if (callBackSource == CallBackSource.UPDATE_BOOK){
            // Update failures use the same messages as downloads, without the "999" space case.
            switch (errorCode) {
                case "0":
                    showSnack(getString(R.string.str_socket_timeout));
                    break;
                case "400":
                    showSnack(getString(R.string.str_bad_request));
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
            }
        }
    }

    @Override
    public void onProgress(long progress, long total, String position, CallBackSource callBackSource) {
        // Turns byte counts into a percent and a size text, sets downFlag and hides the close
        // button so the activity cannot be left mid-download.
        if (callBackSource == CallBackSource.DOWNLOAD_BOOK) {
            // Integer percent: 3,145,728 of 10,485,760 bytes gives 314,572,800 / 10,485,760 = 30.
            // A total of zero would throw ArithmeticException here.
            long pro = 100 * progress / total;
            // progress / 1024 is long division before the cast, so kilobytes are whole numbers.
            // For example, 1,048,576 of 10,485,760 bytes shows "1024.0 KB/10.00 MB".
            String progressVar = String.valueOf((float) (progress / 1024)) + " KB" + "/" + String.format("%.2f",((float) total / 1048576)) + " MB";
            float progress_kb = (progress / 1024);
            float total_kb = ((float) total / 1048576);
            // Past 2048 KB both sides are shown in MB. For example, 3,145,728 bytes is 3072 KB,
            // which gives "3.00 MB/10.00 MB".
            if(progress_kb > 2048){
                progressVar = String.format("%.2f", progress_kb/1024) + " MB/" + String.format("%.2f", total_kb) + " MB";
            }
            btnDownload.setVisibility(View.INVISIBLE);
            txtPercent.setVisibility(View.VISIBLE);
            txtPercent.setText(getResources().getString(R.string.str_downloading) + pro + "%");
            downFlag = true;
            txtBookProgress.setVisibility(View.VISIBLE);
            txtBookProgress.setText(progressVar);
            Timber.i("PROGRESS" + progressVar);
            pDownload.setVisibility(View.VISIBLE);
            // The bar's maximum is the raw byte total cast to int, and its progress is the byte
            // count.
            pDownload.setMax((int) total);
            pDownload.setProgress(Integer.parseInt("" + progress));
            btnCloseBook.setVisibility(View.INVISIBLE);
        }else if (callBackSource == CallBackSource.UPDATE_BOOK){
            Timber.i("UPDATINGPLZ PLZ");
            // During the update step the cancel button is hidden, so that stage cannot be
            // interrupted.
            btnCancel.setVisibility(View.INVISIBLE);
        }else if(callBackSource==CallBackSource.STUDENTS){
            pBar.setVisibility(View.VISIBLE);
    }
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

    /**
     * Removes the book off the UI thread behind a progress dialog. checkforArchive decides between
     * archive and delete; then the button label is reset, both book lists are refreshed on the UI
     * thread, and the activity finishes.
     */
    protected class RemoveTask extends AsyncTask<Void, Integer, Void> {
        private ProgressDialog dialog;
        public RemoveTask(LiveBookDetailActivity myDetailActivity) {
            dialog = new ProgressDialog(myDetailActivity);
        }

        @Override
        protected void onPreExecute() {

            dialog.setMessage("Removing Book, Please wait...");
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // The dialog is dismissed before finishing so it does not outlive its activity window.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (dialog != null) {
                dialog = null;
            }
            myDetailActivity.finish();

        }

        @Override
        protected Void doInBackground(Void... params) {
            checkforArchive(bookID);
            myDetailActivity.runOnUiThread(new Runnable() {
                public void run() {
                    btnDownload.setText(getString(R.string.str_cap_download));
                    btnDownload.setBackgroundResource(R.drawable.download_selector);
                    ReadingRoomFragment.setAdapter();
                    BookStoreActivity.setAdapter();
                }
            });
            myDetailActivity.finish();
            return null;
        }
    }

    /**
     * Sends an authenticated GET for the book archive with a 60-second timeout. The response is
     * written to a file, extracted, and each stage is reported to callBack under DOWNLOAD_BOOK.
     */
    public void downloadBook(final String id, final int position, final CallBackAPI callBack) {

        String url = PageWerkzApp.getUrlBook(id);
        downloadclient = new AsyncHttpClient();
        downloadclient.setTimeout(60000);

        RequestParams params = new RequestParams();

        String username = PageWerkzApp.getUsername();
        String password = PageWerkzApp.getToken();
        String api = PageWerkzApp.getApiKey();
        // The credentials go in custom headers: the user name, the session token under "PASSWORD",
        // the API key and the device user agent.
        Header header[] = new Header[4];
        header[0] = new BasicHeader("USERNAME", username);
        header[1] = new BasicHeader("PASSWORD", password);
        header[2] = new BasicHeader("APIKEY", api);
        header[3] = new BasicHeader("x-user-agent", DeviceInfo.getUserAgent());
        downloadclient.setUserAgent(DeviceInfo.getUserAgent());
        try {
            downloadclient.get(this, url, header, params, new FileAsyncHttpResponseHandler(PageWerkzApp.getAppContext()) {

                @Override
                public void onStart() {

                   callBack.onStart("Start", CallBackSource.DOWNLOAD_BOOK);
                    Timber.i("Download BookStart");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    Timber.i("Download BookSuccess");
                    // The archive is extracted into the app files directory, and nothing happens
                    // if that directory is missing.
                    File destinationFolder = new File(PageWerkzApp.getAppFilesDir());
                    Timber.i("DIR" + destinationFolder.toString());
                    if (destinationFolder.exists()) {
                        try {
                            String path = PageWerkzApp.getContentsDir() + book_dir;
                            File bookFolder = new File(path);
                            // Any old copy of the book folder is deleted before extraction, so no
                            // files from an earlier version remain.
                            if (bookFolder.exists()) {
                                PageWerkzApp.recursiveDelete(bookFolder);
                            }

                            boolean flag = Utality.extract(file, destinationFolder);

                            Timber.i("DownloadExtract Success");
                            // The downloaded archive is deleted after extraction, whichever way
                            // extraction went.
                            file.getCanonicalFile().delete();
                            Timber.i("DownloadDeleted cache file");
                            Timber.e("BBBBBBSUCCESSFUUULLL");
                            // An extra download record is sent only when the app's CarrotZ flag is
                            // the string "true".
                            if(PageWerkzApp.getCarrotZFlag().equals("true")){
                                PageWerkzApp.insertBookDownload(id);
                            }

                            // The flag becomes "true" or "false" here, and onSuccess uses it to
                            // choose between updateBookForDevice and cleanup.
                            callBack.onSuccess(flag + "", CallBackSource.DOWNLOAD_BOOK);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    // The HTTP status goes on as text, so onFailure can map it to a message.
                    callBack.onFailure(Integer.toString(statusCode), CallBackSource.DOWNLOAD_BOOK);
                }

                @Override
                public void onCancel() {
                    Timber.e("ON CANCELCALLED");
                    // Restores the label and background that match the action that was cancelled.
                    // The close button comes back only after a cancelled first download; any other
                    // label becomes re-download.
                    if(btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_update_now))){
                        btnDownload.setText(getResources().getString(R.string.str_update_now));
                        btnDownload.setBackgroundResource(R.drawable.update_selector);
                    }else if(btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_cap_download))){
                        btnDownload.setText(getResources().getString(R.string.str_cap_download));
                        btnDownload.setBackgroundResource(R.drawable.download_selector);
                        btnCloseBook.setVisibility(View.VISIBLE);
                    }else {
                        btnDownload.setText(getResources().getString(R.string.str_redownload));
                        btnDownload.setBackgroundResource(R.drawable.re_download_selector);
                    }
                    btnDownload.setVisibility(View.VISIBLE);
                    super.onCancel();
                }

                @Override
                public void onRetry(int retryNo) {
                    super.onRetry(retryNo);
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    // Free space is checked against the full size on every progress tick. Once it
                    // is short, "999" is reported and the download is cancelled through the same
                    // reset used by the cancel button.
                    if (Utality.checkEnoughSpace(totalSize)) {
                        callBack.onProgress(bytesWritten, totalSize, Integer.toString(position), CallBackSource.DOWNLOAD_BOOK);
                    } else {
                       // not enough space
                        callBack.onFailure("999", CallBackSource.DOWNLOAD_BOOK);
                        setCancelDownload();
                    }
                }

                @Override
                public void onFinish() {
                    Timber.i("Download BookFinish");
                }
            });
        } catch (Exception ex) {
            Timber.i("Error" + ex.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        Timber.e("DOWNLOAD FLAG" + downFlag);
        // While a download is in progress the back press is consumed and nothing happens.
        // Otherwise the calling list is refreshed, as with the close button.
        if(downFlag != true ) {
            finish();
            if (isUpdate == null) {
                BookStoreActivity.setAdapter();
            } else {
                ReadingRoomFragment.setAdapter();
            }
            super.onBackPressed();
        }else{
            return;
        }
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        playView(isConnected);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is registered on every resume and unregistered in onPause, so
        // registrations stay paired across the lifecycle.
        connectivityReceiver = new ConnectivityReceiver();
        connectivityReceiver.setConnectivityReceiverListener(this);
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectivityReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(connectivityReceiver);
    }

    /**
     * Acts only while a download is in progress. Regaining the network keeps the download panel
     * shown. Losing it cancels the request, restores the button label and background, resets the
     * progress widgets and shows a red "download unsuccessful" snackbar.
     */
    private void playView(boolean isConnected) {
        if (downFlag) {
            if (isConnected) {
                downloadPanel.setVisibility(View.VISIBLE);
                btnDownload.setVisibility(View.INVISIBLE);
                btnCancel.setText(getString(R.string.str_cancel));
                downFlag = true;
            } else {
                downFlag = false;
                // downloadclient is not null here, because downFlag only becomes true from
                // progress ticks of a request that downloadBook created.
                downloadclient.cancelAllRequests(true);
                btnDownload.setEnabled(true);
                Timber.e("CHECK BUTTON" + btnDownload.getText().toString());
                if (btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_cap_update))) {
                    btnDownload.setText(getResources().getString(R.string.str_cap_update));
                    btnDownload.setBackgroundResource(R.drawable.update_selector);
                } else if (btnDownload.getText().toString().equalsIgnoreCase(getResources().getString(R.string.str_cap_download))) {
                    btnDownload.setText(getResources().getString(R.string.str_cap_download));
                    btnDownload.setBackgroundResource(R.drawable.download_selector);
                } else {
                    btnDownload.setText(getResources().getString(R.string.str_redownload));
                    btnDownload.setBackgroundResource(R.drawable.re_download_selector);
                }
                    btnDownload.setVisibility(View.VISIBLE);
                downloadPanel.setVisibility(View.INVISIBLE);
                btnCancel.setText(getResources().getString(R.string.str_back));
                txtExtractFail.setVisibility(View.INVISIBLE);
                txtPercent.setText("");
                txtBookProgress.setText("");
                pDownload.setProgress(0);
                Snackbar snack = Snackbar.make(mydetail, getString(R.string.str_download_unsuccessful), Snackbar.LENGTH_LONG);
                View vi = snack.getView();
                vi.setBackgroundColor(Color.parseColor("#f12923"));
                TextView tv = (TextView) vi.findViewById(R.id.snackbar_text);
                tv.setTextColor(Color.WHITE);
                snack.show();
            }
        }
    }
    /**
     * Opens the details with a shared-element transition from spreview, whose transition name is
     * the app name string. The position is passed as text, and leaving out isUpdate routes
     * refreshes to BookStoreActivity.
     */
    public static void launch(Activity activity,int position, View spreview, String bookObject) {
        Intent intent = new Intent(activity, LiveBookDetailActivity.class);
        intent.putExtra("BOOK JSON OBJECT", bookObject);
        intent.putExtra("position", ""+position);
        activity.startActivity(intent,
                ActivityOptions.makeSceneTransitionAnimation(activity, spreview,activity.getString(R.string.str_app_name)).toBundle());
    }

    /**
     * Same as the other launch but also passes isUpdate, which routes refreshes to
     * ReadingRoomFragment and changes how initUI reads the flags.
     */
    public static void launch(Activity activity,int position, View spreview, String bookObject,String isUpdate) {
        Intent intent = new Intent(activity, LiveBookDetailActivity.class);
        intent.putExtra("BOOK JSON OBJECT", bookObject);
        intent.putExtra("position", ""+position);
        intent.putExtra("isUpdate", isUpdate);
        activity.startActivity(intent,
                ActivityOptions.makeSceneTransitionAnimation(activity, spreview,activity.getString(R.string.str_app_name)).toBundle());
    }

    /**
     * Reads version.txt from the book folder, adding a newline after every line, so callers must
     * trim. A missing or unreadable file returns "".
     */
    private String readVersionfromBook() {
        File dir = new File(PageWerkzApp.getContentsDir() + book_dir);
        File file = new File(dir, "version.txt");

        String text = "";

        StringBuilder sb = new StringBuilder();
        String line;
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        Timber.i("CHECK L" + sb.length());
        Timber.i("CHECK S" + sb.toString().length());
        Timber.i("CHECK R" + sb.toString().trim().length());
        text = sb.toString();
        return text;
    }

    /**
     * Writes the book into the current user's database as one row per entry in its Classes array,
     * using replace-on-conflict so existing rows are overwritten. If any required key is missing,
     * nothing is inserted. Either way, removeBookinLocalCache then runs.
     */
    private void saveBook() {

        SQLiteDatabase db = null;
        Timber.e("INIT BOOK SAVECHECKING");
        Timber.i("MY BOOK" + myBook.toString());

        try {

            String bookID = myBook.getString("idBook");
            String bookName = myBook.getString("Book");
            String version = myBook.getString("Version");
            String url = myBook.getString("Url");
            String color = myBook.getString("Color");
            String imageUrl = myBook.getString("ImageUrl");
            String thumbnail = myBook.getString("Thumbnail");
            String numPages = myBook.getString("NumPages");
            String visibality = myBook.getString("Visibality");
            String md5 = myBook.getString("MD5");
            String releaseDate = myBook.getString("ReleaseDate");
            String size = myBook.getString("Size");
            String description = myBook.getString("Description");
            String versionReleaseDate = myBook.getString("VersionReleaseDate");
            String onlineRequired = myBook.getString("OnlineRequired");
            String mobileSupport = myBook.getString("MobileSupport");
            int readingMode = myBook.getInt("ReadingMode");
            int fullScreenMode = myBook.getInt("FullscreenMode");
            String classObj = myBook.getString("Classes");
            String DB_PATH = PageWerkzApp.getSyncDir() + "settings/" + PageWerkzApp.getUserID() + ".db";
            Timber.e("TipTap");
            Timber.e("DB Path" + DB_PATH + "***");
            db = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            try {

                JSONArray classes = new JSONArray(classObj);
                for (int i = 0; i < classes.length(); i++) {
                    ContentValues cv = new ContentValues();
                    cv.put("idBook", bookID);
                    cv.put("Book", bookName);
                    cv.put("Version", version);
                    cv.put("Url", url);
                    cv.put("Color", color);
                    cv.put("ImageUrl", imageUrl);
                    cv.put("Thumbnail", thumbnail);
                    cv.put("NumPages", numPages);
                    cv.put("Visibality", visibality);
                    cv.put("MD5", md5);
                    // Fixed values mark the saved book as a full, current copy: width 150, no
                    // update pending, not an update and not a sample.
                    cv.put("Width", "150");
                    cv.put("ReleaseDate", releaseDate);
                    cv.put("UpdateAvailable", "0");
                    cv.put("size", size);
                    cv.put("Description", description);
                    cv.put("VersionReleaseDate", versionReleaseDate);
                    cv.put("isUpdate", "0");
                    cv.put("isSample", "false");
                    cv.put("OnlineRequired", onlineRequired);
                    cv.put("MobileSupport", mobileSupport);
                    cv.put("ReadingMode", String.valueOf(readingMode));
                    cv.put("FullscreenMode", fullScreenMode);
                    String classNsme = classes.getJSONObject(i).getString("name");
                    String classId = classes.getJSONObject(i).getString("idClass");
                    // A book-level Expiry, when present, overrides each class's own endDate in
                    // every row.
                    if (myBook.has("Expiry")) {
                        cv.put("endDate", myBook.getString("Expiry"));
                    } else {
                        cv.put("endDate", classes.getJSONObject(i).getString("endDate"));
                    }
                    cv.put("ClassName", classNsme);
                    cv.put("idClass", classId);
                    db.insertWithOnConflict("books", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    Timber.e("BOOK INSERTED");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        // Runs even when saving failed, so the book always leaves the in-memory new-book and
        // update lists.
        removeBookinLocalCache();
    }

    /**
     * Drops every entry with this idBook from PageWerkzApp's new-book and update JSON arrays, then
     * refreshes the reading room's new-books adapter if it exists. The update list is only scanned
     * when the new-book list is not null.
     */
    private void removeBookinLocalCache() {

        try {
            if (PageWerkzApp.newBooks != null) {
                for (int i = 0; i < PageWerkzApp.newBooks.length(); i++) {
                    if (PageWerkzApp.newBooks.getJSONObject(i).getString("idBook").equalsIgnoreCase(bookID)) {
                        PageWerkzApp.newBooks.remove(i);
                    }
                }
                Timber.i("REMOVED BOOKS" + PageWerkzApp.newBooks.toString());

                for (int i = 0; i < PageWerkzApp.updateBooks.length(); i++) {
                    if (PageWerkzApp.updateBooks.getJSONObject(i).getString("idBook").equalsIgnoreCase(bookID)) {
                        PageWerkzApp.updateBooks.remove(i);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (ReadingRoomFragment.newBooksAdapter != null) {
            ReadingRoomFragment.newBooksAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Shows a red, full-width snackbar at the top of the root view. The cast assumes the snackbar
     * view's layout params are FrameLayout params.
     */
    public void showSnack(String message)
    {

        Snackbar snack = Snackbar.make(mydetail, message, Snackbar.LENGTH_LONG);
        View vi = snack.getView();
        FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)vi.getLayoutParams();
        params.width= FrameLayout.LayoutParams.MATCH_PARENT;
        params.gravity= Gravity.TOP|Gravity.CENTER_HORIZONTAL;
        vi.setBackgroundColor(Color.parseColor("#fe003c"));
        vi.setLayoutParams(params);
        snack.show();
    }
}
