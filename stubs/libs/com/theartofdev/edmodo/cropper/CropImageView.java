// Stand-in for Android-Image-Cropper's CropImageView (an image cropping library, not served by any
// registry): only holds the option types the crop screen is started with.
package com.theartofdev.edmodo.cropper;

/**
 * Not a View here, unlike the library's CropImageView.
 */
public final class CropImageView {

    private CropImageView() {
    }

    /** When the crop guidelines are drawn. */
    public enum Guidelines {
        OFF,
        ON_TOUCH,
        ON
    }

    /** The shape that is cut out of the image. */
    public enum CropShape {
        RECTANGLE,
        OVAL
    }
}
