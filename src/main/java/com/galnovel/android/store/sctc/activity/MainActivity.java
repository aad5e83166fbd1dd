/*
 * Hosts the app's main tabbed screen and runs start-up checks before showing it. onCreate sets up
 * crash reporting and the PageWerkzApp state, shows any stored update prompt, and schedules a
 * daily update-check job. When no update type is stored it also asks the server for one, and on
 * first launch it opens PagerActivity. It then builds four fragments in a fixed order, and
 * setupViewPager and setupTabIcons pick which of them become tabs from the login token,
 * ONE_TIME_LOGIN, user type, tablet check and feature flags. The static activity and viewPager
 * fields let other code reach this instance, and resetTabs, disableTabs and enableTabs rebuild or
 * hide the tabs later.
 */
package com.galnovel.android.store.sctc.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.test.espresso.idling.CountingIdlingResource;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;
import com.galnovel.android.store.sctc.R;
import com.galnovel.android.store.sctc.adapter.TabsPagerAdapter;
import com.galnovel.android.store.sctc.fragment.AccountFragment;
import com.galnovel.android.store.sctc.fragment.ReadingRoomFragment;
import com.galnovel.android.store.sctc.fragment.ReviewFragment;
import com.galnovel.android.store.sctc.livebook.livebookfragment.LiveBookFragment;
import com.galnovel.android.store.sctc.services.UpdateCheckerJobServices;
import com.galnovel.android.store.sctc.utils.ExtractAsyncTask;
import com.galnovel.android.store.sctc.utils.NonSwipeableViewPager;
import com.galnovel.android.store.sctc.utils.UpdateCheckerFragment;
import com.galnovel.android.store.sctc.utils.Utality;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.DeviceInfo;
import com.galnovel.library.PageWerkzApp;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import static com.galnovel.library.PageWerkzApp.ONE_TIME_LOGIN;
import static com.galnovel.library.PageWerkzApp.isTablet;
import static com.galnovel.library.PageWerkzApp.tabs;

