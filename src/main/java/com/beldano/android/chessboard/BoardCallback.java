package com.beldano.android.chessboard;

import com.beldano.android.chessboard.gestures.BoardGesture;
import com.beldano.android.chessboard.structures.PointerDownCommand;
import com.beldano.android.chessboard.structures.PointerDownInfo;
import com.beldano.android.chessboard.structures.PointerUpCommand;
import com.beldano.android.chessboard.structures.PointerUpInfo;

/**
 * What the board asks and tells its owner. The pointer calls come from the thread that delivers
 * touches; onAnimationFinished and onNeedRedraw come from the animation timer thread.
 */
public interface BoardCallback {
    /**
     * Must not return null.
     */
    PointerDownCommand onPointerDown(PointerDownInfo info);

    /**
     * Must not return null.
     */
    PointerUpCommand onPointerUp(PointerUpInfo info);

    void onAnimationFinished(byte from, byte to);

    void onNeedRedraw();

    void onGesture(BoardGesture gesture);

    /**
     * A touch finished on a board whose interaction is disabled.
     */
    void onInactiveBoardTouched();

    /**
     * The surface exists and the draw thread runs, so updates sent from here reach the board.
     */
    void onBoardCreated();
}
