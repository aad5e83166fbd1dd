/*
 * A three-page intro pager unpacks bundled library archives on creation, then either opens
 * MainActivity or, when ONE_TIME_LOGIN is set, logs in as a guest. Login replies come back to
 * onSuccess. A JSON object reply is used directly. In an array reply each entry is an
 * organization, and with more than one entry a full-screen dialog lets the user pick one. The
 * chosen entry's Status decides the next step: 1 requests the device list, and 0 stores the
 * session values and runs prepareDatabases. prepareDatabases installs per-user setting databases
 * and restarts MainActivity. The static activity field lets the static getDeviceWidth, used by the
 * page fragments, reach a window.
 */
package com.galnovel.android.store.sctc.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.galnovel.android.store.sctc.R;
import com.galnovel.android.store.sctc.adapter.OrganizationRVAdapter;
import com.galnovel.android.store.sctc.fragment.AccountFragment;
import com.galnovel.android.store.sctc.utils.Utality;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.DeviceInfo;
import com.galnovel.library.PageWerkzApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class PagerActivity extends AppCompatActivity implements CallBackAPI {
    /**
     * Index of the shown page, 0 to 2; the page listener keeps it in step with swipes and Next
     * advances it.
     */
    int page = 0;

    /**
     * Set to this activity in onCreate, so the guest login reply arrives at this class's
     * onSuccess.
     */
    private CallBackAPI callBackAPI;
    Button mSkipBtn, mFinishBtn;
    ImageButton mNextBtn;
    ImageView one, two, zero;
    /**
     * Filled in onCreate in page order, so entry i is the dot for page i.
     */
    ImageView[] indicators;
    CoordinatorLayout mCoordinator;
    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;


    /**
     * Set in onCreate; getDeviceWidth and the organization dialog read it, so both need an
     * activity that has been created.
     */
    public static PagerActivity activity;

    /**
     * Formats the stored login date as a two-digit day, a short month name and a two-digit year.
     */
    SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yy");
    Dialog dialog;

    private ProgressDialog pDialog;
    /**
     * -1 means no organization row has been tapped yet; the continue button acts only once this
     * holds a row position.
     */
    int organizationIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pDialog = new ProgressDialog(this);
        activity = this;
        callBackAPI = this;

        // setStatusBarColor exists only from Lollipop on; the flags let the layout draw behind a
        // translucent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.black_trans80));

        }

        setContentView(R.layout.activity_pager);

        // Runs on the main thread before any view is bound; it does nothing when both archives are
        // already in the library folder.
        copyLibrary();

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mNextBtn = (ImageButton) findViewById(R.id.intro_btn_next);
        mSkipBtn = (Button) findViewById(R.id.intro_btn_skip);
        mFinishBtn = (Button) findViewById(R.id.intro_btn_finish);
        dialog = new Dialog(PagerActivity.this);
        zero = (ImageView) findViewById(R.id.intro_indicator_0);
        one = (ImageView) findViewById(R.id.intro_indicator_1);
        two = (ImageView) findViewById(R.id.intro_indicator_2);
        mCoordinator = (CoordinatorLayout) findViewById(R.id.main_content);
        indicators = new ImageView[]{zero, one, two};
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setCurrentItem(page);
        // The page listener fires only on later changes, so the starting dot is painted here.
        updateIndicators(page);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                page = position;
                updateIndicators(page);

                // Page 2 is the last of the three, where Next gives way to Finish.
                mNextBtn.setVisibility(position == 2 ? View.GONE : View.VISIBLE);
                mFinishBtn.setVisibility(position == 2 ? View.VISIBLE : View.GONE);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next is hidden on the last page, so this only moves from page 0 to 1 or from 1
                // to 2.
                page += 1;
                mViewPager.setCurrentItem(page, true);
            }
        });

        mSkipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skip and Finish share this logic. Without one-time login it marks the first
                // launch as done and opens MainActivity in place of this screen.
                DeviceInfo.setAppVersion();
                if (PageWerkzApp.ONE_TIME_LOGIN) {
                    pDialog.setMessage(getString(R.string.str_logging_in));
                    // The progress dialog stays up until onSuccess dismisses it on a LOGIN or
                    // INACTIVE reply.
                    pDialog.show();
                    doOneTimeLogin();

                } else {
                    finish();
                    PageWerkzApp.setFirstTimeLunch("yes");
                    Intent in = new Intent(PagerActivity.this, MainActivity.class);
                    startActivity(in);
                }

            }
        });

        mFinishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeviceInfo.setAppVersion();
                if (PageWerkzApp.ONE_TIME_LOGIN) {
                    pDialog.setMessage(getString(R.string.str_logging_in));
                    pDialog.show();

                    doOneTimeLogin();
                } else {
                    finish();
                    PageWerkzApp.setFirstTimeLunch("yes");
                    Intent in = new Intent(PagerActivity.this, MainActivity.class);
                    startActivity(in);
                }
            }
        });

    }

    private void doOneTimeLogin() {
        // The guest flag is set before the request, so PageWerkzApp already treats the session as
        // a guest when the reply is handled.
        if (Utality.isNetworkAvailable()) {
            PageWerkzApp.setIsGuest(true);
            PageWerkzApp.loginAsGuest(callBackAPI);
        } else {
            showNoInternetConnection(mCoordinator);
        }
    }

    /**
     * Shows a long snackbar with a red background, moved to the top of the given view by changing
     * its gravity.
     */
    void showNoInternetConnection(View coordinated) {

        final Snackbar snackbar = Snackbar.make(coordinated, getString(R.string.str_check_internet_library), Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();

        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) sbView.getLayoutParams();
        params.gravity = Gravity.TOP;
        sbView.setBackgroundColor(Color.parseColor("#fe003c"));

        sbView.setLayoutParams(params);
        snackbar.show();
    }

    /**
     * Writes the hash to hash.txt in the app's private files folder, then moves that file into the
     * library's main folder. A write failure is only logged.
     */
    public static void writeMD5ToLibrary(String hashString) {
        try {
            FileOutputStream fOut = PageWerkzApp.getAppContext().
                    openFileOutput("hash.txt", MODE_PRIVATE);
            Writer osw = new OutputStreamWriter(fOut);
            osw.write(hashString);
            osw.close();

            Utality.moveFile(new File(PageWerkzApp.getAppFilesDir() + "/hash.txt"), new File(PageWerkzApp.getLibraryDir() + "main/hash.txt"));
        } catch (IOException e) {
            Timber.e("Fail Unable to write to the version.txt file.");
        }

    }

    /**
     * When either archive is missing, both are copied from assets and a library hash is computed.
     * Each archive is then extracted into the library folder, the hash is written after each
     * extraction, and the archive is deleted. Any exception is printed and swallowed, so steps
     * already done stay done.
     */
    public static void copyLibrary() {

        final File mainLibFile = new File(PageWerkzApp.getLibraryDir() + "/main.zip");
        final File mainPersonalLibfile = new File(PageWerkzApp.getLibraryDir() + "/user-progress.zip");
        if (!mainLibFile.exists() || !mainPersonalLibfile.exists()) {
            try {
                PageWerkzApp.copyFileFromAssets("main.zip", mainLibFile);
                PageWerkzApp.copyFileFromAssets("user-progress.zip", mainPersonalLibfile);
                String hashString = Utality.generateMD5forLib();
                final File libLocation = new File(PageWerkzApp.getLibraryDir());
                // mkdir creates only the last folder of the path; the exists checks below skip
                // extraction if the folder is still absent.
                libLocation.mkdir();
                //copy main
                if (libLocation.exists()) {
                    Utality.extract(mainLibFile, libLocation);
                    writeMD5ToLibrary(hashString);
                    mainLibFile.getCanonicalFile().delete();
                }

                //copy personal
                if (libLocation.exists()) {
                    Utality.extract(mainPersonalLibfile, libLocation);
                    writeMD5ToLibrary(hashString);
                    mainPersonalLibfile.getCanonicalFile().delete();
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Gives the selected drawable to the dot whose index equals currentPage and the unselected one
     * to the rest; a value outside 0 to 2 leaves every dot unselected.
     */
    void updateIndicators(int currentPage) {
        for (int i = 0; i < indicators.length; i++) {
            indicators[i].setBackgroundResource(i == currentPage ? R.drawable.indicator_selected : R.drawable.indicator_unselected);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pager, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();


        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here with no further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the display width in pixels through the static activity, so it needs onCreate to have
     * run.
     */
    public static int getDeviceWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();

        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;

        return width;
    }

    @Override
    public void onSuccess(String string, CallBackSource callBackSource) {
        // The reply's first character tells its shape: an object for a single account, an array
        // for a list of organizations.
        if (callBackSource == CallBackSource.LOGIN) {
            Timber.e(string);
            pDialog.dismiss();
            if (string.startsWith("{")) {
                PageWerkzApp.setFirstTimeLunch("yes");
                try {
                    JSONObject jsonObject = new JSONObject(string);
                    //to save ApiToken and ApiKey in temp variables
                    saveApiKeyToTemp(jsonObject);

                    // getInt throws when Status is missing, which skips both branches below and
                    // only prints the error.
                    int status = jsonObject.getInt("Status");
                    //show dialog and get all devices if exists
                    if (status == 1) {
                        showDeviceChooseDialog();
                    }
                    //continue sync dbs if normal user
                    else if (status == 0) {
                        saveDataToSharePref(jsonObject);
                        prepareDatabases();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (string.startsWith("[")) {
                PageWerkzApp.setFirstTimeLunch("yes");
                try {
                    JSONArray organizationJsonArray = new JSONArray(string);
                    // With exactly one organization its entry is used without asking, through the
                    // same status check as an object reply; an empty array matches no status.
                    if (organizationJsonArray.length() > 1) {
                        showOrganizationChooseDialog(organizationJsonArray);
                    } else {
                        //if organization key has only one, choose at first index
                        saveApiKeyToTemp(organizationJsonArray, 0);
                        int status = checkStatusCode(0, organizationJsonArray);
                        if (status == 1) {
                            showDeviceChooseDialog();
                        } else if (status == 0) {
                            saveDataToSharePref(organizationJsonArray, 0);
                            prepareDatabases();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (callBackSource == CallBackSource.INACTIVE) {
            Timber.e("INACTIVE SUCCESS");
            pDialog.dismiss();

        }
    }

    @Override
    public void onFailure(String string, CallBackSource callBackSource) {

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

    /**
     * Copies ApiKey and Token into Utality's static fields for later requests. If ApiKey is
     * missing, getString throws before Token is read.
     */
    private void saveApiKeyToTemp(@NonNull JSONObject jsonObject) {
        try {
            Utality.tmpAPI_key = jsonObject.getString("ApiKey");
            Utality.tmpToken = jsonObject.getString("Token");
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * An index outside the array makes getJSONObject throw; that is caught and the temporary key
     * is left as it was.
     */
    private void saveApiKeyToTemp(@NonNull JSONArray jsonArray, @NonNull int index) {
        try {
            saveApiKeyToTemp(jsonArray.getJSONObject(index));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a non-cancelable progress dialog, then requests the device list with this activity as
     * the callback.
     */
    private void showDeviceChooseDialog() {
        pDialog.setMessage(getString(R.string.str_get_device_list));
        pDialog.setCancelable(false);
        pDialog.show();
        PageWerkzApp.getAllDevices(this);
    }

    protected void saveDataToSharePref(JSONArray mainObjects, int index) {
        try {
            saveDataToSharePref(mainObjects.getJSONObject(index));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Each getString throws on a missing key and stops the rest, while the values stored before it
     * stay saved; only Username is optional.
     */
    protected void saveDataToSharePref(@NonNull JSONObject mainObject) {
        try {
            PageWerkzApp.setToken(mainObject.getString("Token"));
            if (mainObject.has("Username")) {
                PageWerkzApp.setUsername(mainObject.getString("Username"));
            }
            PageWerkzApp.setTokenExpiryDate(mainObject.getString("TokenExpiryDate"));
            PageWerkzApp.setLastUpdateTime("");
            PageWerkzApp.setUserID(mainObject.getString("idUser"));
            PageWerkzApp.setKey(mainObject.getString("Key"));
            String serverTime = mainObject.getString("ServerTime");
            // ServerTime is taken as seconds, and the stored value is local minus server seconds:
            // local 1000 and server 990 give "10".
            PageWerkzApp.setServerTime(Long.toString((System.currentTimeMillis() / 1000L) - (Long.parseLong(serverTime))));
            PageWerkzApp.setUserType(mainObject.getString("UserType"));
            PageWerkzApp.setApiKey(mainObject.getString("ApiKey"));
            Date loginDate = Calendar.getInstance().getTime();
            PageWerkzApp.setLoginDate(formatter.format(loginDate));

            // Settings arrives as a JSON string inside the object, so it is parsed again; each
            // flag is stored as the text "true" or "false".
            JSONObject jsonObject = new JSONObject(mainObject.getString("Settings"));


            PageWerkzApp.setEgazetteFlag(String.valueOf(jsonObject.getBoolean("eGazette")));

            PageWerkzApp.setCarrotZFlag(String.valueOf(jsonObject.getBoolean("carrotz")));

            PageWerkzApp.setCarrotProfileFlag(String.valueOf(jsonObject.getBoolean("carrotzProfile")));

            PageWerkzApp.setSoundingFlag(String.valueOf(jsonObject.getBoolean("soundingBoard")));

            PageWerkzApp.setReviewFlag(String.valueOf(jsonObject.getBoolean("review")));

            PageWerkzApp.setLiveBookFlag(String.valueOf(jsonObject.getBoolean("liveBook")));

            PageWerkzApp.setPrefHighLight(String.valueOf(jsonObject.getBoolean("highlight")));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void prepareDatabases() {
        // The book count is set only outside one-time login.
        if (!PageWerkzApp.ONE_TIME_LOGIN) {
            //setting bookcount preference
            AccountFragment.setBookCount();
        }

        Crashlytics.setUserEmail(PageWerkzApp.getUsername());

        Crashlytics.setUserName(PageWerkzApp.getUserID());


        // The template setting.db is copied from assets when absent and then renamed to the user's
        // own file, so user 42 gets settings/42.db. If that file already exists, the template
        // keeps its name.
        final File settingDb = new File(
                PageWerkzApp.getSyncDir() + "settings/setting.db");
        if (!settingDb.exists()) {
            PageWerkzApp.copyFileFromAssets("setting.db", settingDb);

        }

        File folder = new File(PageWerkzApp.getSyncDir() + "settings/");

        if (folder.exists()) {
            File root = new File(folder, "setting.db");

            File to = new File(folder, PageWerkzApp.getUserID() + ".db");

            if (!to.exists()) {
                if (root.exists()) {
                    root.renameTo(to);
                }
            }

        }

        PageWerkzApp.setDBVersion(PageWerkzApp.DATABASE_VERSION);

        // The same copy-then-rename step, giving user 42 the file settings/42_carrotz.db.
        final File settingDb1 = new File(
                PageWerkzApp.getSyncDir() + "settings/setting_carrotz.db");
        if (!settingDb1.exists()) {
            PageWerkzApp.copyFileFromAssets("setting_carrotz.db", settingDb1);

        }
        File folder1 = new File(PageWerkzApp.getSyncDir() + "settings/");

        if (folder1.exists()) {
            File root = new File(folder1, "setting_carrotz.db");

            File to = new File(folder1, PageWerkzApp.getUserID() + "_carrotz.db");

            if (!to.exists()) {
                if (root.exists()) {
                    root.renameTo(to);
                }
            }

        }

        Timber.e("USER TYPECHECK PHONE"+PageWerkzApp.getUserType());
        // Resets the running MainActivity's tabs to the first page. A new MainActivity is then
        // started in a new task, and the old one and this screen are finished.
        MainActivity main = PageWerkzApp.getMainActivity();
        main.tabAdapter.notifyDataSetChanged();
        MainActivity.viewPager.setCurrentItem(0);
        main.resetTabs();
        main.tabAdapter.notifyDataSetChanged();
        main.setupTabIcons();

        Intent in = new Intent(PagerActivity.this, MainActivity.class);
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(in);
        main.finish();
        finish();
    }

    /**
     * show multiple organizations
     */
    private void showOrganizationChooseDialog(final JSONArray organizationJsonArray) {
        // Built on the static activity with a full-screen, title-less theme.
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_multi_organization);

        final AppCompatButton organizationContinueButton = (AppCompatButton) dialog.findViewById(R.id.btn_organization_continue);
        AppCompatButton returnAuthButton = (AppCompatButton) dialog.findViewById(R.id.btn_return_auth);
        // The continue button stays greyed and disabled until a row is tapped.
        organizationContinueButton.setBackgroundResource(R.drawable.btn_remove_disable);
        organizationContinueButton.setEnabled(false);
        //set email label org list row tv_user_email
        TextView tv_user_email = (TextView) dialog.findViewById(R.id.tv_user_email);
        tv_user_email.setText(PageWerkzApp.getUsername());

        RecyclerView organizationList = (RecyclerView) dialog.findViewById(R.id.rv_organization_list);
        organizationList.setLayoutManager(new LinearLayoutManager(PageWerkzApp.getAppContext(), LinearLayoutManager.VERTICAL, false));
        organizationList.setItemAnimator(new DefaultItemAnimator());
        organizationList.setHasFixedSize(true);

        OrganizationRVAdapter organizationRVAdapter = new OrganizationRVAdapter(organizationJsonArray);
        organizationList.setAdapter(organizationRVAdapter);

        organizationRVAdapter.setOnImageClickListener(new OrganizationRVAdapter.OnImageClickListener() {
            @Override
            public void onClick(int position) {

                // The first tap enables the button; each tap records its row, so the last one
                // tapped is the choice.
                if (!organizationContinueButton.isEnabled()) {
                    organizationContinueButton.setEnabled(true);
                }
                setOrganizationIndex(position);
            }
        });

        organizationContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a row chosen this follows the same Status path as a single-organization
                // reply; the dialog closes either way.
                if (organizationIndex != -1) {
                    saveApiKeyToTemp(organizationJsonArray, organizationIndex);
                    int status = checkStatusCode(organizationIndex, organizationJsonArray);
                    //show dialog and get all devices if exists
                    if (status == 1) {
                        showDeviceChooseDialog();
                    }
                    //continue sync dbs if normal user
                    else if (status == 0) {
                        saveDataToSharePref(organizationJsonArray, organizationIndex);
                        prepareDatabases();
                    }
                }
                dialog.dismiss();
            }
        });

        returnAuthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the orientation and closes the dialog without storing any login data.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void setOrganizationIndex(int position) {
        organizationIndex = position;
    }

    /**
     * Returns the Status of the entry at index, or -1 when index is negative or the entry or its
     * Status is missing; -1 matches neither branch in the callers.
     */
    private int checkStatusCode(int index, JSONArray organizationJsonArray) {
        int statusCode = -1;
        try {
            if (index > -1) {
                statusCode = organizationJsonArray.getJSONObject(index).getInt("Status");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return statusCode;
    }

    /**
     * Returns twice a truncated tenth of width: 1080 gives 108 then 216, and 1085 also gives 216
     * since 108.5 truncates to 108.
     */
    public static int calculatePercent(int width) {
        int percent = (int) (width * 0.10f);
        int twicePercent = 2 * percent;
        return twicePercent;

    }

    /**
     * Supplies three intro pages, mapping positions 0 to 2 to section numbers 1 to 3.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class below).
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside 0 to 2 get a null title.
            switch (position) {
                case 0:
                    return "SECTION 1";
                case 1:
                    return "SECTION 2";
                case 2:
                    return "SECTION 3";
            }
            return null;
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Both arrays are indexed by section number minus 1, so section 1 uses entry 0.
         */
        int[] bgs = {R.drawable.onboarding_one, R.drawable.onboarding_two, R.drawable.onboarding_three};
        int[] framebgs = {R.drawable.one_bg, R.drawable.two_bg, R.drawable.three_bg};
        FrameLayout frameLayout;
        ImageView img;

        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The section number goes into the arguments Bundle, which the fragment manager keeps
            // when it recreates the fragment.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_pager, container, false);

            img = (ImageView) rootView.findViewById(R.id.section_img);

            frameLayout = (FrameLayout) rootView.findViewById(R.id.frameBG);

            // The image is a centered square 20 pixels narrower than the display, so a 1080-pixel
            // width gives 1060 by 1060.
            int width = PagerActivity.getDeviceWidth();
            width = width - 20;

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, width);

            layoutParams.gravity = Gravity.CENTER;

            img.setLayoutParams(layoutParams);

            // Glide loads the page's drawable scaled to fit inside that square.
            Glide.with(PageWerkzApp.getAppContext())
                    .load(bgs[(getArguments().getInt(ARG_SECTION_NUMBER) - 1)])
                    .override(width, width)
                    .fitCenter()
                    .into(img);
            frameLayout.setBackgroundResource(framebgs[(getArguments().getInt(ARG_SECTION_NUMBER) - 1)]);
            return rootView;
        }
    }

}
