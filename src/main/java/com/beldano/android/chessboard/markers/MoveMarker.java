/*
 * Holds two cells as (column, row) Points and draws them through the MarkerCallback geometry in
 * one of three styles. FILL is a background marker drawn below the pieces. ARROW takes layer 2,
 * above the PlaceMarker layer 1, and FRAME takes layer 0. The setters copy the given Point, while
 * the getters return the held instance. The paint is shared by every style, so draw sets its paint
 * style each time.
 */
package com.beldano.android.chessboard.markers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.beldano.gamer.utils.Utils;

/**
 * Marks a move from one cell to another as an arrow, as frames around both cells or as both cells
 * filled. Equal end points (a1a1, the reset value) hide it.
 */
public class MoveMarker extends CustomMarker {
    public enum Style {
        ARROW,
        FRAME,
        FILL
    }

    private final Style mStyle;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Point mFrom = new Point();
    private Point mTo = new Point();

    public MoveMarker(Style style, MarkerColor color, int alpha) {
        mStyle = style;
        mPaint.setColor(color.getColor());
        mPaint.setAlpha(alpha);
    }

    public Point getPointFrom() {
        return mFrom;
    }

    public void setPointFrom(Point from) {
        // A copy, so later changes to the caller's Point do not move the marker.
        mFrom = new Point(from);
    }

    public void setPointFrom(byte cell) {
        mFrom = new Point(Utils.columnByCell(cell), Utils.rowByCell(cell));
    }

    public Point getPointTo() {
        return mTo;
    }

    public void setPointTo(Point to) {
        mTo = new Point(to);
    }

    public void setPointTo(byte cell) {
        mTo = new Point(Utils.columnByCell(cell), Utils.rowByCell(cell));
    }

    @Override
    public boolean isBackground() {
        return mStyle == Style.FILL;
    }

    @Override
    public int expectedLayer() {
        return mStyle == Style.ARROW ? 2 : 0;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mFrom.equals(mTo))
            return;
        int cell = mCallback.getCellsize();
        int x1 = mCallback.getX(mCallback.invert(mFrom.x));
        int y1 = mCallback.getY(mCallback.invert(mFrom.y));
        int x2 = mCallback.getX(mCallback.invert(mTo.x));
        int y2 = mCallback.getY(mCallback.invert(mTo.y));
        switch (mStyle) {
            case ARROW:
                drawArrow(canvas, x1, y1, x2, y2, cell);
                break;
            case FRAME:
                // The style is set on every draw because drawArrow leaves the shared paint in
                // FILL.
                mPaint.setStyle(Paint.Style.STROKE);
                // The stroke is a sixteenth of the cell but at least 2 px. A 64 px cell gives 4
                // px; a 24 px cell gives 1.5, raised to 2.
                mPaint.setStrokeWidth(Math.max(2, cell / 16f));
                drawCell(canvas, x1, y1, cell);
                drawCell(canvas, x2, y2, cell);
                break;
            case FILL:
                mPaint.setStyle(Paint.Style.FILL);
                drawCell(canvas, x1, y1, cell);
                drawCell(canvas, x2, y2, cell);
                break;
        }
    }

    private void drawCell(Canvas canvas, int cx, int cy, int cell) {
        // The stroke is inset by half its width so the frame stays inside the cell. With a 64 px
        // cell and a 4 px stroke, the rectangle spans cx-30 to cx+30 and the paint covers cx-32 to
        // cx+32.
        float inset = mPaint.getStyle() == Paint.Style.STROKE ? mPaint.getStrokeWidth() / 2 : 0;
        canvas.drawRect(cx - cell / 2f + inset, cy - cell / 2f + inset, cx + cell / 2f - inset, cy + cell / 2f - inset, mPaint);
    }

    private void drawArrow(Canvas canvas, int x1, int y1, int x2, int y2, int cell) {
        float length = (float) Math.hypot(x2 - x1, y2 - y1);
        // (ux, uy) is the unit vector from tail to tip. (-uy, ux) is its perpendicular, which
        // offsets the edges on each side.
        float ux = (x2 - x1) / length;
        float uy = (y2 - y1) / length;
        // For a 100 px cell, the head is 40 px long and 40 px wide (head/2 to each side), and the
        // shaft is 20 px wide.
        float head = cell / 2.5f;
        float half = cell / 10f;
        // Shaft up to the base of the head, then the head, as one polygon.
        float bx = x2 - ux * head;
        float by = y2 - uy * head;
        Path path = new Path();
        // The outline runs along one shaft edge to the head base, out to a head corner, to the
        // tip, then back symmetrically.
        path.moveTo(x1 - uy * half, y1 + ux * half);
        path.lineTo(bx - uy * half, by + ux * half);
        path.lineTo(bx - uy * head / 2, by + ux * head / 2);
        path.lineTo(x2, y2);
        path.lineTo(bx + uy * head / 2, by - ux * head / 2);
        path.lineTo(bx + uy * half, by - ux * half);
        path.lineTo(x1 + uy * half, y1 - ux * half);
        path.close();
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, mPaint);
    }
}
