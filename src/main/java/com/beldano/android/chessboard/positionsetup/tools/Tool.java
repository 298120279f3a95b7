package com.beldano.android.chessboard.positionsetup.tools;

import android.os.Bundle;
import android.view.View;

import com.beldano.android.chessboard.positionsetup.board.BoardHistoryRepresentation;

/**
 * A position setup tool bound to its button. A selectable tool becomes the active one when its
 * button is clicked and then acts on presses and moves on the board; any other tool acts on the
 * board at once when clicked. Squares are (file, rank), both 0..7.
 */
public abstract class Tool {
	protected final BoardHistoryRepresentation mBoard;
	private final View mView;
	private boolean mActive = false;

	protected Tool(BoardHistoryRepresentation board, View view) {
		mBoard = board;
		mView = view;
	}

	protected boolean isSelectable() {
		return false;
	}

	/**
	 * Every tool sees every click. Returns true when the click made this tool the active one.
	 */
	public boolean onClick(View view) {
		if (mView == null || view != mView) {
			setActive(false);
			return false;
		}
		if (isSelectable()) {
			setActive(true);
			return true;
		}
		instantAction();
		return false;
	}

	public void setActive(boolean active) {
		mActive = active;
		if (mView != null)
			mView.setActivated(active);
	}

	public boolean isActive() {
		return mActive;
	}

	public void startedToMove(byte x, byte y) {
	}

	/**
	 * Equal squares are a press on one square.
	 */
	public void pressOrMove(byte fromX, byte fromY, byte toX, byte toY) {
	}

	public void instantAction() {
	}

	public void saveInstanceState(Bundle bundle, String key) {
		bundle.putBoolean(key, mActive);
	}

	public void restoreInstanceState(Bundle bundle, String key) {
		if (bundle != null)
			setActive(bundle.getBoolean(key));
	}
}
