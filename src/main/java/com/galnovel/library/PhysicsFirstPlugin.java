/*
 * Bridges JavaScript calls from a Cordova web view to native app state and screens, keyed by an
 * action string. execute reads the first argument as a string payload, then tests the action
 * against a chain of independent ifs. Getter actions read a value from static PageWerkzApp
 * accessors and reply success, or reply error when the value is empty. Screen actions fetch the
 * current BookActivity from PageWerkzApp and post work to it with runOnUiThread. Some screen
 * actions pass this plugin and the CallbackContext along, and the reply comes back later through
 * one of the callback methods at the end of the class.
 */
package com.galnovel.library;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.galnovel.android.store.sctc.R;
import com.galnovel.android.store.sctc.activity.BookActivity;
import com.galnovel.android.store.sctc.activity.SubmissionActivity;
import com.galnovel.android.store.sctc.activity.TocActivity;
import com.galnovel.android.store.sctc.utils.Utality;

import java.io.File;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

/**
 * Implements the three callback interfaces so the plugin can pass itself to BookActivity or
 * PageWerkzApp and receive results, together with the CallbackContext it handed over, once
 * asynchronous work finishes.
 */
public class PhysicsFirstPlugin extends CordovaPlugin implements PhotoCallBack, CarrotzCallBack, BookDetailCallBack{

