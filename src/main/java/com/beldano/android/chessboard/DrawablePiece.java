package com.beldano.android.chessboard;

import android.graphics.Paint;
import android.graphics.Point;

/**
 * A piece on the board and its state on screen. The board position is (column, row) with row 0
 * the top screen row of a board that is not inverted. A piece can be selected and locked, dragged
 * (floating, its offset is the touch point) or animated (shifted, its offset is in pixels from its
 * cell).
 */
public class DrawablePiece {
    private final byte mPiece;
    private final Point mBoardPos;
    private final Point mInitialPos = new Point();
    private final Point mOffset = new Point();
    private int mHighlightColor = 0;
    private boolean mPicked = false;
    private boolean mLocked = false;
    private boolean mFloating = false;
    private boolean mAnimating = false;
    private boolean mShifted = false;
    private boolean mMarked = false;
    private int mAnimationDx;
    private int mAnimationDy;
    private int mAnimationFrames;
    private int mAnimationStep;

    public DrawablePiece(byte piece, int col, int row) {
        mPiece = piece;
        mBoardPos = new Point(col, row);
    }

    @Override
    public DrawablePiece clone() {
        DrawablePiece copy = new DrawablePiece(mPiece, mBoardPos.x, mBoardPos.y);
        copy.assign(this);
        return copy;
    }

    /**
     * Takes over the other piece's position and screen state.
     */
    public void assign(DrawablePiece other) {
        mBoardPos.set(other.mBoardPos.x, other.mBoardPos.y);
        mInitialPos.set(other.mInitialPos.x, other.mInitialPos.y);
        mOffset.set(other.mOffset.x, other.mOffset.y);
        mHighlightColor = other.mHighlightColor;
        mPicked = other.mPicked;
        mLocked = other.mLocked;
        mFloating = other.mFloating;
        mAnimating = other.mAnimating;
        mShifted = other.mShifted;
        mMarked = other.mMarked;
        mAnimationDx = other.mAnimationDx;
        mAnimationDy = other.mAnimationDy;
        mAnimationFrames = other.mAnimationFrames;
        mAnimationStep = other.mAnimationStep;
    }

    public byte getPiece() {
        return mPiece;
    }

    /**
     * The live position: changing the point moves the piece.
     */
    public Point getBoardPos() {
        return mBoardPos;
    }

    public int getBoardCol() {
        return mBoardPos.x;
    }

    public int getBoardRow() {
        return mBoardPos.y;
    }

    /**
     * Pieces are drawn with the default paint.
     */
    public Paint getPaint() {
        return null;
    }

    public int getHighlightColor() {
        return mHighlightColor;
    }

    public void setHighlightColor(int color) {
        mHighlightColor = color;
    }

    public boolean isFloating() {
        return mFloating;
    }

    public boolean isAnimating() {
        return mAnimating;
    }

    public boolean isShifted() {
        return mShifted;
    }

    public Point getOffset() {
        return mOffset;
    }

    public Point getInitialPos() {
        return mInitialPos;
    }

    public void setInitialPos(int x, int y) {
        mInitialPos.set(x, y);
    }

    public boolean isMarked() {
        return mMarked;
    }

    public void setMarked(boolean marked) {
        mMarked = marked;
    }

    /**
     * Selected but not draggable.
     */
    public void lock() {
        mPicked = true;
        mLocked = true;
        mFloating = false;
    }

    /**
     * Selected and draggable; the drag starts once the touch moves a quarter cell away from here.
     */
    public void pickAt(int x, int y) {
        mPicked = true;
        mLocked = false;
        mFloating = false;
        mInitialPos.set(x, y);
    }

    public void movePiece(int x, int y, int cellSize) {
        if (!mPicked || mLocked)
            return;
        if (!mFloating && Math.hypot(x - mInitialPos.x, y - mInitialPos.y) < cellSize / 4.0)
            return;
        mFloating = true;
        mOffset.set(x, y);
    }

    /**
     * Ends a drag; the piece stays selected until the board lets it go.
     */
    public void drop() {
        mPicked = false;
        mFloating = false;
        mOffset.set(0, 0);
    }

    /**
     * Prepares an animation by dx, dy pixels in the given number of frames.
     */
    public void setupAnimation(int dx, int dy, int frames) {
        mAnimationDx = dx;
        mAnimationDy = dy;
        mAnimationFrames = frames;
        mAnimationStep = 0;
        mAnimating = true;
    }

    /**
     * Draws the piece at its offset from its cell from now on.
     */
    public void shift() {
        mShifted = true;
        mOffset.set(0, 0);
    }

    /**
     * Moves one frame further; true once the piece has reached the end, where it stays.
     */
    public boolean animationStep() {
        if (mAnimationStep < mAnimationFrames)
            mAnimationStep++;
        mOffset.set(mAnimationDx * mAnimationStep / mAnimationFrames, mAnimationDy * mAnimationStep / mAnimationFrames);
        if (mAnimationStep >= mAnimationFrames) {
            mAnimating = false;
            return true;
        }
        return false;
    }
}
