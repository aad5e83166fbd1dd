// Stand-in for Android-Image-Cropper's CropImageActivity (an image cropping library, not served by
// any registry): without an interactive crop frame. It takes the given image (or asks the system
// to pick one), keeps all of it (masked to an oval for the OVAL shape), and returns it as a file.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The library's oval crop still returns a rectangular image and leaves the masking to the caller,
 * with CropImage.toOvalBitmap for that; this stub masks the image to an oval itself.
 */
public class CropImageActivity extends Activity {
    private static final int PICK_IMAGE_REQUEST_CODE = 200;
    private static final String STATE_SOURCE = "source";
    // Larger images are decoded at a smaller sample size, to keep the bitmap in memory.
    private static final int MAX_SIDE = 4096;
    private static final int QUALITY = 90;

    private Uri source;
    private boolean destroyed;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Recreated: restart a crop the previous instance was doing; otherwise the picker is
            // still open and its result will come to onActivityResult.
            source = savedInstanceState.getParcelable(STATE_SOURCE);
            if (source != null) {
                startCropping();
            }
            return;
        }
        source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        if (source != null) {
            startCropping();
            return;
        }
        // The library offers a chooser that also lists camera apps; this stub opens only the
        // system content picker, so no photo can be taken from here.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(pick, PICK_IMAGE_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            finishWithError(e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_SOURCE, source);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE_REQUEST_CODE) {
            return;
        }
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (data == null || data.getData() == null) {
            finishWithError(new IOException("The image picker returned no image"));
        } else {
            source = data.getData();
            startCropping();
        }
    }

    private void startCropping() {
        final Uri uri = source;
        final CropImageView.CropShape shape =
                CropImageView.CropShape.valueOf(getIntent().getStringExtra(CropImage.EXTRA_CROP_SHAPE));
        final Bitmap.CompressFormat format =
                Bitmap.CompressFormat.valueOf(getIntent().getStringExtra(CropImage.EXTRA_OUTPUT_FORMAT));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File output = crop(uri, shape, format);
                    deliver(RESULT_OK, new Intent()
                            .putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(output)), output);
                } catch (Exception | OutOfMemoryError e) {
                    Exception error = e instanceof Exception
                            ? (Exception) e : new IOException("The image is too large", e);
                    deliver(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent()
                            .putExtra(CropImage.EXTRA_RESULT_ERROR, error), null);
                }
            }
        }, "CropImage").start();
    }

    /**
     * Finishes with the result, unless this activity has been replaced meanwhile (the new instance
     * does the crop again); then the output file is thrown away.
     */
    private void deliver(final int resultCode, final Intent data, final File output) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || destroyed) {
                    if (output != null) {
                        output.delete();
                    }
                    return;
                }
                setResult(resultCode, data);
                finish();
            }
        });
    }

    private void finishWithError(Exception error) {
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE,
                new Intent().putExtra(CropImage.EXTRA_RESULT_ERROR, error));
        finish();
    }

    private File crop(Uri uri, CropImageView.CropShape shape, Bitmap.CompressFormat format)
            throws IOException {
        Bitmap bitmap = decode(uri);
        // The area outside the oval becomes transparent here, which only PNG or WEBP output keeps,
        // since JPEG has no alpha channel.
        if (shape == CropImageView.CropShape.OVAL) {
            Bitmap oval = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(oval);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            canvas.drawOval(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, 0, 0, paint);
            bitmap.recycle();
            bitmap = oval;
        }

        String suffix = format == Bitmap.CompressFormat.PNG ? ".png"
                : format == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
        File output = File.createTempFile("cropped", suffix, getCacheDir());
        boolean written = false;
        try {
            OutputStream out = new FileOutputStream(output);
            try {
                written = bitmap.compress(format, QUALITY, out);
            } finally {
                out.close();
            }
        } finally {
            bitmap.recycle();
            if (!written) {
                output.delete();
            }
        }
        if (!written) {
            throw new IOException("Could not write the cropped image");
        }
        return output;
    }

    /**
     * Decodes the image, scaled down by powers of two while a side is above MAX_SIDE, and turned
     * upright as its EXIF orientation says (read from Android 7.0 on).
     */
    private Bitmap decode(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = open(uri);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Not an image: " + uri);
        }
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap;
        in = open(uri);
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            throw new IOException("Could not decode " + uri);
        }

        int degrees = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            in = open(uri);
            try {
                int orientation = new ExifInterface(in).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                        : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            } catch (IOException e) {
                // Images without EXIF data are taken as they are.
            } finally {
                in.close();
            }
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    private InputStream open(Uri uri) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Could not open " + uri);
        }
        return in;
    }
}
