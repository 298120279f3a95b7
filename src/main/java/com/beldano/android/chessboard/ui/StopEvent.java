package com.beldano.android.chessboard.ui;

/**
 * How a position ends the game. The order is that of the game_end_causes array, which the ordinal
 * indexes.
 */
public enum StopEvent {
	NONE("*", "", 0),
	WHITE_WIN("1-0", "1-0", 30000),
	BLACK_WIN("0-1", "0-1", -30000),
	STALEMATE("1/2-1/2", "½-½", 0),
	DRAW_ON_MATERIAL("1/2-1/2", "½-½", 0),
	DRAW_ON_REPETITION("1/2-1/2", "½-½", 0),
	DRAW_50_MOVES("1/2-1/2", "½-½", 0);

	private final String mPgn;
	private final String mShortSign;
	private final int mEval;

	StopEvent(String pgn, String shortSign, int eval) {
		mPgn = pgn;
		mShortSign = shortSign;
		mEval = eval;
	}

	public String toPgn() {
		return mPgn;
	}

	public String toShortSign() {
		return mShortSign;
	}

	/**
	 * In centipawns for White; a win is the mated value of eval_value_upper_bounds.
	 */
	public int toEval() {
		return mEval;
	}
}
