/*
 * Draws a filled circle centred on one cell. It reports canOverlap and layer 1, so it sits above
 * fills and frames and below arrows. The given Point is stored without a copy.
 */
package com.beldano.android.chessboard.markers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

/**
 * A dot on one cell.
 */
public class PlaceMarker extends CustomMarker {
    private final Point mPlace;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PlaceMarker(Point place, MarkerColor color, int alpha) {
        mPlace = place;
        mPaint.setColor(color.getColor());
        mPaint.setAlpha(alpha);
    }

    public Point getPointPlace() {
        return mPlace;
    }

    @Override
    public boolean canOverlap() {
        return true;
    }

    @Override
    public int expectedLayer() {
        return 1;
    }

    @Override
    public void draw(Canvas canvas) {
        // The radius is a third of the cell, so on a 60 px cell the dot is 40 px across.
        canvas.drawCircle(mCallback.getX(mCallback.invert(mPlace.x)), mCallback.getY(mCallback.invert(mPlace.y)),
                mCallback.getCellsize() / 3f, mPaint);
    }
}
