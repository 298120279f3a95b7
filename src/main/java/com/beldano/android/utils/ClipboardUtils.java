/*
 * Copies plain text to the primary clip, and reads back only the first item of a plain-text
 * primary clip.
 */
package com.beldano.android.utils;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Plain text to and from the system clipboard.
 */
public class ClipboardUtils {

    /**
     * Does nothing without a context.
     */
    public static void copyPlainText(Context context, String text) {
        if (context == null) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip gets no label; the text is the only thing stored.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /**
     * Returns null when the clipboard holds no plain text.
     */
    public static String getPlainText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        // Null in each of these cases: no clip, a clip without items, or a clip whose description
        // lacks text/plain.
        if (clip == null || clip.getItemCount() == 0
                || !clip.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            return null;
        }
        CharSequence text = clip.getItemAt(0).getText();
        // The item may hold something other than text, in which case getText is null.
        return text == null ? null : text.toString();
    }
}
