/*
 * Reads a claim code from the camera or from a typed input box and checks it with the server
 * through PageWerkzApp, with this activity receiving each reply as the CallBackAPI. A
 * CHECK_CLAIM_CODE success sends guests on to ClaimCodeActivity with the class name, code and
 * type. For signed-in users it starts a second request, and a PUT_CLAIM_CODE success shows a timed
 * dialog before returning to MainActivity. Failures arrive as comma-separated messages and are
 * shown as a self-hiding banner or an alert dialog. The scanContent, classname and type fields
 * carry state from the first reply to later steps, and a connectivity receiver registered in
 * onResume and unregistered in onPause pauses or resumes scanning as the network changes.
 */
package com.galnovel.android.store.sctc.claimcode;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraSettings;
import com.galnovel.android.store.sctc.R;
import com.galnovel.android.store.sctc.activity.MainActivity;
import com.galnovel.android.store.sctc.utils.Utality;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.ConnectivityReceiver;
import com.galnovel.library.PageWerkzApp;

import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.util.UIUtil;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Drives the scan-and-claim screen: the scanner view, the manual input box and the info and error
 * panels are all toggled from this class's listeners and server callbacks.
 */
public class QRCodeCaptureActivity extends Activity implements CallBackAPI, ConnectivityReceiver.ConnectivityReceiverListener {
    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;
    /**
     * scanContent holds the latest code from either the scanner or the input box and stays null
     * until one arrives, which the five-second hint check in onCreate relies on. classname and
     * type are filled from the CHECK_CLAIM_CODE reply and reused by the guest handoff.
     */
    String  scanContent, classname, type;
    private TextView txtInfo, tvCancel, txtErrInfo;
    private ImageButton switchFlashlightOnButton, switchFlashlightOffButton, keyboardBtn,
            frontCameraButton, closeBtn, errCloseBtn;
    private Button backButton;
    private ConstraintLayout infoView, infoErrorView;
    private RelativeLayout inputBox;
    private EditText inputCode;
    /**
     * Set to this in onCreate and passed to every PageWerkzApp request, so replies come back to
     * onSuccess and onFailure here.
     */
    CallBackAPI callBackAPI;
    private FrameLayout qrFocus;
    /**
     * onResume replaces this instance with a fresh one before registering it, so this initial
     * object is never itself registered.
     */
    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();

