package com.galnovel.android.store.sctc.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;

import com.galnovel.library.PageWerkzApp;

/**
 * Holds an activity in its current orientation while a transfer runs, so a rotation does not
 * recreate it halfway.
 */
public final class OrientationUtils {

    /**
     * Locks to the orientation on screen now, reverse orientations included.
     */
    public static void lockOrientation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int orientation = activity.getResources().getConfiguration().orientation;
        // Rotations 0/90 and 0/270 are the normal landscape and portrait; the others are reversed.
        // This holds for devices that are naturally portrait and naturally landscape alike.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
        } else {
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            }
        }
    }

    /**
     * Gives back the usual rule: phones stay in portrait, tablets rotate freely.
     */
    public static void unlockOrientation(Activity activity) {
        if (PageWerkzApp.isTablet()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
