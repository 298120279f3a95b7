package com.beldano.android.chessboard.markers;

import android.content.Context;

/**
 * Board geometry for markers. Marker cells are (column, row) with column 0 = file a and row 0 =
 * rank 1; getX and getY give the centre of a cell on screen but do not invert, so a marker draws
 * at getX(invert(column)), getY(invert(row)).
 */
public interface MarkerCallback {
    int invert(int line);

    int getX(int column);

    int getY(int row);

    int getCellsize();

    Context getContext();
}
