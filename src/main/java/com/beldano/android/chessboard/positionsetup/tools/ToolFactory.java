package com.beldano.android.chessboard.positionsetup.tools;

import android.view.View;

import com.beldano.android.chessboard.positionsetup.board.BoardHistoryRepresentation;
import com.beldano.android.chessboard.positionsetup.tools.movable.MovableTool;

/**
 * Makes the tools of the position setup buttons. Each change is added to the board's history,
 * which tells the board's callback; undo and redo tell it themselves.
 */
public class ToolFactory {
	private final BoardHistoryRepresentation mBoard;

	public ToolFactory(BoardHistoryRepresentation board) {
		mBoard = board;
	}

	/**
	 * Puts the piece of the FEN letter on the pressed square.
	 */
	public Tool providePiece(View view, final char fenLetter) {
		return new MovableTool(mBoard, view) {
			@Override
			protected void press(int x, int y) {
				mBoard.setPieceOn(mBoard.decodeElement(String.valueOf(fenLetter)), x, y);
				mBoard.addToHistory();
			}
		};
	}

	public Tool provideParallelTransfer(View view, final int deltaFile, final int deltaRank) {
		return instant(view, () -> mBoard.move(deltaRank, deltaFile));
	}

	public Tool provideHistory(View view, final boolean undo) {
		return new Tool(mBoard, view) {
			@Override
			public void instantAction() {
				if (undo)
					mBoard.loadPreviousFromHistory();
				else
					mBoard.loadNextFromHistory();
				mBoard.onFenChanged();
			}
		};
	}

	/**
	 * Removes the piece on the pressed square.
	 */
	public Tool provideDelete(View view) {
		return new MovableTool(mBoard, view) {
			@Override
			protected void press(int x, int y) {
				mBoard.deletePieceOn(x, y);
				mBoard.addToHistory();
			}
		};
	}

	public MovableTool provideMove(View view) {
		return new MovableTool(mBoard, view);
	}

	public Tool provideFlip(View view, final boolean horizontal) {
		return instant(view, () -> {
			if (horizontal)
				mBoard.reflectHorizontal();
			else
				mBoard.reflectVertical();
		});
	}

	public Tool providePlayerChange(View view) {
		return instant(view, mBoard::invertPlayer);
	}

	/**
	 * Sets en passant on the file of the pressed square.
	 */
	public Tool providePassantSet(View view) {
		return new MovableTool(mBoard, view) {
			@Override
			protected void press(int x, int y) {
				mBoard.setPassant(x);
				mBoard.addToHistory();
			}
		};
	}

	/**
	 * Toggles one castling right, given as its FEN letter.
	 */
	public Tool provideRoque(View view, final char roque) {
		return instant(view, () -> mBoard.toggleRoque(roque));
	}

	public Tool provideClean(View view) {
		return instant(view, mBoard::clear);
	}

	/**
	 * A tool without a button that loads the FEN when its instantAction runs.
	 */
	public Tool provideFenSet(final String fen) {
		return instant(null, () -> mBoard.loadFen(fen));
	}

	private Tool instant(View view, final Runnable change) {
		return new Tool(mBoard, view) {
			@Override
			public void instantAction() {
				change.run();
				mBoard.addToHistory();
			}
		};
	}
}
