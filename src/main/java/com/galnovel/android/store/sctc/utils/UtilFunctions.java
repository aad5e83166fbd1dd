/*
 * Static helpers that capture the current device log as text and screen user names for whitespace.
 */
package com.galnovel.android.store.sctc.utils;

import android.content.Context;

import com.galnovel.android.store.sctc.R;
import com.galnovel.library.PageWerkzApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class UtilFunctions {



    public static String readLog(Context mainContext) {
        Process process = null;
        BufferedReader bufferedReader = null;
        StringBuilder log = null;
        try {
            // -d dumps the buffered log and exits instead of streaming, so the read loop ends at
            // end of stream. -v time prefixes each entry with its timestamp.
            process = Runtime.getRuntime().exec("logcat -d -v time");
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            log = new StringBuilder();
            String separator = System.getProperty("line.separator");
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line);
                log.append(separator);
            }
        } catch (IOException e) {
        } finally {
            // The reader is closed before the process is destroyed. Close failures are ignored, so
            // destroy still runs.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
            // Also closes the process's other streams.
            if (process != null) {
                process.destroy();
            }
        }
        return log.toString();
    }

    /**
     * Returns either the literal "Valid" or a localized error message, so callers must compare
     * against "Valid" rather than test for null.
     */
    public static String isValidUserName(String userName){
        if(containsWhiteSpace(userName)){
            return PageWerkzApp.getAppContext().getString(R.string.str_username_not_space);
        }else{
            return "Valid";
        }
    }

    /**
     * null or empty text yields false, while "a b" returns true at index 1. Character.isWhitespace
     * counts tabs and newlines but not the no-break space.
     */
    public static boolean containsWhiteSpace(final String text) {
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                if (Character.isWhitespace(text.charAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
