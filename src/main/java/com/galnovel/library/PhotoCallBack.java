/*
 * Single-method hook that passes a result string along with the Cordova CallbackContext awaiting
 * it.
 */
package com.galnovel.library;

import org.apache.cordova.CallbackContext;

public interface PhotoCallBack {
    void onPhotoUploadComplete(String result, CallbackContext callbackContext);

}
