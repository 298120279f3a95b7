package com.beldano.android.utils;

import android.content.Context;

/**
 * Text of chess moves for plain text views.
 */
public class FontUtils {

    /**
     * The moves already carry the chosen piece letters or figurines (Unicode chess symbols, which
     * the system font draws), so the text is shown as it is.
     */
    public static CharSequence formatChessString(Context context, String text) {
        return text;
    }
}
