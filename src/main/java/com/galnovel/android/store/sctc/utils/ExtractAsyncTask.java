package com.galnovel.android.store.sctc.utils;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.galnovel.android.store.sctc.activity.PagerActivity;
import com.galnovel.library.PageWerkzApp;

import java.io.File;

import timber.log.Timber;

/**
 * Re-extracts the bundled library after an app upgrade brought a different main.zip, the same way
 * PagerActivity.copyLibrary installs it on first launch: extract main.zip and user-progress.zip
 * into the library folder, write the hash of main.zip, delete the zips. The result is true when
 * both zips were extracted.
 */
public class ExtractAsyncTask extends AsyncTaskLoader<Boolean> {
    private Boolean result;

    public ExtractAsyncTask(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // A loader does not start by itself; MainActivity's dialog waits for the result. A result
        // already made (e.g. after a rotation) is handed back instead of extracting again.
        if (result != null) {
            deliverResult(result);
        } else {
            forceLoad();
        }
    }

    @Override
    public Boolean loadInBackground() {
        final File mainLibFile = new File(PageWerkzApp.getLibraryDir() + "/main.zip");
        final File mainPersonalLibfile = new File(PageWerkzApp.getLibraryDir() + "/user-progress.zip");
        boolean extracted = false;
        try {
            // MainActivity.checkLibSync has normally copied main.zip already to hash it.
            if (!mainLibFile.exists()) {
                PageWerkzApp.copyFileFromAssets("main.zip", mainLibFile);
            }
            PageWerkzApp.copyFileFromAssets("user-progress.zip", mainPersonalLibfile);
            // The hash is taken before the zip is deleted.
            String hashString = Utality.generateMD5forLib();
            final File libLocation = new File(PageWerkzApp.getLibraryDir());
            libLocation.mkdir();
            if (libLocation.exists()) {
                extracted = Utality.extract(mainLibFile, libLocation);
                if (extracted) {
                    PagerActivity.writeMD5ToLibrary(hashString);
                }
                mainLibFile.getCanonicalFile().delete();

                extracted = Utality.extract(mainPersonalLibfile, libLocation) && extracted;
                mainPersonalLibfile.getCanonicalFile().delete();
            }
        } catch (Exception e) {
            Timber.e("Library extraction failed %s", e.getMessage());
            extracted = false;
        }
        Timber.i("LIBRARY EXTRACTED %s", extracted);
        return extracted;
    }

    @Override
    public void deliverResult(Boolean data) {
        result = data;
        super.deliverResult(data);
    }
}
