/*
 * Defines the two sides of the photo screen. The presenter receives the user's actions (image tap,
 * upload, cancel, delete) and answers by calling the View methods, which show or hide the cropper,
 * progress, errors, buttons and orientation lock.
 */
package com.galnovel.android.store.sctc.phototaking.contract;

import android.content.Context;

public interface PhotoTakingContract {
    interface View {
        void lockOrientation();

        void unLockOrientation();

        void disablePhotoView();

        void enablePhotoView();

        void showImagePickerDialog();

        void showUploadProgress(long progress, long totalsize);

        void hideProgress();

        void hideUploadButton();

        void showUploadButton();

        void closeActivity();

        void showDownloadContainer();

        void hideDownloadContainer();

        /**
         * Takes an HTTP status or an internal code as a string, such as "100" for no network.
         */
        void showUploadError(String errorCode);

        void showSelectPhotoMsg();

        void enableUploadButton();

        void disableUploadButton();
    }

    interface Presenter {

        void onImageClick();

        void uploadPhoto();

        void cancelUpload(Context base);

        void deletePhoto();
    }

}
