/*
 * Shows a legal-information screen with two buttons. One opens a dialog that renders the bundled
 * EULA HTML from the app assets in a WebView. The other closes the screen. initUI must run before
 * catchEvent, because the listeners are attached to the buttons it looks up.
 */
package com.galnovel.android.store.sctc.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.galnovel.android.store.sctc.R;
import com.galnovel.library.PageWerkzApp;

public class LegacyActivity extends AppCompatActivity {
    private Button btnEula, btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legacy);

        //Init UI components
        initUI();

        //interact with UI for events
        catchEvent();
    }

    private void initUI() {
        btnEula = (Button) findViewById(R.id.btnEula);
        btnEula.setTypeface(PageWerkzApp.roboRegular);
        btnBack = (Button) findViewById(R.id.btnCloseSetting);
        btnBack.setTypeface(PageWerkzApp.roboRegular);
    }

    private void catchEvent() {
        btnEula.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LayoutInflater layoutInflater = LayoutInflater.from(LegacyActivity.this);
                // The EULA layout is inflated fresh on each tap, so every dialog gets its own
                // WebView.
                View promptView = layoutInflater.inflate(R.layout.layout_eula, (ViewGroup) findViewById(R.id.eula));

                AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(LegacyActivity.this);
                alertDialogBuilder1.setNegativeButton(
                        getResources().getString(R.string.str_close),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                alertDialogBuilder1.setView(promptView);
                // The page starts loading into the inflated view before the dialog is created and
                // shown.
                WebView hWebView = (WebView) promptView.findViewById(R.id.eulawebView);
                hWebView.loadUrl("file:///android_asset/PageWerkzEULA.html");

                // The dialog is built from the builder's state at this point, with the close
                // button and EULA view. It is shown below.
                final AlertDialog mediumDialog = alertDialogBuilder1.create();
                alertDialogBuilder1.setPositiveButton(
                        getResources().getString(R.string.str_close),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                mediumDialog.show();

            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only finishes this activity, returning to whichever screen started it.
                finish();
            }
        });

    }
}
