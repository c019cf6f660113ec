/*
 * Writes debug and error lines to the Android log under one shared tag.
 */
package com.beltetec.game.common;

import android.util.Log;

public class ROFLUtils {
    public static final String TAG = "ROFL";

    public static void debugLog(String message) {
        Log.d(TAG, message);
    }

    public static void errorLog(String message) {
        Log.e(TAG, message);
    }
}
