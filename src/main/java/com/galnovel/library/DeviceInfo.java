/*
 * Static accessors that read device build fields and this app's package data through the
 * PageWerkzApp context. getUserAgent joins several of them into one identifying string. Package
 * lookups swallow NameNotFoundException and fall back to an empty string or zero.
 */
package com.galnovel.library;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class DeviceInfo {
    /**
     * Produces "Android Version <release>;<manufacturer>/<model>/<label> Version: <name> Build:
     * <code>". The printed copy also appends PageWerkzApp.getUUID(), which the returned string
     * leaves out.
     */
    public static String getUserAgent() {

        System.out.println("Android Version "+ getDeviceVersion() +";" + getDeviceManufacturer() + "/" + getDeviceName() + "/" + getApplicationName() + " " + getVersionBuild() + " " +PageWerkzApp.getUUID());

        return "Android Version "+ getDeviceVersion() +";" + getDeviceManufacturer() + "/" + getDeviceName() + "/" + getApplicationName() + " " + getVersionBuild();

    }
    public static String getDeviceName() {

        return  android.os.Build.MODEL;

    }
    public static String getDeviceVersion()   {

        return Build.VERSION.RELEASE;
    }
    public static String getDeviceManufacturer()   {

        return  android.os.Build.MANUFACTURER;
    }
    public static  String getApplicationName() {

        // labelRes holds only the label's resource id, so this relies on the manifest label being
        // a string resource rather than literal text.
        ApplicationInfo appInfo = PageWerkzApp.getAppContext().getApplicationInfo();
        int stringResId = appInfo.labelRes;
        return PageWerkzApp.getAppContext().getString(stringResId);
    }

    public static String getVersionBuild() {

        String versionBuild = "";
        PackageManager manager =  PageWerkzApp.getAppContext().getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(PageWerkzApp.getAppContext().getPackageName(), 0);
            // For example, versionName 1.4 and versionCode 12 give "Version: 1.4 Build: 12". On
            // lookup failure the empty string is returned.
            versionBuild = "Version: " + info.versionName  + " Build: " + info.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        return  versionBuild;
    }
    /**
     * Each call builds a new random UUID, so repeated calls give different values, and nothing
     * here stores the result.
     */
    public static String getAndroidID() {  //java UUID generator is good crypto source.

        String UUID = java.util.UUID.randomUUID().toString();
        return UUID;
    }

    public static String getAppVersion() {

        PackageManager manager =  PageWerkzApp.getAppContext().getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(PageWerkzApp.getAppContext().getPackageName(), 0);

            return  info.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";

    }

    /**
     * Pushes the current versionName, or "" if the lookup failed, into PageWerkzApp's app-wide
     * state.
     */
    public static void setAppVersion() {

        String appVersion = getAppVersion();
        PageWerkzApp.setAppVersion(appVersion);

    }

    /**
     * Returns versionCode, or 0 when the package lookup fails.
     */
    public static int getDBVersion(){

        PackageManager manager =  PageWerkzApp.getAppContext().getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(PageWerkzApp.getAppContext().getPackageName(), 0);

            return  info.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return  0;
    }

    public static String getDeviceVersionName(){

        //Build.VERSION.SDK_INT --> 23, 25 etc
        String codeName = "";
        // Maps API levels 11 to 25 to release names. Any level without a case, such as 20 or 26
        // and above, returns the empty string.
        switch(Build.VERSION.SDK_INT){

            case 11: codeName = "Honeycomb";
                break;
            case 12: codeName = "Honeycomb";
                break;
            case 13: codeName = "Honeycomb";
                break;
            case 14: codeName = "Ice Cream Sandwich";
                break;
            case 15: codeName = "Ice Cream Sandwich";
                break;
            case 16: codeName = "Jelly Bean";
                break;
            case 17: codeName = "Jelly Bean";
                break;
            case 18: codeName = "Jelly Bean";
                break;
            case 19: codeName = "KitKat";
                break;
            case 21: codeName = "Lollipop";
                break;
            case 22: codeName = "Lollipop";
                break;
            case 23: codeName = "Marshmallow";
                break;
            case 24: codeName = "Nougat";
                break;
            case 25: codeName = "Nougat";
                break;
        }
        return  codeName;
    }
}
