package com.beldano.android.chessboard.structures;

import android.graphics.drawable.Drawable;

/**
 * Look of the panel around the board, set from the view's attributes.
 */
public class BoardViewOptions {
    /** Drawn under everything, may be null. */
    public Drawable background = null;
    /** Border around the board in pixels when coordinates are hidden. */
    public int borderWidth = 0;
    public int borderColor = 0xffffffff;
}