public class MainActivity extends AppCompatActivity {
    /**
     * Set in onCreate and read by the static setStatusBarColor, so that method only works after an
     * instance has been created.
     */
    public static MainActivity activity;
    /**
     * Loader id passed to initLoader; if a loader with this id already exists, LoaderManager
     * reuses it instead of creating a new extraction.
     */
    private final int EXTRACT_LOADER_ID = 100;
    /**
     * Index order matters: 0 reading room, 1 account, 2 live book, 3 review, matching the indexes
     * of the tabs array used when pages are added.
     */
    private final List<Fragment> fragmentList = new ArrayList<>();
    /**
     * Replaced by setupViewPager and resetTabs, so it always refers to the adapter most recently
     * built, which is the one getCurrentFragment reads.
     */
    public TabsPagerAdapter tabAdapter;
    /**
     * Held in a field so the callbacks object, and the progress dialog it owns, stays referenced
     * after initLoader returns.
     */
    LoaderManager.LoaderCallbacks<Boolean> loaderCallbacks;
    /**
     * Espresso idling resource named "LOGIN_DATA"; the getter and setter let a test read it or put
     * its own in place.
     */
    CountingIdlingResource idlingResource=new CountingIdlingResource("LOGIN_DATA");
    public CountingIdlingResource getIdlingResource() {
        return idlingResource;
    }
    public void setIdlingResource(CountingIdlingResource idlingResource) {
        this.idlingResource = idlingResource;
    }
    private TabLayout tabLayout;
    private ReadingRoomFragment oneFragment;
    private AccountFragment twoFragment;
    private ReviewFragment threeFragment;
    private LiveBookFragment liveBookFragment;
    /**
     * Static so code outside this activity can reach the pager; it refers to the pager of the last
     * MainActivity whose onCreate ran.
     */
    public static ViewPager viewPager;
    /**
     * Looks up the adapter page at the pager's current index, so it needs onCreate to have set
     * both tabAdapter and viewPager.
     */
    public Fragment getCurrentFragment() {
        return tabAdapter.getItem(viewPager.getCurrentItem());
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Crashlytics is initialized before the user email and name are attached, so crash reports
        // carry the PageWerkzApp username and user ID.
        Fabric.with(this, new Crashlytics());
        Crashlytics.setUserEmail(PageWerkzApp.getUsername());
        Crashlytics.setUserName(PageWerkzApp.getUserID());
        // The static reference is stored before PageWerkzApp is given this activity and
        // initialized.
        activity = this;
        PageWerkzApp.setMainActivity(MainActivity.this);
        PageWerkzApp.initApp();
        // Phones are locked to portrait; tablets keep whatever orientation the system allows.
        if (!PageWerkzApp.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Shows an update dialog straight away if an earlier check already stored an update type
        // of 2 or 3.
        checkClientUpdate();
        prepareJobScheduler();
        // With -1 stored, the server is asked for update info, and the result is written through
        // the PageWerkzApp setters.
        if (PageWerkzApp.getUpdateType() == -1) {
            PageWerkzApp.checkClientUpdate(DeviceInfo.getAppVersion(), new CallBackAPI() {
                @Override
                public void onStart(String s, CallBackSource callBackSource) {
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

                @Override
                public void onProgress(long l, long l1, String s, CallBackSource callBackSource) {
                }

                @Override
                public void onSuccess(String s, CallBackSource callBackSource) {
                    // Only a body starting with "{" is parsed as JSON; anything else, including
                    // null, leaves the stored update data unchanged.
                    if (s != null && s.startsWith("{")) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // Each getter throws JSONException on a missing or wrong-typed key, so
                            // values set before the failing key stay stored and the rest are
                            // skipped.
                            PageWerkzApp.setUpdateType(jsonObject.getInt("updateType"));
                            PageWerkzApp.setLatestVersion(jsonObject.getString("version"));
                            PageWerkzApp.setPlayStoreUrl(jsonObject.getString("url"));
                            PageWerkzApp.setChangeLog(jsonObject.getString("changelog"));
                            PageWerkzApp.setMinimumVersion(jsonObject.getString("minimum"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(String s, CallBackSource callBackSource) {
                }
            });
            // Runs again right after the request is issued and uses whatever update type is stored
            // at that moment.
            checkClientUpdate();
        }
        // When the first-launch flag is not "yes", the device's Android ID is saved as the UUID
        // and the intro pager is opened. finish() only asks for this activity to close, so the
        // rest of onCreate still runs.
        if (!PageWerkzApp.getFirstTimeLunch().equalsIgnoreCase("yes")) {
            PageWerkzApp.setUUID(DeviceInfo.getAndroidID());
            startActivity(new Intent(this, PagerActivity.class));
            this.finish();
        }
        // Both book save times are cleared at every creation of this screen.
        PageWerkzApp.setNewBooksSaveTime("");
        PageWerkzApp.setReadBooksSaveTime("");
        oneFragment = new ReadingRoomFragment();
        twoFragment = new AccountFragment();
        threeFragment = new ReviewFragment();
        liveBookFragment = new LiveBookFragment();
        fragmentList.add(oneFragment);
        fragmentList.add(twoFragment);
        fragmentList.add(liveBookFragment);
        fragmentList.add(threeFragment);
        // The layout's pager is a NonSwipeableViewPager, so the cast succeeds; it is then stored
        // in the plain ViewPager field.
        viewPager = (NonSwipeableViewPager) findViewById(R.id.viewpager);
        // Must run after fragmentList is filled, because setupViewPager picks pages from it by
        // index.
        setupViewPager(viewPager);
        viewPager.setPageTransformer(false, new FadePageTransformer());
        tabLayout = (TabLayout) findViewById(R.id.tabs_main);
        // tabAdapter is the adapter that setupViewPager attached to the pager.
        tabAdapter = (TabsPagerAdapter) viewPager.getAdapter();
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#3F51B5"));
        // An indicator height of 0 hides the selected-tab underline.
        tabLayout.setSelectedTabIndicatorHeight(0);
        viewPager.setCurrentItem(0);
        tabLayout.invalidate();
        // The tabs are built again on this notice, so their icons are set after it.
        tabAdapter.notifyDataSetChanged();
        setupTabIcons();
        // Runs last, after the tabs exist, because it may show a progress dialog over this screen.
        checkLibSync();
    }


    /**
     * Runs only when the stored app version is neither "2.5.7" nor empty. It copies main.zip from
     * the assets into the library folder and hashes it with MD5. When the stored library hash is
     * non-empty and differs from that MD5, it starts extraction. If the copy or hashing throws,
     * assetsHASH stays empty. An empty stored version skips the whole block, so it stays empty.
     */
    private void checkLibSync() {
        String appVersion = PageWerkzApp.getAppVersion();
        if (!appVersion.equals("2.5.7") && !appVersion.equals("")) {
            String libHASH = Utality.readHashforLibrary();
            String assetsHASH = "";
            try {
                PageWerkzApp.copyFileFromAssets("main.zip", new File(PageWerkzApp.getLibraryDir() + "/main.zip"));
                assetsHASH = Utality.generateMD5forLib();
            }catch (Exception e){
                e.printStackTrace();
            }

            if (!libHASH.equals(assetsHASH)&&!libHASH.equals("")) {
                extractLibAysncLoader();
            }

            // Writing "2.5.7" makes later launches skip this check until the stored version
            // changes again.
            PageWerkzApp.setAppVersion("2.5.7");
        }
    }

    /**
     * Extracts the library through a Loader, so the work is tied to this activity and runs behind
     * a progress dialog that cannot be cancelled.
     */
    private void extractLibAysncLoader() {
        loaderCallbacks = new LoaderManager.LoaderCallbacks<Boolean>() {
            // One dialog per callbacks object; it is shown when the loader is created and
            // dismissed when the loader finishes or is reset.
            ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);

            @Override
            public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                progressDialog.setTitle("Extracting..");
                progressDialog.setMessage("Extracting library");
                progressDialog.show();
                progressDialog.setCancelable(false);
                return new ExtractAsyncTask(MainActivity.this);
            }

            @Override
            public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
                // The Boolean result is not checked; the dialog is dismissed whether extraction
                // succeeded or not.
                progressDialog.dismiss();
            }

            @Override
            public void onLoaderReset(Loader<Boolean> loader) {
                progressDialog.dismiss();
            }
        };
        getSupportLoaderManager().initLoader(EXTRACT_LOADER_ID, null, loaderCallbacks);
    }

    /**
     * Picks the dialog from the stored update type: 2 shows an optional update, 3 forces it, and
     * any other value, including 0, -1 and 1, shows nothing.
     */
    private void checkClientUpdate() {
        int updateType = PageWerkzApp.getUpdateType();
        String changeLog = PageWerkzApp.getChangeLog();
        String latestVersion = PageWerkzApp.getLatestVersion();
        String playStoreUrl = PageWerkzApp.getPlayStoreUrl();
        if (updateType > 0) {
            switch (updateType) {
                case 2:
                    showUpdateCheckerDialog(latestVersion, changeLog, playStoreUrl, false);
                    break;
                case 3:
                    showUpdateCheckerDialog(latestVersion, changeLog, playStoreUrl, true);
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * mustSchedule throws instead of returning a status code if the dispatcher cannot schedule the
     * job.
     */
    private void prepareJobScheduler() {
        // Create a new dispatcher using the Google Play driver.
        FirebaseJobDispatcher dispatcher =
                new FirebaseJobDispatcher(new GooglePlayDriver(MainActivity.this));
        Job updateCheckerJob = createJobService(dispatcher);
        dispatcher.mustSchedule(updateCheckerJob);
    }

    /**
     * Builds a recurring job for UpdateCheckerJobServices that needs any network. Because
     * setReplaceCurrent is false, a job already scheduled under the same tag is kept, so calling
     * this on every onCreate does not restart its timer.
     */
    private Job createJobService(FirebaseJobDispatcher dispatcher) {
        // Every day
        int SYNC_INTERVAL = (int) TimeUnit.MINUTES.toSeconds(1440);
        int SYNC_FLEXTIME = 20;
        Bundle bundle = new Bundle();
        String appVersion = DeviceInfo.getAppVersion();
        // Passes the app version seen at scheduling time to the job service under this extras key.
        bundle.putString("com.galnovel.services.extra.client_current_version", appVersion);
        return dispatcher.newJobBuilder()
                .addConstraint(Constraint.ON_ANY_NETWORK)
                .setRecurring(true)
                .setLifetime(2)
                .setReplaceCurrent(false)
                // our job service
                .setService(UpdateCheckerJobServices.class)
                // unique id of the task
                .setTag("com.galnovel.services.tag.update_checker_services")
                .setTrigger(Trigger.executionWindow(SYNC_INTERVAL, SYNC_INTERVAL + SYNC_FLEXTIME))
                .setExtras(bundle)
                .build();
    }

    /**
     * Clears translucent status first. On Lollipop and later it lets the window draw the bar and
     * sets the color; Color.parseColor throws IllegalArgumentException for a string it cannot
     * parse. Older versions only get the flag cleared.
     */
    public static void setStatusBarColor(String color) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(Color.parseColor(color));
        }
    }
    /**
     * Cross-fades pages instead of sliding them: translating by minus the page's own offset
     * cancels the pager's scroll, so pages stay in place while alpha changes.
     */
    public class FadePageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View view, float position) {
            // Pages a full width or more away are moved to their normal offset and made invisible.
            if (position <= -1.0F || position >= 1.0F) {

                view.setTranslationX(view.getWidth() * position);
                view.setAlpha(0.0F);

            } else if (position == 0.0F) {
                view.setTranslationX(view.getWidth() * position);
                view.setAlpha(1.0F);

            } else {
                // position is between -1.0F & 0.0F OR 0.0F & 1.0F
                view.setTranslationX(view.getWidth() * -position);
                // Example: at position -0.25 the page is shifted right by a quarter of its width,
                // which undoes the pager's leftward scroll, and drawn at alpha 0.75.
                view.setAlpha(1.0F - Math.abs(position));
            }
        }
    }
    /**
     * Puts a custom icon-and-text view on each tab that setupViewPager created, choosing the texts
     * and icons from the same conditions so positions line up. Logged out, one tab is set: reading
     * room with ONE_TIME_LOGIN, otherwise account. The tab-selection listener is attached only
     * when a token is present.
     */
    public void setupTabIcons() {
        if (PageWerkzApp.getToken().equalsIgnoreCase("")) {
            if (ONE_TIME_LOGIN) {
                TextView tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                tabOne.setText(tabs[0]);
                tabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_book_tab, 0, 0);
                tabLayout.getTabAt(0).setCustomView(tabOne);
            } else {
                Timber.e("CHECKINGONE");
                TextView tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                tabOne.setText(tabs[1]);
                tabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_account_tab, 0, 0);
                tabLayout.getTabAt(0).setCustomView(tabOne);
            }

        } else {

            // User type "4" gets the feature-flag layouts below; any other logged-in user gets one
            // tab with ONE_TIME_LOGIN, otherwise reading room and account.
            if (PageWerkzApp.getUserType().equals("4")) {
                if (ONE_TIME_LOGIN) {
                    TextView tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                    tabOne.setText(tabs[0]);
                    tabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_book_tab, 0, 0);
                    tabLayout.getTabAt(0).setCustomView(tabOne);
                } else {

                    if (isTablet()) {
                        Timber.e("CHECKINGSUCCESS");

                        // Review tabs are decorated only on tablets with the review flag set to
                        // "true".
                        if (PageWerkzApp.getReviewFlag().equals("true")) {
                            if (PageWerkzApp.getLiveBookFlag().equals("true")) {
                                TextView tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                                tabOne.setText(tabs[0]);
                                tabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_book_tab, 0, 0);
                                tabLayout.getTabAt(0).setCustomView(tabOne);

                                TextView tabTwo = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                                tabTwo.setText(tabs[1]);
                                tabTwo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_account_tab, 0, 0);
                                tabLayout.getTabAt(1).setCustomView(tabTwo);

                                TextView Live = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                                Live.setText(tabs[2]);
                                Live.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_portfolio_tab, 0, 0);
                                tabLayout.getTabAt(2).setCustomView(Live);


                                TextView tabThree = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                                tabThree.setText(tabs[3]);
                                tabThree.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_review_tab, 0, 0);
                                tabLayout.getTabAt(3).setCustomView(tabThree);
                            } else {
                                TextView tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                                tabOne.setText(tabs[0]);
                                tabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_book_tab, 0, 0);
                                tabLayout.getTabAt(0).setCustomView(tabOne);

