package com.beldano.android.chessboard.structures;

import android.graphics.Point;

import com.beldano.android.chessboard.DrawablePiece;

/**
 * A press on the board: the piece selected before it, the piece under it (both may be null) and
 * the touched cell as (column, row), where -1 marks an axis off the board or on an inactive line.
 */
public class PointerDownInfo {
    private final DrawablePiece mOldSelection;
    private final DrawablePiece mNewSelection;
    private final Point mTarget;

    public PointerDownInfo(DrawablePiece oldSelection, DrawablePiece newSelection, Point target) {
        mOldSelection = oldSelection;
        mNewSelection = newSelection;
        mTarget = target;
    }

    public DrawablePiece getOldSelection() {
        return mOldSelection;
    }

    public DrawablePiece getNewSelection() {
        return mNewSelection;
    }

    public Point getTarget() {
        return mTarget;
    }
}
