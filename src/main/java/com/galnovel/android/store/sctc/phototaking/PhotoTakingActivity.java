/*
 * Shows a dialog-sized screen where the user picks and crops a photo, previews it and uploads it
 * through PhotoTakingPresenter, which drives the screen back through the PhotoTakingContract.View
 * methods implemented here. The cropped image is scaled to at most 900 pixels wide and written as
 * PNG to test.png in PageWerkzApp's data directory. The presenter reads that same path to upload
 * it and deletes it on success, cancel, back press and destroy. setPhotoCallBack must be called
 * before an upload ends, because the presenter reports the resulting URL or failure to the
 * callback it stores. The presenter and the callbacks are static fields, so each onCreate replaces
 * the shared presenter.
 */
package com.galnovel.android.store.sctc.phototaking;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.galnovel.android.store.sctc.R;
import com.galnovel.android.store.sctc.phototaking.contract.PhotoTakingContract;
import com.galnovel.android.store.sctc.phototaking.presenter.PhotoTakingPresenter;
import com.galnovel.android.store.sctc.utils.OrientationUtils;
import com.galnovel.android.store.sctc.utils.Utality;
import com.galnovel.library.PageWerkzApp;
import com.galnovel.library.PhotoCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.cordova.CallbackContext;

import timber.log.Timber;

