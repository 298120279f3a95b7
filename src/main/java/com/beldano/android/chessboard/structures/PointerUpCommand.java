package com.beldano.android.chessboard.structures;

import android.graphics.Point;

/**
 * The owner's answer to a release. By default the selected piece is dropped where it was and
 * deselected, and highlighted cells are cleared.
 */
public class PointerUpCommand {
    private Point mNewPosition = null;
    private boolean mDropPickedPiece = true;
    private boolean mClearPiece = true;
    private boolean mClearCellsHighlight = true;

    /** Cell (column, row) the selected piece moves to, or null to leave it. */
    public Point getNewPosition() {
        return mNewPosition;
    }

    public void setNewPosition(Point newPosition) {
        mNewPosition = newPosition;
    }

    public boolean isDropPickedPiece() {
        return mDropPickedPiece;
    }

    public void setDropPickedPiece(boolean dropPickedPiece) {
        mDropPickedPiece = dropPickedPiece;
    }

    /** Deselect the piece. */
    public boolean isClearPiece() {
        return mClearPiece;
    }

    public void setClearPiece(boolean clearPiece) {
        mClearPiece = clearPiece;
    }

    public boolean isClearCellsHighlight() {
        return mClearCellsHighlight;
    }

    public void setClearCellsHighlight(boolean clearCellsHighlight) {
        mClearCellsHighlight = clearCellsHighlight;
    }
}
