package com.beldano.android.chessboard.structures;

import android.graphics.Point;

import com.beldano.android.chessboard.DrawablePiece;

/**
 * A release on the board: the selected piece (may be null) and the cell as in PointerDownInfo.
 */
public class PointerUpInfo {
    private final DrawablePiece mSelection;
    private final Point mTarget;

    public PointerUpInfo(DrawablePiece selection, Point target) {
        mSelection = selection;
        mTarget = target;
    }

    public DrawablePiece getSelection() {
        return mSelection;
    }

    public Point getTarget() {
        return mTarget;
    }
}
