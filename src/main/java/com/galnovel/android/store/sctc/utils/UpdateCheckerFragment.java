/*
 * Shows an update prompt dialog built from four values that getInstance packs into the arguments:
 * latest version, a markdown change log, a store web URL and a force flag. onCreateDialog reads
 * them back from the arguments, so the fragment must be created through getInstance or
 * getArguments() is null. In normal mode the user may cancel. In force mode the dialog cannot be
 * dismissed, a quit button replaces cancel, and back finishes the host activity. onClick
 * dispatches the buttons, and download opens the store listing for this app's own package.
 */
package com.galnovel.android.store.sctc.utils;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnovel.android.store.sctc.R;

import java.util.List;

import in.uncod.android.bypass.Bypass;

public class UpdateCheckerFragment extends DialogFragment implements View.OnClickListener{


    /**
     * Argument keys shared by getInstance, which writes them, and onCreateDialog, which reads
     * them. Both sides must use the same constant, or the value reads back as null or false.
     */
    public static final String KEY_RESULT_UPDATE_LATEST_VERSION = "com.galnovel.pagewerkz.key.update_latest_version";
    public static final String KEY_RESULT_UPDATE_CHANGE_LOG = "com.galnovel.pagewerkz.key.update_change_log";
    public static final String KEY_RESULT_UPDATE_PLAYSTORE_URL = "com.galnovel.pagewerkz.key.update_play_store_url";
    public static final String KEY_RESULT_UPDATE_IS_FORCE_UPDATE = "com.galnovel.pagewerkz.key.update_fore";

    AppCompatButton downloadButton, cancelButton, quitButton;
    TextView updateAlertTextView, whatNewsTextView,latestVersionTextView;
    @NonNull String changeLog,latestVersion;
    @NonNull String playStoreUrl;
    @NonNull Boolean isForceUpdate;


    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Values go into the arguments rather than fields so they survive the framework recreating the
     * fragment, which restores the same bundle.
     */
    static public UpdateCheckerFragment getInstance(String latestVersion, String changeLogs, String playStoreUrl, boolean isForeUpdate){

        UpdateCheckerFragment updateCheckerFragment = new UpdateCheckerFragment();

        Bundle bundle = new Bundle();
        bundle.putString(KEY_RESULT_UPDATE_LATEST_VERSION, latestVersion);
        bundle.putString(KEY_RESULT_UPDATE_CHANGE_LOG, changeLogs);
        bundle.putString(KEY_RESULT_UPDATE_PLAYSTORE_URL, playStoreUrl);
        bundle.putBoolean(KEY_RESULT_UPDATE_IS_FORCE_UPDATE,isForeUpdate);
        updateCheckerFragment.setArguments(bundle);

        return updateCheckerFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        super.onCreateDialog(savedInstanceState);

        // The theme applies to the whole dialog window. getActivity() must be non-null, so the
        // fragment has to be attached here.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyUpdateDialog);

        LayoutInflater layoutInflater= getActivity().getLayoutInflater();
        // Inflated with a null parent because the dialog supplies its own container through
        // setView.
        View v =  layoutInflater.inflate(R.layout.fragment_dialog_update_checker, null);

        builder.setView(v);

        downloadButton = (AppCompatButton) v.findViewById(R.id.btn_download_update_checker);
        cancelButton = (AppCompatButton) v.findViewById(R.id.btn_cancel_update_checker);
        quitButton = (AppCompatButton) v.findViewById(R.id.btn_quit_update_checker);
        updateAlertTextView = (TextView) v.findViewById(R.id.tv_update_alert_update_checker);
        whatNewsTextView = (TextView) v.findViewById(R.id.tv_what_news);
        latestVersionTextView = (TextView) v.findViewById(R.id.tv_latest_version);

        cancelButton.setVisibility(View.VISIBLE);

        //fetching the bundle data
        changeLog = getArguments().getString(KEY_RESULT_UPDATE_CHANGE_LOG);
        playStoreUrl = getArguments().getString(KEY_RESULT_UPDATE_PLAYSTORE_URL);
        isForceUpdate = getArguments().getBoolean(KEY_RESULT_UPDATE_IS_FORCE_UPDATE);
        latestVersion = getArguments().getString(KEY_RESULT_UPDATE_LATEST_VERSION);

        Bypass bypass = new Bypass(getContext());
        // Bypass turns the markdown change log into styled spans, so for example "**Fixes**" shows
        // as bold text.
        whatNewsTextView.setText(bypass.markdownToSpannable(changeLog));

        // The label resource becomes part of the format pattern, so any % inside it would be
        // parsed as a specifier. With a label "Latest version: " and "2.1", the text reads "Latest
        // version: 2.1".
        latestVersionTextView.setText(String.format(getString(R.string.str_latest_version) + "%s", latestVersion));

        // Unboxes the Boolean. getBoolean returns false when the key is absent, so a missing flag
        // means normal mode.
        if (isForceUpdate){

            //setting up the update Alert label
            setCancelable(false);
            // Together with setCancelable(false) above, back presses and outside touches can no
            // longer close the dialog, which leaves quit or download as the only ways out.
            quitButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
            updateAlertTextView.setVisibility(View.VISIBLE);

            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog,
                                     int keyCode, KeyEvent event) {
                    // Reacts only to ACTION_UP, so one press finishes the activity once instead of
                    // on both down and up. Returning false leaves the event unconsumed, but the
                    // non-cancelable dialog still stays open.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        getActivity().finish();
                    }
                    return false;
                }
            });
        }

        // All three buttons share this fragment as listener, and onClick tells them apart by view
        // id, so a hidden button simply never fires.
        downloadButton.setOnClickListener(this);
        quitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        Dialog dialog = builder.create();

        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.btn_cancel_update_checker:
                dismiss();
                //exit from the dialog
                break;

            case R.id.btn_quit_update_checker:
                //exit from the framework
                android.os.Process.killProcess(android.os.Process.myPid());
                break;

            case R.id.btn_download_update_checker:

                if (playStoreUrl != null){

                    final String appPackageName = getActivity().getPackageName(); // getPackageName() from Context or Activity object
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl)));
                    }
                }
                break;
        }
    }
    /**
     * Resolves the market intent against installed activities and launches only the one in the
     * store package, with flags that start it in its own task and reset or clear any stale one. If
     * no activity matches, nothing happens.
     */
    private void lunchPlayStore(){

        String appPackageName = getActivity().getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + appPackageName));
        List<ResolveInfo> otherApps = getActivity().getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo otherApp: otherApps) {
            // look for Google Play application
            if (otherApp.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending")) {

                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setComponent(componentName);

                getActivity().startActivity(intent);
                break;
            }
        }
    }
}
