/*
 * Runs the photo upload for the photo screen. uploadPhoto checks the network, then posts test.png
 * from PageWerkzApp's data directory as a multipart "file" field with credential and user-agent
 * headers, and the response handler drives the view through progress, success and failure. On
 * success the URL from the JSON reply goes to the static PhotoCallBack with its CallbackContext;
 * on failure "FAIL" is sent instead, and both paths close the screen. The view, callback, context
 * and HTTP client are all static, so the last constructor call and the last setPhotoCallBack
 * decide where results go.
 */
package com.galnovel.android.store.sctc.phototaking.presenter;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.galnovel.android.store.sctc.phototaking.contract.PhotoTakingContract;
import com.galnovel.android.store.sctc.utils.Utality;
import com.galnovel.library.CallBackAPI;
import com.galnovel.library.CallBackSource;
import com.galnovel.library.DeviceInfo;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.library.PhotoCallBack;

import cz.msebera.android.httpclient.Header;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class PhotoTakingPresenter implements PhotoTakingContract.Presenter, CallBackAPI, PhotoCallBack {
    /**
     * Static, so the handler callbacks of a running upload talk to whichever view was passed to
     * the most recent constructor.
     */
    private static PhotoTakingContract.View view;
    /**
     * Points at this presenter, whose CallBackAPI methods are empty, so the callback calls made in
     * the upload handler have no effect.
     */
    private CallBackAPI callBackAPI;
    private PhotoTakingPresenter presenter;
    private static PhotoCallBack photoCallBack;
    /**
     * Set only when an upload starts; until then cancelUpload has no request to abort.
     */
    public static AsyncHttpClient client;
    private static CallbackContext callbackContext;


    public PhotoTakingPresenter(PhotoTakingContract.View view) {
        this.view = view;
        this.callBackAPI = this;
        presenter = this;

    }

    /**
     * Must run before an upload completes, because the response handler reads both fields when it
     * reports the result.
     */
    public static void setPhotoCallBack(PhotoCallBack photoCallBack, CallbackContext callbackContext) {
        PhotoTakingPresenter.photoCallBack = photoCallBack;
        PhotoTakingPresenter.callbackContext = callbackContext;
        Timber.d("CBC 3" + PhotoTakingPresenter.callbackContext + " ZZZ");
    }

    @Override
    public void onImageClick() {

        view.showImagePickerDialog();
    }

    @Override
    public void uploadPhoto() {
        // Without network, the upload button, which the activity's click handler disabled, is
        // enabled again, and code "100" shows the connection-required message.
        if (Utality.isNetworkAvailable()) {
            uploadPhotoFile(callBackAPI);
        } else {
            view.enableUploadButton();
            view.showUploadError("100");
        }
    }

    @Override
    public void deletePhoto() {
        File dataFile = new File(PageWerkzApp.getDataDirectory() + "test.png");
        if (dataFile.exists()) {
            dataFile.delete();
        }
    }

    /**
     * Shutting down the client's connection manager aborts the request in flight; a null client
     * means no upload was ever started. If any step throws, the remaining steps are skipped and
     * the screen stays open.
     */
    @Override
    public void cancelUpload(Context base) {
        try {
            Timber.e("CANCEL CALL");
            if (client != null)
                client.getHttpClient().getConnectionManager().shutdown();
            view.unLockOrientation();
            view.enableUploadButton();
            presenter.deletePhoto();
            view.closeActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * The CallBackAPI methods here are empty; they receive the callback calls made from the upload
     * handler.
     */
    @Override
    public void onSuccess(String message, CallBackSource source) {

    }

    @Override
    public void onFailure(String message, CallBackSource source) {

    }

    @Override
    public void onStart(String message, CallBackSource source) {

    }

    @Override
    public void onProgress(long progress, long totalprogressSize, String text, CallBackSource source) {

    }

    @Override
    public void onScroll(CallBackSource source) {

    }

    @Override
    public void onScrollBottom(CallBackSource source) {

    }

    @Override
    public void onScrollTop(CallBackSource source) {

    }

    /**
     * Results go out through the static photoCallBack, not through this empty implementation.
     */
    @Override
    public void onPhotoUploadComplete(String message, CallbackContext context) {

    }

    /**
     * Builds a new client for each upload and keeps it in the static field for cancelUpload. When
     * test.png is missing, the button is enabled again and the user is asked to select a photo.
     */
    private void uploadPhotoFile(CallBackAPI callback) {
        try {
            File myFile = new File(PageWerkzApp.getDataDirectory() + "test.png");
            if (myFile.exists()) {
                client = new AsyncHttpClient();
                client.setUserAgent(DeviceInfo.getUserAgent());
                RequestParams params = new RequestParams();
                Timber.i("CHECKING PHOTO FILE" + myFile.exists());

                String userName = PageWerkzApp.getUsername();
                String userPassword = PageWerkzApp.getToken();
                params.put("file", myFile);
                String URL = PageWerkzApp.getUrlPhotoTaking();
                client.addHeader("USERNAME", userName);
                client.addHeader("PASSWORD", userPassword);
                // The username and token are sent as the USERNAME and PASSWORD headers, alongside
                // the API key and the device user agent.
                client.addHeader("APIKEY", PageWerkzApp.getApiKey());
                client.addHeader("x-user-agent", DeviceInfo.getUserAgent());

                client.post(URL, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        // Orientation is locked so that a rotation does not recreate the activity
                        // mid-upload, and the photo cannot be picked again while it is being sent.
                        view.lockOrientation();
                        view.disablePhotoView();
                        callback.onStart("Start", CallBackSource.UPLOAD_PHOTO);
                        // called before request is started
                    }


                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                        Timber.d("STAUTS CODE " + statusCode);
                        try {
                            // The body must be JSON with a "url" string. If parsing fails, the
                            // error is only printed, and the steps below still delete the photo
                            // and close the screen without telling photoCallBack.
                            String responce = new String(response);
                            JSONObject jsonObject = new JSONObject(responce);
                            photoCallBack.onPhotoUploadComplete(jsonObject.getString("url"), callbackContext);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // called when response HTTP status is "200 OK"
                        presenter.deletePhoto();
                        view.unLockOrientation();
                        view.hideProgress();
                        view.enablePhotoView();
                        view.enableUploadButton();
                        view.closeActivity();
                        callback.onSuccess(String.valueOf(statusCode), CallBackSource.UPLOAD_PHOTO);


                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                        // A status of 0, as when no response arrives, maps to the socket-timeout
                        // message. showUploadError hides the container, and the next line shows it
                        // again.
                        view.showUploadError(String.valueOf(statusCode));
                        view.showDownloadContainer();
                        view.showUploadButton();
                        view.hideProgress();
                        view.enableUploadButton();
                        // The caller receives "FAIL" in place of a URL before the screen closes.
                        photoCallBack.onPhotoUploadComplete("FAIL", callbackContext);
                        view.closeActivity();
                        callback.onFailure(Integer.toString(statusCode), CallBackSource.UPLOAD_PHOTO);
                        // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    }


                    @Override
                    public void onRetry(int retryNo) {
                        Timber.e("RETRY " + retryNo);
                        // called when request is retried
                        view.closeActivity();
                        super.onRetry(retryNo);
                    }

                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                        Timber.d("Upload on " + bytesWritten, "PHOTO Progress " + totalSize);
                        // Each progress update hides the upload button and refreshes the percent,
                        // the sizes and the bar.
                        view.hideUploadButton();
                        view.showUploadProgress(bytesWritten, totalSize);
                        callback.onProgress(bytesWritten, totalSize, "", CallBackSource.UPLOAD_PHOTO);

                    }

                    @Override
                    public void onCancel() {
                        Timber.d("CALL CANCEL");
                        Timber.i("CALL CANCEL");
                        Timber.e("CALL CANCEL");
                        super.onCancel();
                    }


                    @Override
                    public void onFinish() {
                        Timber.i("Upload PHOTO Finish");
                        // Runs after either success or failure, so the button and the photo tap
                        // work again however the request ended.
                        view.enableUploadButton();
                        view.enablePhotoView();
                    }

                });

            } else {
                view.enableUploadButton();
                view.showSelectPhotoMsg();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


}
