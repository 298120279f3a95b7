package com.beldano.android.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Arrays;
import java.util.Locale;

/**
 * Switches the language of the app's resources.
 */
public class LocaleUtils {

    /**
     * Makes [language] the default locale and the locale of the context's resources. Does nothing
     * without a context.
     */
    public static void setLocale(Context context, String language) {
        if (context == null) {
            return;
        }
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Returns the language of [locale] if it is one of [codes], else [defaultCode].
     */
    public static String getAvailableLanguageCode(String[] codes, Locale locale, String defaultCode) {
        String language = locale.getLanguage();
        return Arrays.asList(codes).contains(language) ? language : defaultCode;
    }
}
