package com.beldano.gamer;

import java.io.Serializable;

/**
 * A move from cell From to cell To, written as "e2e4", "e7e8q" for a promotion and "e1g1" for
 * castling (the king's move). "a1a1", with From equal to To, is the null move. PromotionPiece is 0
 * when no piece is chosen and may hold a colourless or a coloured code.
 */
public class Move implements Serializable {
	public byte From;
	public byte To;
	public byte PromotionPiece;
	private boolean mPromotion;

	Move(int from, int to, int promotion) {
		From = (byte) from;
		To = (byte) to;
		PromotionPiece = (byte) promotion;
		mPromotion = promotion != 0;
	}

	/**
	 * Parses the flash string; '=' before the promotion letter and upper case are accepted.
	 *
	 * @throws IllegalArgumentException when the text is not a move
	 */
	public Move(String flash) {
		String s = flash.trim().toLowerCase().replace("=", "");
		if (s.length() < 4 || s.length() > 5)
			throw new IllegalArgumentException("Not a move: " + flash);
		From = cell(s, 0);
		To = cell(s, 2);
		if (s.length() == 5) {
			PromotionPiece = (byte) ("nbrq".indexOf(s.charAt(4)) + 2);
			if (PromotionPiece < 2)
				throw new IllegalArgumentException("Not a move: " + flash);
			mPromotion = true;
		}
	}

	private static byte cell(String s, int i) {
		int c = s.charAt(i) - 'a', r = s.charAt(i + 1) - '1';
		if (c < 0 || c > 7 || r < 0 || r > 7)
			throw new IllegalArgumentException("Not a move: " + s);
		return (byte) (r * 8 + c);
	}

	static String cellName(int cell) {
		return "" + (char) ('a' + (cell & 7)) + (char) ('1' + (cell >> 3));
	}

	public boolean isPromotion() {
		return mPromotion;
	}

	public void setPromotion(boolean promotion) {
		mPromotion = promotion;
	}

	public boolean isNull() {
		return From == To;
	}

	/**
	 * Lower case, with the colourless promotion letter when a piece is set.
	 */
	public String toFlashString() {
		String s = cellName(From) + cellName(To);
		return PromotionPiece == 0 ? s : s + " pnbrqk".charAt(PromotionPiece & 7);
	}
}
