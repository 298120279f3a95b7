package com.beldano.android.chessboard.markers;

import android.graphics.Canvas;

/**
 * Something drawn on the board besides the pieces. The board sets its callback when the marker is
 * added and draws markers in the order of expectedLayer; background markers go below the pieces.
 */
public abstract class CustomMarker {
    protected MarkerCallback mCallback;

    public void setCallback(MarkerCallback callback) {
        mCallback = callback;
    }

    public abstract void draw(Canvas canvas);

    public boolean isBackground() {
        return false;
    }

    /**
     * Only a PlaceMarker may overlap a piece; the board hides one of them under an OverlapRule.
     */
    public boolean canOverlap() {
        return false;
    }

    public int expectedLayer() {
        return 0;
    }
}
