/*
 * A settings screen with four destructive actions, each behind a confirmation dialog that cannot
 * be cancelled by tapping outside it. They reset the settings and download the library again
 * (online only), clear the user's answer data, delete downloaded books and most settings files, or
 * run a factory reset on a background task. The actions work through static helpers on
 * PageWerkzApp, ReadingRoomFragment, AccountFragment and PagerActivity. The activity field gives
 * the anonymous listeners and FactoryTask a reference to this screen.
 */
package com.galnovel.android.store.sctc.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovel.android.store.sctc.R;
import com.galnovel.android.store.sctc.fragment.AccountFragment;
import com.galnovel.android.store.sctc.fragment.ReadingRoomFragment;
import com.galnovel.android.store.sctc.utils.Utality;
import com.galnovel.library.PageWerkzApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class SettingActivity extends AppCompatActivity {


	private Button btnInitialize, btnClearAll, btnRemoveAll, btnFactory, btnBack;
	private TextView txtWarning;
	/**
	 * Self-reference used by the anonymous listeners and FactoryTask, where this would name the
	 * inner object.
	 */
	private  SettingActivity activity;
	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		setContentView(R.layout.activity_setting);
        // Phones are locked to portrait; tablets keep free rotation.
        if(!PageWerkzApp.isTablet()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
		activity = this;
		initUI();
		catchEvent();
	}

	private void initUI(){
		btnInitialize = (Button) findViewById(R.id.btn_Initialize);
		btnInitialize.setTypeface(PageWerkzApp.roboRegular);
		btnClearAll = (Button) findViewById(R.id.btn_ClearAll);
		btnClearAll.setTypeface(PageWerkzApp.roboRegular);
		btnRemoveAll = (Button) findViewById(R.id.btn_RemoveAll);
		btnRemoveAll.setTypeface(PageWerkzApp.roboRegular);
		btnFactory = (Button) findViewById(R.id.btn_restoreFactory);
		btnFactory.setTypeface(PageWerkzApp.roboRegular);
		txtWarning = (TextView) findViewById(R.id.txtWarning);
		txtWarning.setTypeface(PageWerkzApp.roboRegular);
		btnBack = (Button) findViewById(R.id.btnCloseSetting);
		btnBack.setTypeface(PageWerkzApp.roboRegular);
	}

	// -- Catch Event for UI Controller --//
	private void catchEvent() {

		btnInitialize.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The network check comes before the confirmation; when offline only a toast
				// appears and nothing is reset.
				if (Utality.isNetworkAvailable()) {
					AlertDialog.Builder build = new AlertDialog.Builder(activity);
					build.setMessage(PageWerkzApp.getAppContext().getResources()
							.getString(R.string.str_init_app_msg_confirm));
					build.setCancelable(false);
					build.setPositiveButton(activity.getString(R.string.str_ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Initialize App Folder and Setting Data &
							// Refresh library
							PageWerkzApp.ResetSetting();
							// After the reset, the library is downloaded again and the screen
							// closes.
							ReadingRoomFragment.downloadLibrary();
							dialog.cancel();
							activity.finish();
						}
					});
					build.setNegativeButton(activity.getString(R.string.str_cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					build.show();
				} else {
					Toast.makeText(PageWerkzApp.getAppContext(), getString(R.string.str_check_internet_library), Toast.LENGTH_LONG).show();
				}
			}
		});

		btnClearAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder build = new AlertDialog.Builder(activity);
				build.setMessage(PageWerkzApp.getAppContext().getResources()
						.getString(R.string.str_clr_ans_book_msg_confirm));
				build.setCancelable(false);
				build.setPositiveButton(activity.getString(R.string.str_ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Clear the Ans Books
						PageWerkzApp.ResetUserData();
						dialog.cancel();
					}
				});
				build.setNegativeButton(activity.getString(R.string.str_cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				build.show();
			}
		});

		btnRemoveAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setCancelable(false);
				builder.setMessage(PageWerkzApp.getAppContext().getResources()
						.getString(R.string.str_remove_books_device_helptxt));
				builder.setPositiveButton(activity.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// remove all Books
						SQLiteDatabase db = SQLiteDatabase.openDatabase(PageWerkzApp.getSyncDir() + "settings/" + PageWerkzApp.getUserID() + ".db", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
						db.execSQL("DELETE FROM books");
						db.close();

						File baseDir = new File(PageWerkzApp.getContentsDir());
						PageWerkzApp.recursiveDelete(baseDir);
						// The contents folder is recreated empty after the recursive delete so
						// later downloads have a place to go.
						baseDir.mkdir();

                        File files[] = new File(PageWerkzApp.getSyncDir() + "settings/").listFiles();
                        Timber.d("FilesSize: "+files.length);

                        // Delete every settings file except the user's own databases
                        List<String> removedList = new ArrayList<String>();
                        // The user's database opened above is in this folder, so the listing holds
                        // at least that file.
                        Collections.addAll(removedList, getFileNames(files));
                        // Example: for user id u1, u1.db and u1_carrotz.db are kept and every
                        // other file listed in settings/ is deleted.
                        removedList.remove(PageWerkzApp.getUserID()+".db");
                        removedList.remove(PageWerkzApp.getUserID()+"_carrotz.db");
                        for(int i =0; i< removedList.size(); i++){
                            Timber.d("FilesFileName:"+removedList.get(i));
                            File bookSizeFile = new File(PageWerkzApp.getSyncDir() + "settings/" + removedList.get(i));
                            if (bookSizeFile.exists()) {
                                bookSizeFile.delete();
                                // Logs the path as the tag and whether the file still exists as
                                // the message.
                                Timber.e(bookSizeFile.getAbsolutePath(),bookSizeFile.exists()+"");
                            }

                        }


                        // Refreshes the reading room list so the deleted books disappear from it.
                        ReadingRoomFragment.setAdapter();
						dialog.cancel();
					}
				});
				builder.setNegativeButton(activity.getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				builder.show();
			}
		});

		btnFactory.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(PageWerkzApp.getAppContext().getResources()
						.getString(R.string.str_restore_to_factory_helptxt));
				builder.setCancelable(false);
				builder.setPositiveButton(activity.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						// The wipe runs on a background task; the progress dialog blocks the
						// screen until onPostExecute closes it.
						new FactoryTask(activity).execute();
					}
				});
				builder.setNegativeButton(activity.getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				builder.show();
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

    /**
     * Returns the names in the same order as the files; an empty array gives null rather than an
     * empty array.
     */
    public String[] getFileNames(File[] file)
    {
        String[] allFiles = new String[file.length];

        if (file.length == 0) {
            return null;
        }
        for (int ij = 0; ij < file.length; ij++) {
            allFiles[ij] = file[ij].getName();
        }

        return allFiles;
    }

	/**
	 * Same steps as FactoryTask, but all on the calling thread: wipe the app files folder,
	 * initialise again, log out, copy the library, then close.
	 */
	private void factoryWork() {
		// Clear App folder recursively
		File baseDir = new File(PageWerkzApp.getAppFilesDir());
		PageWerkzApp.recursiveDelete(baseDir);

        PageWerkzApp.initApp();
        AccountFragment.Logout();
        PagerActivity.copyLibrary();
		activity.finish();

	}

	/**
	 * onPreExecute shows the dialog on the UI thread, doInBackground wipes and rebuilds on a
	 * worker thread, and onPostExecute dismisses the dialog and closes the screen.
	 */
	private class FactoryTask extends AsyncTask<Void, Integer, Void>{
		private ProgressDialog dialog;

		public FactoryTask(SettingActivity activity) {
			dialog = new ProgressDialog(activity);
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Resetting as Factory, Please wait...");
			dialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (dialog != null) {
				dialog = null;
			}
			activity.finish();
		}

		@Override
		protected Void doInBackground(Void... params) {
			File baseDir = new File(PageWerkzApp.getAppFilesDir());
			PageWerkzApp.recursiveDelete(baseDir);
            PageWerkzApp.initApp();
			// Logout is posted to the main thread while the worker goes on, since runOnUiThread
			// does not wait; it may run while copyLibrary is already under way.
			runOnUiThread(new Runnable() {
				public void run() {
					AccountFragment.Logout();
				}
			});
			PagerActivity.copyLibrary();
			return null;
		}

	}

}
