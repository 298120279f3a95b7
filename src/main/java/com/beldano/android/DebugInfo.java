package com.beldano.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Remembers at start-up whether the application is a debuggable build.
 */
public class DebugInfo {
    private static boolean sDebuggable = false;

    public static void init(Context context) {
        sDebuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    static boolean isDebuggable() {
        return sDebuggable;
    }
}
