package com.beldano.gamer;

/**
 * Piece codes: 0 empty, white pawn, knight, bishop, rook, queen, king 1..6, black the same plus
 * 0x10. Text forms are the FEN letter (upper case white) and two chars, colour ('w', 'b', 'e' for
 * empty) and lower case letter.
 */
public class Pieces {
	private static final String LETTERS = " pnbrqkr";

	public static boolean isWhite(byte p) {
		return p != 0 && p < 0x10;
	}

	/**
	 * examine for an empty cell.
	 */
	public static PlayerColor color(byte p) {
		return p == 0 ? PlayerColor.examine : p < 0x10 ? PlayerColor.white : PlayerColor.black;
	}

	public static byte getColorPiece(int colorless, boolean white) {
		return (byte) (white ? colorless : colorless | 0x10);
	}

	/**
	 * 'P'..'K' give 1..6, 'p'..'k' give 17..22, anything else 0.
	 */
	public static byte decodeFromFen(char c) {
		int i = "PNBRQK".indexOf(c);
		if (i >= 0)
			return (byte) (i + 1);
		i = "pnbrqk".indexOf(c);
		return (byte) (i >= 0 ? i + 17 : 0);
	}

	public static String encodeToString(byte p) {
		return p == 0 ? "ee" : (p < 0x10 ? "w" : "b") + encode(p);
	}

	public static byte decode(String s) {
		byte p = decode(s.charAt(1));
		return s.charAt(0) == 'b' && p != 0 ? (byte) (p | 0x10) : p;
	}

	/**
	 * The colourless code of a piece letter of either case, 0 if it is none.
	 */
	public static byte decode(char c) {
		return (byte) Math.max(0, LETTERS.indexOf(Character.toLowerCase(c), 1));
	}

	/**
	 * The lower case letter of the piece, whatever its colour.
	 */
	public static char encode(byte p) {
		return LETTERS.charAt(p & 7);
	}

	public static boolean stringIsPiece(String s) {
		return s.length() == 2 && "wb".indexOf(s.charAt(0)) >= 0 && "pnbrqk".indexOf(s.charAt(1)) >= 0;
	}
}
