package com.galnovel.android.store.sctc.utils;

/**
 * Placeholder for a crash reporter; BookActivity only declares a field of this type.
 */
public class CrashReporter {
}
