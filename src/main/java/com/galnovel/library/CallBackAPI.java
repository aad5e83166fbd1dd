/*
 * Listener contract for reporting an operation's start, progress, success and failure, plus scroll
 * position, with each call tagged by the CallBackSource that raised it.
 */
package com.galnovel.library;

public interface CallBackAPI {
    void onSuccess(String message, CallBackSource callBackSource);
    void onFailure(String message, CallBackSource callBackSource);
    void onStart(String message, CallBackSource callBackSource);
    void onProgress(long bytesWritten,long totalSize, String message, CallBackSource callBackSource);

    void onScrollTop(CallBackSource callBackSource);
    void onScroll(CallBackSource callBackSource);
    void onScrollBottom(CallBackSource callBackSource);
}
