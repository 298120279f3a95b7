package com.beldano.android.chessboard.structures;

import android.graphics.Point;

import java.util.List;

/**
 * The owner's answer to a press. By default the touched piece becomes the selection, locked in
 * place and not highlighted, and highlighted cells are cleared.
 */
public class PointerDownCommand {
    public enum HighlightType {
        Allow,
        Deny,
        None,
        AllowSpecial
    }

    private boolean mSaveOldSelection = false;
    private boolean mMarkOldSelection = false;
    private boolean mDragAllowed = false;
    private HighlightType mHighlightType = HighlightType.None;
    private List<Point> mHighlightCells = null;

    /** Keep the old selection and highlights and ignore the press. */
    public boolean isSaveOldSelection() {
        return mSaveOldSelection;
    }

    public void setSaveOldSelection(boolean saveOldSelection) {
        mSaveOldSelection = saveOldSelection;
    }

    /** Mark the new selection, so releasing it on its own cell deselects it. */
    public boolean isMarkOldSelection() {
        return mMarkOldSelection;
    }

    public void setMarkOldSelection(boolean markOldSelection) {
        mMarkOldSelection = markOldSelection;
    }

    public boolean isDragAllowed() {
        return mDragAllowed;
    }

    public void setDragAllowed(boolean dragAllowed) {
        mDragAllowed = dragAllowed;
    }

    public HighlightType getHighlightType() {
        return mHighlightType;
    }

    public void setHighlightType(HighlightType highlightType) {
        mHighlightType = highlightType;
    }

    /** Cells as (column, row); null clears the highlighted cells. */
    public List<Point> getHighlightCells() {
        return mHighlightCells;
    }

    public void setHighlightCells(List<Point> highlightCells) {
        mHighlightCells = highlightCells;
    }
}
