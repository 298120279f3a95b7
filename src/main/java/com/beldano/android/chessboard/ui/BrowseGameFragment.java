package com.beldano.android.chessboard.ui;

import com.beldano.android.chessboard.ChessBoardPreferences;
import com.beldano.gamer.Move;

/**
 * Game fragment that can animate a move before it is made.
 */
public class BrowseGameFragment extends GameFragment {

    private boolean mGameModified = false; // true once the game has been changed since it was loaded

    /**
     * Slides the moving piece; animationFinished(from, to) follows on the main looper, at once when
     * the board has no surface to animate on.
     */
    protected void animateMove(Move move) {
        if (!mChessPanel.animateMove(move.From, move.To, ChessBoardPreferences.getMoveAnimationInterval(),
                ChessBoardPreferences.getMoveAnimationDuration(requireContext()))) {
            onAnimationFinished(move.From, move.To);
        }
    }

    protected void setGameModified(boolean modified) {
        mGameModified = modified;
    }
}
