package com.galnovel.library;

import org.apache.cordova.CallbackContext;

public interface CarrotzCallBack {
    /**
     * Completion hook for the upload of assignmentId; sendSuccess answers the waiting Cordova
     * call.
     */
    void onCarrtozUploadComplete(String assignmentId, CallbackContext sendSuccess);

}
