package com.beldano.android.chessboard.positionsetup.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;

import androidx.annotation.LayoutRes;

import com.beldano.android.chessboard.BoardCallback;
import com.beldano.android.chessboard.ChessPanel;
import com.beldano.android.chessboard.gestures.BoardGesture;
import com.beldano.android.chessboard.structures.BoardOptions;
import com.beldano.android.chessboardlibrary.R;

/**
 * Inflates a layout holding a ChessPanel (id board_panel) into a ViewStub and serves as the
 * panel's callback. The last position given is kept and shown again whenever the panel's surface
 * is created, since the panel drops updates while it has none.
 */
public abstract class ChessPanelManager implements BoardCallback {
	protected View mView;
	protected ChessPanel mChessPanel;
	private final Context mContext;
	private byte[] mPieces = null;
	private byte[] mPlaces = null;

	public ChessPanelManager(ViewStub stub, Bundle savedInstanceState, @LayoutRes int layout, Context context) {
		mContext = context;
		stub.setLayoutResource(layout);
		mView = stub.inflate();
		mChessPanel = mView.findViewById(R.id.board_panel);
		mChessPanel.setOptions(new BoardOptions());
		mChessPanel.setCallback(this);
		mChessPanel.loadChessPanelState(savedInstanceState);
	}

	public Context getContext() {
		return mContext;
	}

	public void updatePosition(byte[] pieces, byte[] places) {
		mPieces = pieces;
		mPlaces = places;
		mChessPanel.updatePosition(pieces, places);
	}

	@Override
	public void onBoardCreated() {
		if (mPieces != null)
			mChessPanel.updatePosition(mPieces, mPlaces);
	}

	public void onSaveInstanceState(Bundle bundle) {
		mChessPanel.saveChessPanelState(bundle);
	}

	public void onDestroyView() {
	}

	@Override
	public void onAnimationFinished(byte from, byte to) {
	}

	@Override
	public void onNeedRedraw() {
		mChessPanel.redraw();
	}

	@Override
	public void onGesture(BoardGesture gesture) {
	}

	@Override
	public void onInactiveBoardTouched() {
	}
}
