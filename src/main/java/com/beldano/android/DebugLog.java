package com.beldano.android;

import android.util.Log;

/**
 * Log wrapper: debug and info records are written only in debuggable builds (see DebugInfo),
 * errors always.
 */
public class DebugLog {

    public static void Debug(String tag, String msg) {
        if (DebugInfo.isDebuggable()) {
            Log.d(tag, msg);
        }
    }

    public static void Info(String tag, String msg) {
        if (DebugInfo.isDebuggable()) {
            Log.i(tag, msg);
        }
    }

    public static void Error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
