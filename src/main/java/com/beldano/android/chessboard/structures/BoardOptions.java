/*
 * Holds the orientation, coordinate display flag and enabled gestures for a board.
 * BoardGestureDetector keeps a reference and asks hasGesture only when a gesture ends, so changes
 * to the same object apply from the next report. The copy constructor gives an independent gesture
 * set.
 */
package com.beldano.android.chessboard.structures;

import com.beldano.android.chessboard.gestures.BoardGesture;

import java.util.EnumSet;

/**
 * General board configuration: orientation, coordinates and the gestures the board reports. No
 * gesture is enabled until added.
 */
public class BoardOptions {
    private boolean mInverted = false;
    private boolean mShowCoordinates = false;
    private final EnumSet<BoardGesture> mGestures = EnumSet.noneOf(BoardGesture.class);

    public BoardOptions() {
    }

    /**
     * A null source gives the defaults.
     */
    public BoardOptions(BoardOptions source) {
        if (source != null) {
            mInverted = source.mInverted;
            mShowCoordinates = source.mShowCoordinates;
            // The gestures are copied into this object's own set, so add or remove on either
            // object leaves the other unchanged.
            mGestures.addAll(source.mGestures);
        }
    }

    public boolean isInverted() {
        return mInverted;
    }

    public void setInverted(boolean inverted) {
        mInverted = inverted;
    }

    public boolean isShowCoordinates() {
        return mShowCoordinates;
    }

    public void setShowCoordinates(boolean showCoordinates) {
        mShowCoordinates = showCoordinates;
    }

    public void addGesture(BoardGesture gesture) {
        mGestures.add(gesture);
    }

    public void removeGesture(BoardGesture gesture) {
        mGestures.remove(gesture);
    }

    public boolean hasGesture(BoardGesture gesture) {
        return mGestures.contains(gesture);
    }
}
