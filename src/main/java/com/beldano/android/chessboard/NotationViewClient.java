package com.beldano.android.chessboard;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the notation page in place and reports when it has finished loading.
 */
public class NotationViewClient extends WebViewClient {
    private final NotationCallback mCallback;

    public NotationViewClient(NotationCallback callback) {
        mCallback = callback;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The page only calls back through its JavaScript interface; links never navigate away.
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        mCallback.onNotationInitialized();
    }
}