public class PhotoTakingActivity extends AppCompatActivity implements PhotoTakingContract.View {
    ImageButton btnCancel;
    ImageView imgThumbNail;
    TextView txtPercent, txtUploadProgress;
    ProgressBar uploadBar;
    Button btnUpload;
    RelativeLayout downloadContainer;
    PhotoTakingActivity activity;
    /**
     * Static so it can be set through setPhotoCallBack before the activity exists; it is handed on
     * to the presenter rather than used here.
     */
    static PhotoCallBack photoCallBack;
    static CallbackContext callbackContext;
    ScrollView rootView;
    /**
     * Rebuilt in each onCreate with this activity as its view; the click listeners and lifecycle
     * hooks reach it through this static field.
     */
    static PhotoTakingPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_taking);
        activity = this;
        rootView = findViewById(R.id.rootView);
        // Created before the listeners below so every click goes to a presenter bound to this
        // activity.
        presenter = new PhotoTakingPresenter(this);
        Display dis = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        dis.getSize(size);
        int widtha = size.x;
        int heighta = size.y;

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Shrinks the window to 90% of the display height and 85% of its width; on a 1080x1920
        // display that gives 918x1728 pixels, centred by the gravity set below.
        lp.height = (int) (heighta - (heighta * 0.1));
        lp.width = (int) (widtha - (widtha * 0.15));
        getWindow().setAttributes(lp);
        getWindow().setGravity(Gravity.CENTER);
        // Phones are held in portrait; tablets keep whatever orientation the system allows until
        // an upload locks it.
        if (!PageWerkzApp.isTablet()) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Views must be looked up before the listeners are attached and before
        // hideDownloadContainer, which uses downloadContainer.
        initIDs();
        // The container stays gone until a cropper result comes back in onActivityResult.
        hideDownloadContainer();
        imgThumbNail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onImageClick();
            }
        });
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so a second tap cannot start another upload; the presenter
                // enables it again when there is no network, no saved file, or the request
                // finishes.
                activity.disableUploadButton();
                presenter.uploadPhoto();

            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.cancelUpload(activity.getBaseContext());
            }
        });


    }

    /**
     * Stores the callback that receives the uploaded photo URL or "FAIL", together with its
     * Cordova CallbackContext, and passes both to the presenter's static fields so they stay in
     * place even if the activity is recreated.
     */
    public static void setPhotoCallBack(PhotoCallBack photoCallBack, CallbackContext callbackContext1) {
        PhotoTakingActivity.photoCallBack = photoCallBack;
        PhotoTakingActivity.callbackContext = callbackContext1;
        Timber.d("CBC 2", PhotoTakingActivity.callbackContext + " ZZZ");
        PhotoTakingPresenter.setPhotoCallBack(PhotoTakingActivity.photoCallBack, PhotoTakingActivity.callbackContext);
    }

    private void initIDs() {
        imgThumbNail = findViewById(R.id.thumbnailImg);
        txtPercent = findViewById(R.id.txtPercent);
        txtUploadProgress = findViewById(R.id.txtuploadProgress);
        uploadBar = findViewById(R.id.uploadBar);
        btnUpload = findViewById(R.id.btnUpload);
        btnCancel = findViewById(R.id.btnCancel);
        downloadContainer = findViewById(R.id.downloadContainer);
    }

    @Override
    public void showImagePickerDialog() {

        // Starts the cropper activity with a null source URI; its result comes back in
        // onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(null)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setCropShape(CropImageView.CropShape.RECTANGLE)
                .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                .setBorderLineColor(Color.RED)
                .setGuidelinesColor(Color.GREEN)
                .setBorderLineThickness(getResources().getDimensionPixelSize(R.dimen.smallphonepadding))
                .start(this);

    }

    @Override
    public void showUploadProgress(long progress, long totalsize) {
        // The percent uses integer arithmetic on bytes, and uploaded is whole kilobytes because
        // the long division runs before the float conversion, while totalSize is in megabytes. For
        // 3,145,728 of 5,242,880 bytes, per is 60 and uploaded is 3072 KB, which passes the 2048
        // threshold, so the label reads 3.00 MB/5.00 MB. At 1,048,576 bytes it reads 1024.0
        // KB/5.00 MB.
        long per = (100 * progress) / totalsize;
        float uploaded = (progress / 1024);
        float totalSize = (totalsize / (float) 1048576);
        String uploadedSize = String.valueOf(uploaded) + " KB/" + String.format("%.2f", totalSize) + " MB";
        if (uploaded > 2048) {
            float upMb = uploaded / 1024;
            uploadedSize = String.format("%.2f", upMb) + " MB/" + String.format("%.2f", totalSize) + " MB";
        }
        txtPercent.setVisibility(View.VISIBLE);
        txtPercent.setText("Uploading..." + per + "%");
        txtUploadProgress.setVisibility(View.VISIBLE);
        txtUploadProgress.setText(uploadedSize);
        uploadBar.setVisibility(View.VISIBLE);
        // The bar takes the raw byte counts as its max and position, converted to int through
        // their decimal strings.
        uploadBar.setMax(Integer.parseInt("" + totalsize));
        uploadBar.setProgress(Integer.parseInt("" + progress));
        // Cancel is only visible while progress updates arrive; hideProgress hides it again.
        btnCancel.setVisibility(View.VISIBLE);

    }

    @Override
    public void hideProgress() {
        txtPercent.setVisibility(View.INVISIBLE);
        txtUploadProgress.setVisibility(View.INVISIBLE);
        uploadBar.setVisibility(View.INVISIBLE);
        btnCancel.setVisibility(View.INVISIBLE);

    }

    @Override
    public void hideUploadButton() {
        btnUpload.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showUploadButton() {
        btnUpload.setVisibility(View.VISIBLE);
    }

    @Override
    public void closeActivity() {
        finish();
    }


    @Override
    public void showDownloadContainer() {
        downloadContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideDownloadContainer() {
        downloadContainer.setVisibility(View.GONE);
    }

    @Override
    public void lockOrientation() {
        OrientationUtils.lockOrientation(this);
    }

    @Override
    public void unLockOrientation() {
        OrientationUtils.unlockOrientation(this);
    }

    @Override
    public void showUploadError(String errorCode) {
        String errorMsg = "";
        switch (errorCode) {
            case "404":
                errorMsg = getString(R.string.str_url_not_found);
                break;
            case "502":
                errorMsg = getString(R.string.str_bad_gateway);
                break;
            case "504":
                errorMsg = getString(R.string.str_bad_gateway);
                break;
            case "500":
                errorMsg = getString(R.string.str_bad_gateway);
                break;
            case "400":
                errorMsg = getString(R.string.str_bad_request);
                break;
            case "401":
                errorMsg = getString(R.string.str_unauthorzed);
                break;
            case "100":
                errorMsg = getString(R.string.str_require_connection);
                break;
            case "0":
                errorMsg = getString(R.string.str_socket_timeout);
                break;


        }
        // The preview container is hidden before the Snackbar is shown; the presenter's failure
        // handler shows it again right after this call.
        hideDownloadContainer();
        Timber.d("Error Msg ", errorMsg);
        Snackbar.make(rootView, errorMsg, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void enablePhotoView() {
        imgThumbNail.setClickable(true);
    }

    @Override
    public void disablePhotoView() {
        imgThumbNail.setClickable(false);

    }

    @Override
    public void showSelectPhotoMsg() {
        Snackbar.make(rootView, "Please select photo", Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void enableUploadButton() {
        btnUpload.setEnabled(true);
    }

    @Override
    public void disableUploadButton() {
        btnUpload.setEnabled(false);

    }

    /**
     * Handles only the cropper's request code. The download container is shown for every cropper
     * result, including a cancelled one; only RESULT_OK replaces the preview and the saved file.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            showDownloadContainer();
            if (resultCode == RESULT_OK) {
                imgThumbNail.setImageURI(result.getUri());
                // The preview is first set from the crop URI so that its decoded drawable can be
                // read back as the bitmap to scale and save.
                Bitmap mBitmap = ((BitmapDrawable) imgThumbNail.getDrawable()).getBitmap();
                scaleAndSave(mBitmap);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(this, "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Scales the bitmap to at most 900 pixels wide, writes it as PNG to test.png in the data
     * directory in place of any earlier file, then reloads that file into the thumbnail at 400
     * pixels wide.
     */
    private void scaleAndSave(Bitmap mBitmap) {
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        // Height-to-width ratio of the crop, for example 0.5 for a 1800x900 image. It sets the
        // scaled height here and the preview height below through Utality.getRatioDimen.
        double tempratio = height / ((double) width);
        Timber.i("RATIO " + tempratio);
        // Images 900 pixels wide or less keep their size; wider ones are narrowed to 900, with the
        // height taken from the ratio.
        if (width > 900) {
            int resize = 900;
            width = resize;
            height = Utality.getRatioDimen(tempratio, resize);
        }


        Timber.d("WIDTH " + width, "HEIGHT " + height);
        Bitmap img_scaled = Bitmap.createScaledBitmap(mBitmap, width, height, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so Bitmap.compress ignores the quality value of 72.
        img_scaled.compress(Bitmap.CompressFormat.PNG, 72, out);
        File filePath = new File(PageWerkzApp.getDataDirectory() + "test.png");
        // Removes the previous crop so the new file is written from scratch.
        if (filePath.exists()) filePath.delete();
        try {
            filePath.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(filePath)) {
                fos.write(out.toByteArray());
            }
        } catch (IOException e) {
            e.getLocalizedMessage();
            e.printStackTrace();
            // A partly written file is neither previewed nor uploaded.
            filePath.delete();
        }
        int resize = 400;
        Timber.d("RESZE W " + resize, "RESIZE H " + Utality.getRatioDimen(tempratio, resize));
        // Skipped when the write failed, because the catch above deletes the file.
        if (filePath.exists()) {
            // Clears the full-size image set from the crop URI before Glide loads the scaled file.
            imgThumbNail.setImageBitmap(null);
            if (PageWerkzApp.isTablet()) {
                // Both caches are bypassed because every crop is written to the same path, so a
                // cached entry could show the previous image. The override sizes the preview to
                // 400 pixels wide with the same ratio.
                Glide.with(this).load(new File(PageWerkzApp.getDataDirectory() + "test.png")).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).fitCenter().override(resize, Utality.getRatioDimen(tempratio, resize)).into(imgThumbNail);
            } else {
                Glide.with(this).load(new File(PageWerkzApp.getDataDirectory() + "test.png")).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).fitCenter().override(resize, Utality.getRatioDimen(tempratio, resize)).into(imgThumbNail);
            }
        }

    }


    @Override
    public void onBackPressed() {
        // Deletes test.png so that a later upload cannot send a photo left over from an earlier
        // visit.
        presenter.deletePhoto();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Deletes the file again on destroy, which covers exits that do not pass through
        // onBackPressed.
        presenter.deletePhoto();
        super.onDestroy();
    }
}
