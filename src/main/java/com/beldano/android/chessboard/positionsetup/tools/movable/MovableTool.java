package com.beldano.android.chessboard.positionsetup.tools.movable;

import android.view.View;

import com.beldano.android.chessboard.positionsetup.board.BoardHistoryRepresentation;
import com.beldano.android.chessboard.positionsetup.tools.Tool;

/**
 * The default tool: moves a piece from one square to another. Tools that also do something on a
 * press extend it, so pieces can be dragged whichever of them is active.
 */
public class MovableTool extends Tool {
	public MovableTool(BoardHistoryRepresentation board, View view) {
		super(board, view);
	}

	@Override
	protected boolean isSelectable() {
		return true;
	}

	@Override
	public void pressOrMove(byte fromX, byte fromY, byte toX, byte toY) {
		if (fromX == toX && fromY == toY) {
			press(toX, toY);
			return;
		}
		byte piece = mBoard.getPieceOn(fromX, fromY);
		if (piece != 0) {
			mBoard.deletePieceOn(fromX, fromY);
			mBoard.setPieceOn(piece, toX, toY);
			mBoard.addToHistory();
		}
	}

	protected void press(int x, int y) {
	}
}
