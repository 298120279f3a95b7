package com.beldano.android.chessboard.clock;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A chess clock for both sides. Normally it counts the running side down (the owner handles the
 * time running out); inverted, it counts up from the time set. The running side ticks every
 * 100 ms, and its time is reported each time the shown value changes: every second, or every tenth
 * when it is detailed.
 */
public class GameClock {
    private static final long TICK = 100;
    /** Below this a counting-down clock shows tenths. */
    private static final long DETAILED_BELOW = 10000;

    private final GameClockCallback mCallback;
    private long mTimeWhite = 0;
    private long mTimeBlack = 0;
    private boolean mInverted = false;
    /** 1 white runs, -1 black runs, 0 stopped. */
    private int mRunning = 0;
    private long mLastMillis;
    private Timer mTimer;

    public GameClock(GameClockCallback callback) {
        mCallback = callback;
    }

    public synchronized long getTimeWhite() {
        return mTimeWhite;
    }

    public synchronized long getTimeBlack() {
        return mTimeBlack;
    }

    public synchronized void setTimeWhite(long time) {
        mTimeWhite = time;
        mCallback.whiteChanged(time);
    }

    public synchronized void setTimeBlack(long time) {
        mTimeBlack = time;
        mCallback.blackChanged(time);
    }

    public synchronized boolean isInverted() {
        return mInverted;
    }

    public synchronized void setInverted(boolean inverted) {
        mInverted = inverted;
    }

    /**
     * Whether the side's time is shown with tenths of a second.
     */
    public synchronized boolean isDetailed(boolean whiteSide) {
        return !mInverted && (whiteSide ? mTimeWhite : mTimeBlack) < DETAILED_BELOW;
    }

    /** Starts white's clock and stops black's. */
    public synchronized void startWhite() {
        start(1);
    }

    public synchronized void startBlack() {
        start(-1);
    }

    public synchronized void stop() {
        update();
        mRunning = 0;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void start(int side) {
        stop();
        mRunning = side;
        mLastMillis = now();
        mTimer = new Timer("GameClock", true);
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (GameClock.this) {
                    if (mTimer == null)
                        return;
                    update();
                    if (mRunning > 0)
                        mCallback.whiteTick();
                    else if (mRunning < 0)
                        mCallback.blackTick();
                }
            }
        }, TICK, TICK);
    }

    /**
     * Adds the time passed since the last update to the running side.
     */
    private void update() {
        if (mRunning == 0)
            return;
        long millis = now();
        long delta = mInverted ? millis - mLastMillis : mLastMillis - millis;
        mLastMillis = millis;
        if (mRunning > 0) {
            long old = mTimeWhite;
            mTimeWhite += delta;
            if (shown(old, true) != shown(mTimeWhite, true))
                mCallback.whiteChanged(mTimeWhite);
        } else {
            long old = mTimeBlack;
            mTimeBlack += delta;
            if (shown(old, false) != shown(mTimeBlack, false))
                mCallback.blackChanged(mTimeBlack);
        }
    }

    private long shown(long time, boolean whiteSide) {
        return Math.floorDiv(time, isDetailed(whiteSide) ? 100 : 1000);
    }

    private static long now() {
        return System.nanoTime() / 1000000;
    }
}
