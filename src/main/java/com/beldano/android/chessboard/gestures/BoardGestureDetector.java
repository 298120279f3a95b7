/*
 * Tracks the angle and distance between the first two fingers of a touch sequence and, when one of
 * them lifts, turns the change into at most one BoardGesture for the callback. onTouchEvent
 * records the start values when the second finger goes down, updates the current values on each
 * move and calls finish on the first finger lift. finish checks rotation first, then spreading,
 * then pinching, each only if BoardOptions enables it. render tints the rectangle given to
 * setBounds with translucent white.
 */
package com.beldano.android.chessboard.gestures;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.beldano.android.chessboard.structures.BoardOptions;

/**
 * Recognises the two-finger gestures enabled in the board options. A gesture is in progress while
 * two fingers are down; it is reported when one of them is lifted.
 */
public class BoardGestureDetector {
    public interface GesturesCallback {
        void onGesture(BoardGesture gesture);
    }

    /** Turn of the line between the fingers, in degrees, that makes a ROTATE. */
    private static final double ROTATE_ANGLE = 90;
    /** Change of the distance between the fingers that makes a SCALE_IN or SCALE_OUT. */
    private static final float SCALE_FACTOR = 1.5f;

    private final BoardOptions mOptions;
    private final GesturesCallback mCallback;
    private final Rect mBounds = new Rect();
    private final Paint mPaint = new Paint();
    private boolean mInProgress = false;
    private double mStartAngle;
    private double mAngle;
    private float mStartDistance;
    private float mDistance;

    public BoardGestureDetector(Context context, BoardOptions options, GesturesCallback callback) {
        mOptions = options;
        mCallback = callback;
        // ARGB colour: white at alpha 0x40, so the board shows through the tint.
        mPaint.setColor(0x40FFFFFF);
    }

    public boolean isInProgress() {
        return mInProgress;
    }

    public void setBounds(Rect board) {
        mBounds.set(board);
    }

    /**
     * Dims the board while a gesture is in progress.
     */
    public void render(Canvas canvas) {
        canvas.drawRect(mBounds, mPaint);
    }

    public void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger down starts a gesture; a third finger neither restarts it
                // nor resets the start values.
                if (event.getPointerCount() == 2) {
                    mInProgress = true;
                    // Start and current values are set together so that a lift with no move in
                    // between measures no change.
                    mStartAngle = mAngle = angle(event);
                    mStartDistance = mDistance = distance(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The pointer count is checked because angle and distance read pointer index 1.
                if (mInProgress && event.getPointerCount() >= 2) {
                    mAngle = angle(event);
                    mDistance = distance(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The first finger lift ends the gesture, so later lifts in the same sequence
                // report nothing.
                if (mInProgress) {
                    mInProgress = false;
                    finish();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releasing the last finger or a cancel drops a gesture in progress without
                // reporting it.
                mInProgress = false;
                break;
        }
    }

    private void finish() {
        // The min folds turns across the ±180 seam of atan2. From 10 to 110 degrees the turn is
        // 100, which makes a ROTATE. From 170 to -170 the difference is 340, but min(340, 20) is
        // 20, so there is no rotate.
        double turn = Math.abs(mAngle - mStartAngle) % 360;
        if (Math.min(turn, 360 - turn) >= ROTATE_ANGLE && mOptions.hasGesture(BoardGesture.ROTATE))
            mCallback.onGesture(BoardGesture.ROTATE);
        else if (mDistance >= mStartDistance * SCALE_FACTOR && mOptions.hasGesture(BoardGesture.SCALE_IN))
            mCallback.onGesture(BoardGesture.SCALE_IN);
        else if (mDistance * SCALE_FACTOR <= mStartDistance && mOptions.hasGesture(BoardGesture.SCALE_OUT))
            mCallback.onGesture(BoardGesture.SCALE_OUT);
    }

    private static double angle(MotionEvent event) {
        // Direction in degrees from pointer 0 to pointer 1, in the range -180 to 180.
        return Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }
}
