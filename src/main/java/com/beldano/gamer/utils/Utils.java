package com.beldano.gamer.utils;

/**
 * Cells are row * 8 + column: column 0..7 is file a..h and row 0..7 is rank 1..8, so a1 is 0 and h8
 * is 63.
 */
public class Utils {

	public static byte colRowToByte(int col, int row) {
		return (byte) (row * 8 + col);
	}

	public static int columnByCell(byte cell) {
		return cell & 7;
	}

	public static int rowByCell(byte cell) {
		return (cell >> 3) & 7;
	}

	public static byte colorless(byte piece) {
		return (byte) (piece & 0x0F);
	}

	/**
	 * A rook that may still castle (7 or 23) becomes a plain rook (4 or 20).
	 */
	public static byte UncastleRook(byte piece) {
		return (piece & 0x0F) == 7 ? (byte) (piece - 3) : piece;
	}
}