                                TextView tabTwo = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                                tabTwo.setText(tabs[1]);
                                tabTwo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_account_tab, 0, 0);
                                tabLayout.getTabAt(1).setCustomView(tabTwo);

                                // With the live book off, the pager maps page 2 to index 3, so the
                                // review text tabs[3] goes on tab 2 here. Example: reading room at
                                // 0, account at 1, review at 2.
                                TextView tabThree = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                                tabThree.setText(tabs[3]);
                                tabThree.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_review_tab, 0, 0);
                                tabLayout.getTabAt(2).setCustomView(tabThree);
                            }
                        } else {
                            if (PageWerkzApp.getLiveBookFlag().equals("true")) {
                                TextView tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                                tabOne.setText(tabs[0]);
                                tabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_book_tab, 0, 0);
                                tabLayout.getTabAt(0).setCustomView(tabOne);

                                TextView tabTwo = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                                tabTwo.setText(tabs[1]);
                                tabTwo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_account_tab, 0, 0);
                                tabLayout.getTabAt(1).setCustomView(tabTwo);

                                TextView Live = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                                Live.setText(tabs[2]);
                                Live.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_portfolio_tab, 0, 0);
                                tabLayout.getTabAt(2).setCustomView(Live);
                            } else {
                                TextView tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                                tabOne.setText(tabs[0]);
                                tabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_book_tab, 0, 0);
                                tabLayout.getTabAt(0).setCustomView(tabOne);

                                TextView tabTwo = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                                tabTwo.setText(tabs[1]);
                                tabTwo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_account_tab, 0, 0);
                                tabLayout.getTabAt(1).setCustomView(tabTwo);
                            }
                        }

                    } else {
                        if (PageWerkzApp.getLiveBookFlag().equals("true")) {
                            TextView tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                            tabOne.setText(tabs[0]);
                            tabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_book_tab, 0, 0);
                            tabLayout.getTabAt(0).setCustomView(tabOne);

                            TextView tabTwo = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                            tabTwo.setText(tabs[1]);
                            tabTwo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_account_tab, 0, 0);
                            tabLayout.getTabAt(1).setCustomView(tabTwo);

                            // On phones the live book tab reuses the book icon with the tabs[2]
                            // text.
                            TextView tabThree = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                            tabThree.setText(tabs[2]);
                            tabThree.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_book_tab, 0, 0);
                            tabLayout.getTabAt(2).setCustomView(tabThree);
                        } else {
                            TextView tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                            tabOne.setText(tabs[0]);
                            tabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_book_tab, 0, 0);
                            tabLayout.getTabAt(0).setCustomView(tabOne);

                            TextView tabTwo = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                            tabTwo.setText(tabs[1]);
                            tabTwo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_account_tab, 0, 0);
                            tabLayout.getTabAt(1).setCustomView(tabTwo);
                        }
                    }
                }
            } else if (ONE_TIME_LOGIN) {
                TextView tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                tabOne.setText(tabs[0]);
                tabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_book_tab, 0, 0);
                tabLayout.getTabAt(0).setCustomView(tabOne);
            } else {
                TextView tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                tabOne.setText(tabs[0]);
                tabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_book_tab, 0, 0);
                tabLayout.getTabAt(0).setCustomView(tabOne);

                TextView tabTwo = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                tabTwo.setText(tabs[1]);
                tabTwo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_account_tab, 0, 0);
                tabLayout.getTabAt(1).setCustomView(tabTwo);
            }
            // setOnTabSelectedListener replaces any listener set before, so calling this method
            // again leaves one listener in place.
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    Timber.e("TAB SELECTEDDDDDD" + tab.getPosition());
                    // Selecting tab 1 while logged in refreshes the account's book count through
                    // the static AccountFragment.setBookCount.
                    if (!PageWerkzApp.getToken().equals("")) {
                        if (tab.getPosition() == 1) {
                            AccountFragment.setBookCount();
                        }
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    Timber.e("TAB RESELECTED" + tab.getPosition());
                }
            });
        }
    }

    /**
     * Fills a new adapter by index and then attaches it, which also sets the tabAdapter field.
     * Logged out, each pass adds the same one fragment: reading room with ONE_TIME_LOGIN,
     * otherwise account. Logged in with ONE_TIME_LOGIN, pass i adds fragment i.
     */
    private void setupViewPager(ViewPager viewPager) {
        tabAdapter = new TabsPagerAdapter(getSupportFragmentManager());
        for (int i = 0; i < tabAdapter.getCount(); i++) {
            if (PageWerkzApp.getToken().equalsIgnoreCase("")) {
                if (ONE_TIME_LOGIN) {
                    tabAdapter.addFragment(fragmentList.get(0), tabs[0]);
                } else {
                    tabAdapter.addFragment(fragmentList.get(1), tabs[1]);
                }
            } else {
                if (ONE_TIME_LOGIN) {
                    tabAdapter.addFragment(fragmentList.get(i), tabs[i]);
                } else {
                    // With the live book flag not "true", index 2 is sent to 3. Example: passes 0,
                    // 1 and 2 add reading room, account and review.
                    int page = i == 2 && !PageWerkzApp.getLiveBookFlag().equals("true") ? 3 : i;
                    tabAdapter.addFragment(fragmentList.get(page), tabs[page]);
                }
            }
        }
        viewPager.setAdapter(tabAdapter);
    }

    /**
     * Builds a new adapter from the current login state and swaps it into the pager. The
     * transformer and tab layout are attached again because they follow the pager's adapter. It
     * sets no custom tab views; setupTabIcons does that.
     */
    public void resetTabs() {
        tabAdapter = new TabsPagerAdapter(getSupportFragmentManager());
        tabLayout.removeAllTabs();
        if (PageWerkzApp.getToken().equalsIgnoreCase("")) {
            if (ONE_TIME_LOGIN) {
                // Logged out, only one page is added: reading room with ONE_TIME_LOGIN, otherwise
                // account.
                tabAdapter.addFragment(fragmentList.get(0), tabs[0]);
            } else {
                Timber.e("CHECKING LOGOUT");
                tabAdapter.addFragment(fragmentList.get(1), tabs[1]);
            }
        } else {
            if (ONE_TIME_LOGIN) {
                // Logged in with ONE_TIME_LOGIN, only the reading room page is added here.
                tabAdapter.addFragment(fragmentList.get(0), tabs[0]);
            } else {
                // Here the loop also uses the count of the adapter that was just replaced, and
                // adds fragmentList and tabs in matching order, without the live book when it is off.
                for (int i = 0; i < tabAdapter.getCount(); i++) {
                    int page = i == 2 && !PageWerkzApp.getLiveBookFlag().equals("true") ? 3 : i;
                    tabAdapter.addFragment(fragmentList.get(page), tabs[page]);
                }
            }
        }
        viewPager.setAdapter(tabAdapter);
        viewPager.setPageTransformer(false, new MainActivity.FadePageTransformer());
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.invalidate();
        tabAdapter.notifyDataSetChanged();
    }

    /**
     * Removes the tabs as well as hiding the layout.
     */
    public void disableTabs() {
        tabLayout.removeAllTabs();
        tabLayout.setVisibility(View.GONE);
    }

    /**
     * Only makes the layout visible again; it adds no tabs back, so call resetTabs to rebuild
     * them.
     */
    public void enableTabs() {
        tabLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Kills this app's process at once, so no lifecycle callbacks such as onPause or onDestroy
     * run.
     */
    public static void ExitApp() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Builds the dialog through UpdateCheckerFragment.getInstance and shows it under the tag
     * "UpdateCheckerDialog" with the support fragment manager. forceUpdate is true for update type
     * 3 and false for type 2.
     */
    public void showUpdateCheckerDialog(String appUpgradeVersion, String changeLogs,
                                        final String playStoreUrl, boolean forceUpdate) {
        FragmentManager fm = this.getSupportFragmentManager();
        UpdateCheckerFragment editNameDialogFragment = UpdateCheckerFragment.getInstance(appUpgradeVersion,
                changeLogs, playStoreUrl, forceUpdate);
        editNameDialogFragment.show(fm, "UpdateCheckerDialog");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Logs the adapter's page count after the default back handling.
        Timber.d("TAB ADAPTER %d", tabAdapter.getCount());
    }

    /**
     * Opens BookActivity with the JSON passed as a string extra "book", 1800 ms (1.8 seconds)
     * after the call. The Handler uses the calling thread's Looper, so this must be called from a
     * thread that has one, such as the main thread.
     */
    public void openBookJump(final JSONObject object){
        Timber.e("MAIN BOOK JUMP");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent bookIntent
                        = new Intent(MainActivity.this, com.galnovel.android.store.sctc.activity.BookActivity.class);
                bookIntent.putExtra("book", object.toString());
                startActivity(bookIntent);
            }
        },1800);
    }
}
