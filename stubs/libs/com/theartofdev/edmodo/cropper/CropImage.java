// Stand-in for Android-Image-Cropper's CropImage (an image cropping library, not served by any
// registry): starts CropImageActivity with the chosen options and reads back what it returned.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    static final String EXTRA_SOURCE = "com.theartofdev.edmodo.cropper.SOURCE";
    static final String EXTRA_GUIDELINES = "com.theartofdev.edmodo.cropper.GUIDELINES";
    static final String EXTRA_CROP_SHAPE = "com.theartofdev.edmodo.cropper.CROP_SHAPE";
    static final String EXTRA_OUTPUT_FORMAT = "com.theartofdev.edmodo.cropper.OUTPUT_FORMAT";
    static final String EXTRA_BORDER_LINE_COLOR = "com.theartofdev.edmodo.cropper.BORDER_LINE_COLOR";
    static final String EXTRA_GUIDELINES_COLOR = "com.theartofdev.edmodo.cropper.GUIDELINES_COLOR";
    static final String EXTRA_BORDER_LINE_THICKNESS =
            "com.theartofdev.edmodo.cropper.BORDER_LINE_THICKNESS";
    static final String EXTRA_RESULT_URI = "com.theartofdev.edmodo.cropper.RESULT_URI";
    static final String EXTRA_RESULT_ERROR = "com.theartofdev.edmodo.cropper.RESULT_ERROR";

    private CropImage() {
    }

    /**
     * A builder for the crop screen; with a null uri the user is first asked to pick an image.
     */
    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /**
     * Reads what CropImageActivity returned, or null if it returned nothing.
     */
    @SuppressWarnings("deprecation")
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT_URI),
                (Exception) data.getSerializableExtra(EXTRA_RESULT_ERROR));
    }

    public static final class ActivityBuilder {
        private final Uri source;
        private CropImageView.Guidelines guidelines = CropImageView.Guidelines.ON_TOUCH;
        private CropImageView.CropShape cropShape = CropImageView.CropShape.RECTANGLE;
        private Bitmap.CompressFormat outputFormat = Bitmap.CompressFormat.JPEG;
        private int borderLineColor = 0xAAFFFFFF;
        private int guidelinesColor = 0xAAFFFFFF;
        private float borderLineThickness = 3;

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            this.guidelines = guidelines;
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            this.cropShape = cropShape;
            return this;
        }

        public ActivityBuilder setOutputCompressFormat(Bitmap.CompressFormat outputFormat) {
            this.outputFormat = outputFormat;
            return this;
        }

        public ActivityBuilder setBorderLineColor(int borderLineColor) {
            this.borderLineColor = borderLineColor;
            return this;
        }

        public ActivityBuilder setGuidelinesColor(int guidelinesColor) {
            this.guidelinesColor = guidelinesColor;
            return this;
        }

        public ActivityBuilder setBorderLineThickness(float borderLineThickness) {
            this.borderLineThickness = borderLineThickness;
            return this;
        }

        /**
         * Starts the crop screen; its result comes to the activity's onActivityResult with
         * CROP_IMAGE_ACTIVITY_REQUEST_CODE.
         */
        public void start(Activity activity) {
            Intent intent = new Intent(activity, CropImageActivity.class);
            intent.putExtra(EXTRA_SOURCE, source);
            // Guidelines, both colours and the border thickness are sent, but this stub's
            // CropImageActivity never reads them, so they change nothing; in the library they
            // style the crop frame that the user drags.
            intent.putExtra(EXTRA_GUIDELINES, guidelines.name());
            intent.putExtra(EXTRA_CROP_SHAPE, cropShape.name());
            intent.putExtra(EXTRA_OUTPUT_FORMAT, outputFormat.name());
            intent.putExtra(EXTRA_BORDER_LINE_COLOR, borderLineColor);
            intent.putExtra(EXTRA_GUIDELINES_COLOR, guidelinesColor);
            intent.putExtra(EXTRA_BORDER_LINE_THICKNESS, borderLineThickness);
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        /** The cropped image, or null if cropping did not succeed. */
        public Uri getUri() {
            return uri;
        }

        /** Why cropping failed, or null. */
        public Exception getError() {
            return error;
        }
    }
}
