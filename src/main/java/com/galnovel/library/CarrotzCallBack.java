package com.galnovel.library;

import org.apache.cordova.CallbackContext;

public interface CarrotzCallBack {
    /**
     * Completion hook for the upload; result is the reply text or "FAIL", callbackContext answers
     * the waiting Cordova call.
     */
    void onCarrtozUploadComplete(String result, CallbackContext callbackContext);

}
