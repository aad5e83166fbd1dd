package com.galnovel.library;

import org.apache.cordova.CallbackContext;

public interface BookDetailCallBack {
    /**
     * The implementer reports the result for bookId through sendSuccess to the waiting Cordova
     * call.
     */
    void onBookDetailComplete(String bookId, CallbackContext sendSuccess);
}