    /**
     * decodeContinuous calls this for every decode, so the view is paused before the request to
     * stop further decodes while the server answers.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if (result.getText() != null) {
                // Trimmed so surrounding whitespace in the encoded text is not sent as part of the
                // code.
                scanContent = result.getText().trim();
                if (Utality.isNetworkAvailable()) {
                    barcodeScannerView.pause();
                    PageWerkzApp.checkClaimCode(scanContent.trim(), callBackAPI);
                } else {
                    // showErrorFeedback resumes the scanner at its end, so this pause holds only
                    // while the offline banner is set up.
                    barcodeScannerView.pause();
                    showErrorFeedback(getString(R.string.str_internet_problem));
                }
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_layout);
        callBackAPI = this;
        initUI();
        // Camera id 0 is requested first; the front-camera button reads this id to decide which
        // way to toggle.
        barcodeScannerView.getBarcodeView().getCameraSettings().setRequestedCameraId(0);
        barcodeScannerView.decodeContinuous(callback);
        // After 5000 ms the hint panel appears only if no code has been scanned or typed yet and
        // the manual input box is still hidden.
        new Handler().postDelayed(() -> {
            if (scanContent == null && inputBox.getVisibility() == View.GONE) {
                infoView.setVisibility(View.VISIBLE);
            }
        }, 5000);
        // CaptureManager must exist before onResume, onPause, onDestroy and onSaveInstanceState
        // forward to it; onCreate always runs before those.
        capture = new CaptureManager(this, barcodeScannerView);
    }

    private void initUI() {
        barcodeScannerView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        infoView = (ConstraintLayout) findViewById(R.id.info_view);
        infoErrorView = (ConstraintLayout) findViewById(R.id.info_error_view);
        txtInfo = (TextView) findViewById(R.id.tv_info);
        txtErrInfo = (TextView) findViewById(R.id.tv_err_info);
        switchFlashlightOnButton = (ImageButton) findViewById(R.id.btnFlashOn);
        switchFlashlightOffButton = (ImageButton) findViewById(R.id.btnFlashOff);
        keyboardBtn = (ImageButton) findViewById(R.id.btnKeyboard);
        closeBtn = (ImageButton) findViewById(R.id.btn_qr_close);
        errCloseBtn = (ImageButton) findViewById(R.id.btn_qr_err_close);
        frontCameraButton = (ImageButton) findViewById(R.id.btnFrontCamera);
        backButton = (Button) findViewById(R.id.btnBack);
        tvCancel = (TextView) findViewById(R.id.tvCancel);
        inputBox = (RelativeLayout) findViewById(R.id.input_box);
        qrFocus = (FrameLayout) findViewById(R.id.qr_focus);
        inputCode = (EditText) findViewById(R.id.input_code);

        backButton.setOnClickListener(v -> onBackPressed());
        PackageManager pm = this.getPackageManager();
        // Devices without a camera flash hide both torch buttons.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            switchFlashlightOffButton.setVisibility(View.GONE);
            switchFlashlightOnButton.setVisibility(View.GONE);
        }
        // With a single camera the switch button is made invisible and gets no listener; otherwise
        // each click toggles the requested id between 0 and 1.
        if (Camera.getNumberOfCameras() == 1) {
            frontCameraButton.setVisibility(View.INVISIBLE);
        } else {
            frontCameraButton.setOnClickListener(v -> {
                CameraSettings setting = barcodeScannerView.getBarcodeView().getCameraSettings();
                // The preview is paused before the settings change so that the resume at the end
                // reopens the camera with the new id.
                if (barcodeScannerView.getBarcodeView().isPreviewActive())
                    barcodeScannerView.pause();
                if (setting.getRequestedCameraId() == 0) {
                    setting.setRequestedCameraId(1);
                    barcodeScannerView.getBarcodeView().setCameraSettings(setting);
                    // Both torch buttons are hidden while camera 1 is in use; switching back to 0
                    // shows only the "on" button.
                    switchFlashlightOnButton.setVisibility(View.GONE);
                    switchFlashlightOffButton.setVisibility(View.GONE);
                } else {
                    setting.setRequestedCameraId(0);
                    barcodeScannerView.getBarcodeView().setCameraSettings(setting);
                    switchFlashlightOnButton.setVisibility(View.VISIBLE);
                }
                barcodeScannerView.resume();
            });
        }
        // The on and off buttons swap visibility so only the one matching the last torch command
        // is shown.
        switchFlashlightOnButton.setOnClickListener(v -> {
            switchFlashlightOffButton.setVisibility(View.VISIBLE);
            switchFlashlightOnButton.setVisibility(View.GONE);
            barcodeScannerView.setTorchOn();
        });
        switchFlashlightOffButton.setOnClickListener(v -> {
            switchFlashlightOffButton.setVisibility(View.GONE);
            switchFlashlightOnButton.setVisibility(View.VISIBLE);
            barcodeScannerView.setTorchOff();
        });

        closeBtn.setOnClickListener(v -> infoView.setVisibility(View.INVISIBLE));
        errCloseBtn.setOnClickListener(v -> infoErrorView.setVisibility(View.INVISIBLE));
        // Only the Done action is handled, and returning true consumes it. Online, empty text is
        // ignored without feedback. Offline, the error banner shows whatever the text is.
        inputCode.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (Utality.isNetworkAvailable()) {
                    if(!String.valueOf(inputCode.getText()).equals("")){
                        scanContent = String.valueOf(inputCode.getText()).trim();
                        PageWerkzApp.checkClaimCode(scanContent.trim(), callBackAPI);
                    }
                } else {
                    showErrorFeedback(getString(R.string.str_internet_problem));
                }
                return true;
            }
            return false;
        });
        // Closing the keyboard by any means returns to scan mode, clears the typed text and shows
        // the scanning controls again.
        KeyboardVisibilityEvent.setEventListener(this, isOpen -> {
            if (!isOpen) {
                inputBox.setVisibility(View.GONE);
                inputCode.setText("");
                qrFocus.setVisibility(View.VISIBLE);
                switchFlashlightOnButton.setVisibility(View.VISIBLE);
                keyboardBtn.setVisibility(View.VISIBLE);
                frontCameraButton.setVisibility(View.VISIBLE);
            }
        });
        // Entering manual mode hides the scanning controls and hint, turns the torch off, then
        // focuses the field and opens the keyboard.
        keyboardBtn.setOnClickListener(v -> {
            inputBox.setVisibility(View.VISIBLE);
            qrFocus.setVisibility(View.GONE);
            infoView.setVisibility(View.GONE);
            switchFlashlightOnButton.setVisibility(View.GONE);
            switchFlashlightOffButton.setVisibility(View.GONE);
            keyboardBtn.setVisibility(View.GONE);
            frontCameraButton.setVisibility(View.GONE);
            barcodeScannerView.setTorchOff();
            inputCode.requestFocus();
            UIUtil.showKeyboard(this, inputCode);
        });
        // Cancel restores scan mode. The flash button comes back only if the device has a flash,
        // matching the check made in initUI.
        tvCancel.setOnClickListener(v -> {
            inputBox.setVisibility(View.GONE);
            inputCode.setText("");
            qrFocus.setVisibility(View.VISIBLE);
            if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH))
                switchFlashlightOnButton.setVisibility(View.VISIBLE);
            else {
                switchFlashlightOffButton.setVisibility(View.GONE);
                switchFlashlightOnButton.setVisibility(View.GONE);
            }
            keyboardBtn.setVisibility(View.VISIBLE);
            frontCameraButton.setVisibility(View.VISIBLE);
            UIUtil.hideKeyboard(this);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver is created and registered on every resume and unregistered in onPause, so
        // registration follows the visible part of the lifecycle.
        connectivityReceiver = new ConnectivityReceiver();
        connectivityReceiver.setConnectivityReceiverListener(this);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(connectivityReceiver, filter);
        // Forwarded so the capture manager reopens the camera when the activity returns to the
        // foreground.
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
        if (connectivityReceiver != null) {
            this.unregisterReceiver(connectivityReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the key first; only keys it does not consume fall through to the
        // default handling.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /**
     * Hides every panel, pauses scanning and shows a titleless dialog built from the count text.
     * After 1200 ms the runnable dismisses the dialog, opens MainActivity with CLEAR_TOP and
     * finishes this activity.
     */
    private void showSuccessFeedback(Context context, String count, String courseName, String claimType, String code){
        infoView.setVisibility(View.GONE);
        inputBox.setVisibility(View.GONE);
        infoErrorView.setVisibility(View.GONE);
        barcodeScannerView.pause();
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_success_dialog);
        TextView txtMsg = (TextView) dialog.findViewById(R.id.txt_msg);
        txtMsg.setText(String.format("%s has been added on Reading Room.", count));
        dialog.show();
        final Handler handler  = new Handler();
        Runnable dismiss = () -> {
            if(dialog.isShowing())
                dialog.dismiss();
            Intent intent = new Intent(QRCodeCaptureActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        };
        // If the dialog is dismissed before the delay, for example by back or an outside tap, the
        // pending runnable is removed and no navigation happens. When the runnable dismisses the
        // dialog itself, this listener fires while it is already running, so it still completes.
        dialog.setOnDismissListener(dialog1 -> handler. removeCallbacks(dismiss));
        handler.postDelayed(dismiss,1200);
    }

