/*
 * Registers a password for a claim code and, when the app is in guest mode, turns the server's
 * reply into a signed-in session. registerUser disables the continue control, sends the claim
 * code, type, email, password and name through PageWerkzApp.registerPassword, and re-enables the
 * control from either the success or the failure callback. On success for a guest, the reply JSON
 * is saved by saveDataToSharePref and then prepareDatabases provides per-user settings databases.
 * Only after both steps does the guest flag clear and the success dialog appear. The order matters
 * because prepareDatabases names files after the user id that saveDataToSharePref has just stored.
 */
package com.galnovel.android.store.sctc.claimcode.password;

import android.support.annotation.NonNull;

import com.crashlytics.android.Crashlytics;
import com.galnovel.android.store.sctc.fragment.AccountFragment;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.PageWerkzApp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class PasswordPresenter implements PasswordContract.myPresenter {
    private PasswordContract.myView view;
    @NonNull
    private String claimCode;
    @NonNull
    private String type;
    /**
     * Formats the login date as day, abbreviated month and two-digit year, using the default
     * locale.
     */
    SimpleDateFormat formatter;
    @NonNull
    private String preferEmail;

    PasswordPresenter(PasswordContract.myView view, @NonNull String claimcode, @NonNull String type, String preferEmail) {
        this.view = view;
        this.claimCode = claimcode;
        this.type = type;
        this.preferEmail = preferEmail;
        formatter = new SimpleDateFormat("dd MMM yy");
    }

    @Override
    public void registerUser(String preferPassword, String perferName) {
        // Stops repeated submits while the request is in flight; both onSuccess and onFailure turn
        // the control back on.
        view.disableContinue();
        Timber.d("calimCode %s,type %s,preferEmail %s,perferName %s", claimCode, type, preferEmail, perferName);
        PageWerkzApp.registerPassword(claimCode, type, preferEmail, preferPassword, perferName, new CallBackAPI() {
            @Override
            public void onScrollBottom(CallBackSource source) {
            }

            @Override
            public void onScrollTop(CallBackSource source) {
            }

            @Override
            public void onScroll(CallBackSource source) {
            }

            @Override
            public void onProgress(long completed, long total, String url, CallBackSource source) {
            }

            @Override
            public void onStart(String url, CallBackSource source) {
            }

            @Override
            public void onSuccess(String message, CallBackSource source) {
                // Only a guest's session is replaced; for a signed-in user the reply is not parsed
                // and only the continue control is restored.
                if (PageWerkzApp.getIsGuest()) {
                    try {
                        JSONObject jsonObject = new JSONObject(message);
                        saveDataToSharePref(jsonObject);
                        prepareDatabases();
                        PageWerkzApp.setIsGuest(false);
                        // The guest flag is already false when "count" is read, so a reply without
                        // "count" leaves the user signed in but shows no dialog.
                        String count= jsonObject.getString("count");
                        view.showSuccessDialog(count);
                    } catch (JSONException e) {
                        // A parse failure is only printed; no dialog appears, but the continue
                        // control below is still re-enabled.
                        e.printStackTrace();
                    }
                }
                view.enableContinue();
            }

            @Override
            public void onFailure(String message, CallBackSource source) {
                view.enableContinue();
            }
        });
    }


    private void saveDataToSharePref(@NonNull JSONObject jObj) throws JSONException {
        try {
            PageWerkzApp.setToken(jObj.getString("Token"));
            if (jObj.has("Username")) {
                PageWerkzApp.setUsername(jObj.getString("Username"));
            }
            PageWerkzApp.setTokenExpiryDate(jObj.getString("TokenExpiryDate"));
            PageWerkzApp.setLastUpdateTime("");
            PageWerkzApp.setUserID(jObj.getString("idUser"));
            PageWerkzApp.setKey(jObj.getString("Key"));

            // ServerTime is compared with local seconds, so it must be a decimal count of epoch
            // seconds. The stored value is the local clock minus the server clock: with a local
            // time of 1000 and a server time of 990, "10" is saved.
            String serverTime = jObj.getString("ServerTime");
            long currentTime = System.currentTimeMillis() / 1000;
            long time = Long.parseLong(serverTime);
            long diff = currentTime - time;

            PageWerkzApp.setServerTime(Long.toString(diff));
            PageWerkzApp.setUserType(jObj.getString("UserType"));
            PageWerkzApp.setApiKey(jObj.getString("ApiKey"));

            Date d = Calendar.getInstance().getTime();
            PageWerkzApp.setLoginDate(formatter.format(d));

            // Settings arrives as a string that holds JSON, so it is parsed a second time. Each
            // flag is stored as the text "true" or "false", and a missing key throws.
            JSONObject settings = new JSONObject(jObj.getString("Settings"));
            PageWerkzApp.setEgazetteFlag(String.valueOf(settings.getBoolean("eGazette")));
            PageWerkzApp.setCarrotZFlag(String.valueOf(settings.getBoolean("carrotz")));
            PageWerkzApp.setCarrotProfileFlag(String.valueOf(settings.getBoolean("carrotzProfile")));
            PageWerkzApp.setSoundingFlag(String.valueOf(settings.getBoolean("soundingBoard")));
            PageWerkzApp.setReviewFlag(String.valueOf(settings.getBoolean("review")));
            PageWerkzApp.setLiveBookFlag(String.valueOf(settings.getBoolean("liveBook")));

        } catch (JSONException e) {
            e.printStackTrace();
            // The caller then neither prepares the databases nor leaves guest mode.
            throw e;
        }
    }

    private void prepareDatabases() {
        AccountFragment.setBookCount();
        //setup crashlytics
        Crashlytics.setUserEmail(PageWerkzApp.getUsername());
        Crashlytics.setUserName(PageWerkzApp.getUserID());
        // check if setting database exist, if not copy from assets
        File settingDB = new File(PageWerkzApp.getSyncDir() + "settings/" + "setting.db");
        if (!settingDB.exists()) {
            PageWerkzApp.copyFileFromAssets("setting.db", settingDB);
        }
        // rename setting.db to useruid.db
        File folder = new File(PageWerkzApp.getSyncDir() + "settings/");
        if (folder.exists()) {
            File dbNoName = new File(folder, "setting.db");
            File dbWithName = new File(folder, PageWerkzApp.getUserID() + ".db");
            // The generic copy becomes the user's database only when that user has none yet; an
            // existing per-user file is kept and the generic file stays where it is.
            if (!dbWithName.exists() && dbNoName.exists()) {
                dbNoName.renameTo(dbWithName);
            }
        }
        //always update the database version
        PageWerkzApp.setDBVersion(PageWerkzApp.DATABASE_VERSION);
        // check if setting database for carrot profile exist, if not copy from assets
        File settingCarrotzDB = new File(PageWerkzApp.getSyncDir() + "settings/" + "setting_carrotz.db");
        // Same copy-then-rename steps as above, for the carrot profile database, ending as
        // userID_carrotz.db.
        if (!settingCarrotzDB.exists()) {
            PageWerkzApp.copyFileFromAssets("setting_carrotz.db", settingCarrotzDB);
        }
        // rename setting database for carrot profile to useruid_carrotz.db
        File folderCarrotz = new File(PageWerkzApp.getSyncDir() + "settings/");
        if (folderCarrotz.exists()) {
            File dbNoName = new File(folderCarrotz, "setting_carrotz.db");
            File dbWithName = new File(folderCarrotz, PageWerkzApp.getUserID() + "_carrotz.db");
            if (!dbWithName.exists() && dbNoName.exists()) {
                dbNoName.renameTo(dbWithName);
            }
        }
    }
}
