package com.beldano.android.utils;

import android.content.Context;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Loads HTML pages kept in raw resources into web views.
 */
public class WebViewUtils {

    /**
     * Appends the text of a raw resource, line by line, to [sb]. Does nothing without a context.
     */
    public static void loadRawFile(Context context, StringBuilder sb, int resId) {
        if (context == null) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(resId), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The page is loaded with a base URL, as UTF-8, so its non-ASCII characters and '#' survive.
     */
    public static void loadData(WebView view, String html) {
        view.loadDataWithBaseURL("file:///android_res/raw/", html, "text/html", "UTF-8", null);
    }
}