    @Override
    public void onBackPressed() {
        inputBox.setVisibility(View.GONE);
        super.onBackPressed();
    }

    /**
     * Shows the message on the invalid-colour banner and resumes the scanner so a new code can be
     * read. The banner hides itself after 3000 ms unless the close button already hid it.
     */
    private void showErrorFeedback(String msg) {
        infoErrorView.setVisibility(View.VISIBLE);
        infoView.setVisibility(View.GONE);
        txtErrInfo.setText(msg);
        txtErrInfo.setTextColor(getResources().getColor(R.color.white_normal));
        errCloseBtn.setBackground(getResources().getDrawable(R.drawable.white_cross));
        infoErrorView.setBackgroundColor(getResources().getColor(R.color.color_invalid));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (infoErrorView.getVisibility() == View.VISIBLE)
                    infoErrorView.setVisibility(View.INVISIBLE);
            }
        }, 3000);
        barcodeScannerView.resume();
    }

    /**
     * Status 3 shows the message as a banner. Any other status goes to ClaimCodeActivity with the
     * classname and type stored from the earlier reply.
     */
    private void showGuestErrorFeedback(String claimCode, int st, String msg) {
        Timber.e("POST CODE STATUS CHECK" + st);
        if(st==3){
            showErrorFeedback(msg);
        }else {
            Intent intent = new Intent(this, ClaimCodeActivity.class);
            intent.putExtra("key_course_name", classname);
            intent.putExtra("key_claim_code", claimCode);
            intent.putExtra("key_type", type);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onProgress(long done, long total, String url, CallBackSource source) {

    }

    @Override
    public void onStart(String url, CallBackSource source) {

    }

    @Override
    public void onSuccess(String result, CallBackSource source) {
        // Replies are routed by source: CHECK_CLAIM_CODE validates the code, and PUT_CLAIM_CODE
        // reports how many books were added.
        if(source == CallBackSource.CHECK_CLAIM_CODE) {
            try {
                Timber.d("amm: RES %s",result);
                JSONObject resultObject = new JSONObject(result);
                // A missing classname becomes an empty string. A missing type makes getString
                // throw JSONException, which is caught below and only printed, so neither the
                // handoff nor the second request happens.
                if(resultObject.has("classname"))
                    classname = resultObject.getString("classname");
                else
                    classname = "";
                type = resultObject.getString("type");

                // Guests skip the second request and continue in ClaimCodeActivity with the same
                // code.
                if (PageWerkzApp.getIsGuest()){
                    Intent intent = new Intent(QRCodeCaptureActivity.this, ClaimCodeActivity.class);
                    intent.putExtra("key_course_name", classname);
                    intent.putExtra("key_claim_code", scanContent);
                    intent.putExtra("key_type", type);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // Signed-in users get a second request with the same code and the type from
                    // this reply; classname and type stay in fields for later steps.
                    PageWerkzApp.checkClaimCodeforClass(scanContent, resultObject.getString("type"), callBackAPI);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if(source == CallBackSource.PUT_CLAIM_CODE) {
            Timber.d("RES POST CLAIM "+result);
            try {
                JSONObject jsonObject = new JSONObject(result);
                // For example, a count of 1 gives "1 book", while 0 or 3 give "0 books" and "3
                // books"; the resulting text becomes the dialog's subject.
                String countmsg = jsonObject.getInt("count") == 1? jsonObject.getInt("count")+" book":jsonObject.getInt("count")+" books";
                showSuccessFeedback(this, countmsg, classname, type, scanContent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // message is a comma-separated "code,status[,detail]" string
    @Override
    public void onFailure(String message, CallBackSource source) {
        // The message is split on commas; str[0] is the code used for the switch, str[1] is logged
        // as the status, and for 400 str[2] is the server's text shown directly. Code "0" is
        // treated as a socket timeout.
        if(source == CallBackSource.CHECK_CLAIM_CODE) {
            String[] str = message.split(",");
            Timber.e("CODE " + str[0]);
            Timber.e("STATUS CODE " + str[1]);
            switch (str[0]) {
                case "0":
                    showErrorFeedback(getString(R.string.str_socket_timeout));
                    break;
                case "400":
                    showErrorFeedback(str[2]);
                    break;
                case "401":
                    showErrorFeedback(getString(R.string.str_unauthorzed));
                    break;
                case "404":
                    showErrorFeedback(getString(R.string.str_url_not_found));
                    break;
                // 500, 502 and 504 all show the same bad-gateway string.
                case "500":
                    showErrorFeedback(getString(R.string.str_bad_gateway));
                    break;
                case "502":
                    showErrorFeedback(getString(R.string.str_bad_gateway));
                    break;
                case "504":
                    showErrorFeedback(getString(R.string.str_bad_gateway));
                    break;
                default:
                    // Any other status, such as 403 or 503, still tells the user and resumes
                    // scanning.
                    showErrorFeedback(getString(R.string.str_bad_gateway));
                    break;
            }
        }else if(source == CallBackSource.PUT_CLAIM_CODE){
            // PUT failures mostly use a modal alert, which does not resume the scanner. A 400
            // instead uses the banner with the server text, which does resume it.
            String[] str = message.split(",");
            Timber.e("POST CODE " + message);
            Timber.e("POST CODE STATUS" + str[1]);
            switch (str[0]) {
                case "0":
                    showErrorDialog(getString(R.string.str_socket_timeout));
                    break;
                case "400":
                    showErrorFeedback(str[2]);
                    break;
                case "401":
                    showErrorDialog(getString(R.string.str_unauthorzed));
                    break;
                case "404":
                    showErrorDialog(getString(R.string.str_url_not_found));
                    break;
                case "500":
                    showErrorDialog(getString(R.string.str_bad_gateway));
                    break;
                case "502":
                    showErrorDialog(getString(R.string.str_bad_gateway));
                    break;
                case "504":
                    showErrorDialog(getString(R.string.str_bad_gateway));
                    break;
                default:
                    showErrorDialog(getString(R.string.str_bad_gateway));
                    break;
            }
        }
    }

    /**
     * Builds a plain alert whose OK listener does nothing; AlertDialog closes itself when a button
     * is pressed.
     */
    private void showErrorDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(getResources().getString(android.R.string.ok),  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onScroll(CallBackSource source) {

    }

    @Override
    public void onScrollTop(CallBackSource source) {

    }

    @Override
    public void onScrollBottom(CallBackSource source) {

    }

    /**
     * Called by the registered ConnectivityReceiver whenever connectivity changes while this
     * activity is resumed.
     */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        Timber.e("CONNECTED"+isConnected);
        playView(isConnected);
    }

    /**
     * When connected, scanning resumes and both panels are hidden. When disconnected, scanning
     * pauses and the offline banner is shown, and showErrorFeedback resumes the scanner at its
     * end.
     */
    private void playView(boolean isConnected){
        if (isConnected) {
            barcodeScannerView.resume();
            infoView.setVisibility(View.INVISIBLE);
            infoErrorView.setVisibility(View.INVISIBLE);
        } else {
            barcodeScannerView.pause();
            showErrorFeedback(getResources().getString(R.string.str_internet_problem));
        }
    }

}
