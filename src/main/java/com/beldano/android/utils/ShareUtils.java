/*
 * Builds ACTION_SEND intents, for plain text or for e-mail, and routes each through startChooser,
 * which wraps it in a system chooser. shareUrl and sharePgn send their text exactly as
 * sharePlainText does.
 */
package com.beldano.android.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.beldano.android.chessboardlibrary.R;

/**
 * Sends text to other apps through the share chooser.
 */
public class ShareUtils {

    public static void shareUrl(Context context, String url) {
        sharePlainText(context, url);
    }

    public static void sharePlainText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startChooser(context, intent);
    }

    /**
     * Shares a PGN or FEN as plain text.
     */
    public static void sharePgn(Context context, String pgn) {
        sharePlainText(context, pgn);
    }

    public static void shareTextToEmail(Context context, String[] to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle e-mail, and "to"
        // supplies the recipients as an array of addresses.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startChooser(context, intent);
    }

    private static void startChooser(Context context, Intent intent) {
        // A null title leaves the chooser with its default heading.
        Intent chooser = Intent.createChooser(intent, null);
        // A chooser started from a non-activity context needs its own task.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            // When no app can take the intent, a short toast is shown instead.
            Toast.makeText(context, R.string.share_no_intent_handler_found, Toast.LENGTH_SHORT).show();
        }
    }
}
