package com.beldano.android.chessboard.clock;

/**
 * Receives the clock's updates, on the clock's timer thread.
 */
public interface GameClockCallback {
    /** The white time, in ms, changed in what it shows. */
    void whiteChanged(long timeWhite);

    void blackChanged(long timeBlack);

    /** One tick of the running white clock. */
    void whiteTick();

    void blackTick();
}
