/*
 * Receives each move added to the game through onMoveAdded.
 */
package com.beldano.android.chessboard.ui;

import com.beldano.gamer.Move;

public interface ChessBoardCallback {
	void onMoveAdded(Move move);
}