  @Override
  public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
    try {
      // The payload is read before any action is tested, so every action, even a plain getter,
      // needs at least one argument; with an empty array getString throws JSONException, and the
      // catch below replies with its message as the error.
      String data = args.getString(0);
      if (action.equals("log")) {
        // An empty payload is reported as an error rather than logged.
        if (data.length() != 0) {
          Timber.i("Pluginlog " + data);
          callbackContext.success("Log Success");
        } else {
          callbackContext.error("Log Fail");
        }

      }

      if (action.equals("getDeviceID")) {
        String device_id = PageWerkzApp.getDeviceID();
        // Getters share this shape: a non-empty value goes to success, and an empty one goes to
        // error so JavaScript can tell a missing value from a real one.
        if (!device_id.isEmpty()) {
          callbackContext.success(device_id);
        } else {
          callbackContext.error("DeviceID Error");
        }
      }

      if (action.equals("getUserID")) {
        String user_id = PageWerkzApp.getUserID();
        if (!user_id.isEmpty()) {
          callbackContext.success(user_id);
        } else {
          callbackContext.error("UserID Error");
        }
      }

      if (action.equals("getUsername")) {
        String username = PageWerkzApp.getUsername();
        if (!username.isEmpty()) {
          callbackContext.success(username);
        } else {
          callbackContext.error("UserName Error");
        }
      }

      if (action.equals("getToken")) {
        String token = PageWerkzApp.getToken();
        if (!token.isEmpty()) {
          callbackContext.success(token);
        } else {
          callbackContext.error("Token Error");
        }
      }
      if (action.equals("getKey")) {
        String key = PageWerkzApp.getApiKey();
        callbackContext.success(key);
      }
      if (action.equals("isEnableSoundingBoard")) {
        String soundingFlag = PageWerkzApp.getSoundingFlag();
        // Maps the stored flag to "1" or "0": "true" gives "1", and any other text, such as
        // "false" or "", gives "0".
        if (soundingFlag.equals("true")) {
          soundingFlag = "1";
        } else {
          soundingFlag = "0";
        }

        if (!soundingFlag.isEmpty()) {
          callbackContext.success(soundingFlag);
        } else {
          callbackContext.error("Sounding Board Flag Error");
        }
      }
      if (action.equals("getServerTime")) {
        String timeDiff = PageWerkzApp.getTimeDifference();
        if (!timeDiff.isEmpty()) {
          callbackContext.success(timeDiff);
        } else {
          callbackContext.error("Key Error");
        }
      }
      if (action.equals("getBookID")) {
        String selectedBookID = PageWerkzApp.getSelectedBookID();
        if (!selectedBookID.isEmpty()) {
          callbackContext.success(selectedBookID);
        } else {
          callbackContext.error("getBookID Error");
        }
      }
      if (action.equals("getDirection")) {
        String direction = PageWerkzApp.getDirection();
        if (!direction.isEmpty()) {
          callbackContext.success(direction);
        } else {
          callbackContext.error("getDirection Error");
        }
      }
      if (action.equals("getSelectedPageID")) {
        String pageID = PageWerkzApp.getSelectedPageID();
        Timber.d("amm: page id > %s", pageID);
        if (!pageID.isEmpty()) {
          callbackContext.success(pageID);
        } else {
          callbackContext.error("amm: page id getSelectedPageID Error");
        }


      }
      if (action.equals("getPreviousPageID")) {
        String previousPageID = PageWerkzApp.getPreviousPageID();

        if (!previousPageID.isEmpty()) {
          callbackContext.success(previousPageID);
        } else {
          callbackContext.error("getPreviousPageID Error");
        }
      }
      if (action.equals("getSelectedUserID")) {
        String selectedUserID = PageWerkzApp.getSelectedUserID();
        if (!selectedUserID.isEmpty()) {
          callbackContext.success(selectedUserID);
        } else {
          // An empty selected user still replies success, with a null message rather than an
          // error.
          callbackContext.success((String) null);
        }
      }
      if (action.equals("getSelectedActivity")) {
        String selectedActivity = PageWerkzApp.getSelectedActivity();

        if (!selectedActivity.isEmpty()) {
          callbackContext.success(selectedActivity);
        } else {
          callbackContext.error("getSelectedActivity Error");
        }
      }
      if (action.equals("getDocumentDirectory")) {
        String dataDir = PageWerkzApp.getDataDirectory();
        if (!dataDir.isEmpty()) {
          callbackContext.success(dataDir);
        } else {
          callbackContext.error("getDocumentDirectory Error");
        }
      }
      if (action.equals("getSyncDirectory")) {
        String syncDir = PageWerkzApp.getSyncDir();
        if (!syncDir.isEmpty()) {
          callbackContext.success(syncDir);
        } else {
          callbackContext.error("getSyncDirectory Error");
        }
      }
      if (action.equals("getContentsDirectory")) {
        String contentsDir = PageWerkzApp.getContentsDir();
        if (!contentsDir.isEmpty()) {
          callbackContext.success(contentsDir);
        } else {
          callbackContext.error("getContentsDirectory Error");
        }
      }
      if (action.equals("getApiBaseUrl")) {
        String apiBaseUrl = PageWerkzApp.getApiBaseUrl();
        if (!apiBaseUrl.isEmpty()) {
          callbackContext.success(apiBaseUrl);
        } else {
          callbackContext.error("getApiBaseUrl Error");
        }
      }
      if (action.equals("getAppVersion")) {
        Timber.i("GET APP VERSION" + PageWerkzApp.getAppVersion());
        String version = PageWerkzApp.getAppVersion();
        if (!version.isEmpty()) {
          callbackContext.success(version);
        } else {
          callbackContext.error("getAppVersion Error");
        }
      }
      if (action.equals("submitActivity")) {
        if (Utality.isNetworkAvailable()) {
          Timber.i("Checking DATA" + data);

          // The payload is "bookID,activityID"; for example "12,34" sends Book "12" and ActivityID
          // "34". A payload without a comma makes arrOfstr[1] throw
          // ArrayIndexOutOfBoundsException, which the JSONException handler below does not catch.
          String arrOfstr[] = data.split(",");
          // The intent is built from the application context but is started through the Cordova
          // activity.
          Context context = cordova.getActivity().getApplicationContext();
          Intent i = new Intent(context, SubmissionActivity.class);
          Timber.e("BookID in Plugin " + arrOfstr[0]);
          Timber.e("ActivityID in Plugin " + arrOfstr[1]);

          i.putExtra("Book", arrOfstr[0]);
          i.putExtra("ActivityID", arrOfstr[1]);
          cordova.getActivity().startActivity(i);

        } else {
          String arrOfstr[] = data.split(",");
          String bookID = arrOfstr[0];
          String activityID = arrOfstr[1];

          String filePath = PageWerkzApp.getSyncDir() + bookID + File.separator + PageWerkzApp.getUserID() + File.separator + "userDB" + File.separator + "Answers_" + activityID + ".db";
          // With no network only a long toast is shown, and no submission screen opens.
          Toast.makeText(PageWerkzApp.getAppContext(), "Please check your internet connection", Toast.LENGTH_LONG).show();
        }
        // Both the online and offline branches end here with an empty success, so the reply does
        // not say whether the submission screen opened.
        callbackContext.success("");

      }
      if (action.equals("showBrowser")) {

        // Expects exactly "page,closeHide", for example "intro,1"; any other number of
        // comma-separated parts replies error.
        String arrOfstr[] = data.split(",");
        if (arrOfstr.length == 2) {

          final String page = arrOfstr[0];
          final String closeHide = arrOfstr[1];

          final BookActivity bookActivity = PageWerkzApp.getBookActivity();
          // View changes must run on Android's main thread, so the call is posted to the activity;
          // the captured locals are final because the anonymous Runnable reads them.
          bookActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              bookActivity.openSecondWebview(page, closeHide);
            }
          });
        } else {
          callbackContext.error("Show Browser Error");
        }
      }

      if (action.equals("openExternalBrowser")) {
        String url = data.trim();
        if (Utality.isNetworkAvailable()) {
          if (url != null) {
            final BookActivity bookActivity = PageWerkzApp.getBookActivity();
              bookActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  bookActivity.openExternalLink(url);
                }
              });
          } else {
            callbackContext.error("OPEN EE Error");
          }
        } else {
          // Offline, only a short toast built from a string resource is shown.
          Toast.makeText(PageWerkzApp.getAppContext(), PageWerkzApp.getAppContext().getString(R.string.str_require_connection), Toast.LENGTH_SHORT).show();
        }
      }

      if (action.equals("clearBookData")) {
        String selectedBookId = data.trim();
        PageWerkzApp.ResetBookData(selectedBookId);
      }

      if (action.equals("photoTaking")) {
        Timber.i("CALLBACK CONTEXT " + callbackContext + " ZZZ");
        final BookActivity bookActivity = PageWerkzApp.getBookActivity();
        // The plugin is captured as the PhotoCallBack; uploadPhoto receives it with this call's
        // CallbackContext, so onPhotoUploadComplete can finish the JavaScript call later.
        final PhysicsFirstPlugin callBack = this;
          bookActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Timber.d("CBC 1 " + callbackContext + " ZZZ");
              bookActivity.uploadPhoto(callBack, callbackContext);

            }
          });
      }


      if (action.equals("closeBrowser")) {
        final BookActivity bookActivity = PageWerkzApp.getBookActivity();
        bookActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            bookActivity.closeSecondWebview();
          }
        });

      }


      if (action.equals("reloadBrowser")) {
        final BookActivity bookActivity = PageWerkzApp.getBookActivity();
        bookActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // refreshPage is static; the activity instance is used only to reach the UI thread.
            BookActivity.refreshPage();

          }
        });

      }

      if (action.equals("showDictionary")) {
        String searchWord = data.trim();
        Timber.i("SearchWord" + searchWord);
        final String word = searchWord;
        final BookActivity bookActivity = PageWerkzApp.getBookActivity();
        // The book directory is resolved from the selected book ID on the calling thread, before
        // the dialog is posted.
        final String bookDir = PageWerkzApp.getBookDir(PageWerkzApp.getSelectedBookID());
          bookActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              bookActivity.showDictionaryDialog(bookDir, word);
            }
          });
      }
      if (action.equals("getUserType")) {
        String usertype = PageWerkzApp.getUserType();
        if (!usertype.isEmpty()) {
          callbackContext.success(usertype);
        } else {
          callbackContext.error("UserType Error");
        }
      }
      if (action.equals("selectPage")) {
        TocActivity tocActivity = PageWerkzApp.getTocActivity();

        boolean isRunning = PageWerkzApp.getTocActivityRunning();

        // An open table-of-contents screen is finished first, so the page jump shows the book
        // screen.
        if (isRunning) {
          Timber.e("Running or not %s", isRunning);

          tocActivity.finish();

        }

        String selectedPage = data.trim();
        Timber.i("Page" + selectedPage);
        // The trimmed page value is turned into a row ID by looking it up in the selected book's
        // directory, and that ID is handed straight to the book screen without posting to the UI
        // thread.
        String selected_page_rowid = PageWerkzApp.getSelectedPageForTOC(selectedPage, PageWerkzApp.getBookDir(PageWerkzApp.getSelectedBookID()));

        Timber.i("ROW ID IS" + selected_page_rowid);
        BookActivity bookActivity = PageWerkzApp.getBookActivity();
        bookActivity.setSelectedPage(selected_page_rowid);

      }

      if (action.equals("finishLoading")) {
        final BookActivity bookActivity = PageWerkzApp.getBookActivity();
        bookActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            bookActivity.visibleWebView();

          }
        });
      }

      if (action.equals("writeBasemark")) {
        final BookActivity bookActivity = PageWerkzApp.getBookActivity();
        bookActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {

            bookActivity.calculateBaseMark();

          }
        });
      }

      if (action.equals("writeScoremark")) {
        final BookActivity bookActivity = PageWerkzApp.getBookActivity();
        bookActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {

            bookActivity.calculateScoreMark();

          }
        });
      }

      if (action.equals("getGameificationData")) {

        Timber.e("value getgamification");
        Timber.e("value" + data);
        // "getvalue" triggers both gamification fetches without replying; "getresponse" passes
        // this plugin and the context so the reply arrives later; any other payload does nothing.
        if (data.equals("getvalue")) {
          Timber.e("value get" + data);
          PageWerkzApp.getGamificationValue();
          PageWerkzApp.getGamificationValueV2();
        } else if (data.equals("getresponse")) {
          Timber.e("value response" + data);
          PageWerkzApp.gamificationwithCallBack(this, callbackContext);
        }
      }

      if (action.equals("getClassID")) {
          // When ISCLASSARRAY is 0 the single idClass is returned. Otherwise the class list for
          // the selected book is turned into an array and passed through Utality.getCSV, and an
          // empty list replies error.
          if (BookActivity.ISCLASSARRAY == 0) {
              String idClass = BookActivity.idClass;
              if (idClass != null) {
                  Timber.d("SINGLE CLASS " + idClass);
                  callbackContext.success(idClass);
              } else {
                  callbackContext.error("getClass Error");
              }
          }
          else {
                  List<String> classlist = PageWerkzApp.getClass(PageWerkzApp.getSelectedBookID());
                  final String[] classArray = classlist.toArray(new String[classlist.size()]);
                  if (classArray.length > 0) {
                      Timber.d("MULTIPLE CLASS " + Utality.getCSV(classArray));
                      callbackContext.success(Utality.getCSV(classArray));
                  } else {
                      callbackContext.error("getClass Error");
                  }
          }

      }

      if (action.equals("liveBookUserID")) {
        if (BookActivity.isLiveBook != null) {
          // The selected user ID is returned only for a live book ("true") opened by user type
          // "4". Every other path, including a null flag, replies with an empty success, never an
          // error.
          if (BookActivity.isLiveBook.equals("true") && PageWerkzApp.getUserType().equals("4")) {
            String userID = PageWerkzApp.getSelectedUserID();
            if (!userID.isEmpty()) {
              callbackContext.success(userID);
            } else {
              callbackContext.success("");
            }
          } else {
            callbackContext.success("");
          }
        } else {
          callbackContext.success("");
        }
      }
      if (action.equals("isLiveBookView")) {
        if (BookActivity.isLiveBook != null) {
          // Same live-book test as above, answered as the text "true" or "false".
          if (BookActivity.isLiveBook.equals("true") && PageWerkzApp.getUserType().equals("4")) {
            callbackContext.success("true");
          } else {
            callbackContext.success("false");
          }
        } else {
          callbackContext.success("false");
        }
      }
      if (action.equals("checkOnline")) {
        if (BookActivity.checkOnline != null) {
          callbackContext.success(BookActivity.checkOnline);
        } else {
          callbackContext.error("checkOnline Error");
        }
      }
      if (action.equals("fullscreencloseButton")) {

        final BookActivity bookActivity = PageWerkzApp.getBookActivity();
        bookActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            bookActivity.closeBook();
          }
        });

      }

      if (action.equals("navigationButton")) {

        final BookActivity bookActivity = PageWerkzApp.getBookActivity();
        bookActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            bookActivity.showTableOfContent();
          }
        });

      }
      if (action.equals("openSoundingBoard")) {

        final BookActivity bookActivity = PageWerkzApp.getBookActivity();
        bookActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            bookActivity.openSoundingBoard();
          }
        });
      }
      if (action.equals("closeSoundingBoard")){

        final BookActivity bookActivity = PageWerkzApp.getBookActivity();
        bookActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            bookActivity.closeSoundingBoard();
          }
        });

      }

      if (action.equals("isAssignOpening")) {
        // The payload is "users,value" with users separated by colons; for example "a:b,7" gives
        // userArr {"a","b"} and value "7". A result equal to "null", in any letter case, replies
        // error with an empty message.
        String[] arrOfstr = data.split(",");

        Timber.i("HAH " + arrOfstr[0] + "XXXX " + arrOfstr[1]);
        String userArr[] = arrOfstr[0].split(":");
        Timber.i("HAH "+userArr.length);
        String checkAssignBooks = PageWerkzApp.checkAssignOpening(userArr,arrOfstr[1]);
        Timber.i("HAH "+checkAssignBooks);
        if (!checkAssignBooks.equalsIgnoreCase("null")) {
          callbackContext.success(checkAssignBooks);
        }else{
          callbackContext.error("");
        }

      }

      if (action.equals("getSearchKeywords")) {
        String searchWord = PageWerkzApp.getSearchKeywords();

        if (!searchWord.isEmpty()) {
          Timber.i("Search Word " + searchWord);
          callbackContext.success(searchWord);
        } else {
          callbackContext.error("Search Word Error");
        }

      }

      if (action.equals("isHighLight")) {
        String isHighLight = PageWerkzApp.getPrefHighLight();

        // Only null counts as failure here, so an empty preference string still replies success.
        if (isHighLight != null) {
          callbackContext.success(isHighLight);
        } else {
          callbackContext.error("isHighLight is null");
        }
      }
      if (action.equals("pageJumpOtherbook")) {
        String arrOfstr[] = data.split(",");

        // Expects exactly three parts, and single quotes are stripped from each; for example
        // "'12','5','p9'" gives bookID "12", pageNumber "5" and contentPageUniqueId "p9".
        if (arrOfstr.length == 3) {
          Timber.d(arrOfstr[0] + " --- " + arrOfstr[1]);
          final String bookID = arrOfstr[0].replaceAll("'", "");
          final String pageNumber = arrOfstr[1].replaceAll("'", "");
          final String contentPageUniqueId = arrOfstr[2].replaceAll("'", "");
          final BookActivity bookActivity = PageWerkzApp.getBookActivity();
          final PhysicsFirstPlugin callbackplugin = this;

          bookActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // This plugin and the context go to openOtherBook so it can answer later, such as
              // through onBookDetailComplete.
              bookActivity.openOtherBook(bookID, pageNumber, contentPageUniqueId, callbackplugin, callbackContext);
            }
          });


        } else {
          callbackContext.error("Show PageJump Error");
        }
      }
    } catch (JSONException ex) {
      ex.printStackTrace();
      callbackContext.error(ex.getMessage());
    }

    // Returning true for every action, including unknown ones, tells Cordova the action was
    // handled, so no action-not-found error is raised.
    return true;
  }

  @Override
  public void onDestroy() {

  }

  @Override
  public void onPhotoUploadComplete(final String result, final CallbackContext callbackContext) {
    Timber.d("PHOTO TAKING " + result);
    Timber.d("CBC 4" + callbackContext + " ZZZ");
    // A "FAIL" result still replies success, with an empty string, so JavaScript treats "" as the
    // failure signal. Any other result is passed through.
    if (!result.equals("FAIL")) {
      callbackContext.success(result);
    } else {
      callbackContext.success("");
    }

  }

  @Override
  public void onCarrtozUploadComplete(final String result, final CallbackContext callbackContext) {
    Timber.d("Carrtoz callback " + result);
    Timber.d("CBC 5" + callbackContext + " ZZZ");
    // Same rule as the photo callback: "FAIL" becomes an empty success, and anything else is
    // returned as is.
    if (!result.equals("FAIL")) {
      Timber.d("result" + result + " ZZZ");
      callbackContext.success(result);
    } else {
      callbackContext.success("");
    }

  }

  @Override
  public void onBookDetailComplete(final String result, final CallbackContext callbackContext) {
    // Only the result "400" is answered here, as an "Invalid BookID" error; for other results this
    // method sends no reply.
    if(result.equals("400")){
      callbackContext.error("Invalid BookID");
    }
  }
}
