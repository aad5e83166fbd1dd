package com.galnovel.library;

import org.apache.cordova.CallbackContext;

public interface BookDetailCallBack {
    /**
     * The implementer reports the result through callbackContext to the waiting Cordova
     * call.
     */
    void onBookDetailComplete(String result, CallbackContext callbackContext);
}
