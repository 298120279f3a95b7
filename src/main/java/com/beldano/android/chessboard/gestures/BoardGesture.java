package com.beldano.android.chessboard.gestures;

/**
 * Two-finger gestures on the board: ROTATE turns the fingers by more than a quarter turn,
 * SCALE_IN spreads them apart and SCALE_OUT pinches them together.
 */
public enum BoardGesture {
    ROTATE,
    SCALE_IN,
    SCALE_OUT
}
