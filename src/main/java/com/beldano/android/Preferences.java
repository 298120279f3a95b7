package com.beldano.android;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Base of the library's preference readers: every setting lives in the default shared
 * preferences, which the settings screen writes.
 */
public class Preferences {

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
