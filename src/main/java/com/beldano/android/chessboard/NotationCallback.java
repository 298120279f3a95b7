package com.beldano.android.chessboard;

/**
 * Told by NotationViewClient when the notation page has loaded and can take scripts.
 */
public interface NotationCallback {
    void onNotationInitialized();
}
