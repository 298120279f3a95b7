package com.beldano.android.chessboard.markers;

/**
 * Colours of markers, as opaque RGB; each marker applies its own alpha.
 */
public enum MarkerColor {
    GREEN(0xFF00A000),
    RED(0xFFE00000),
    BLUE(0xFF2060FF),
    YELLOW(0xFFFFD000);

    private final int mColor;

    MarkerColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }
}
