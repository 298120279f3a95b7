/*
 * Holds an 8x8 grid of byte piece codes, indexed [row][column], together with the side to move,
 * castling flags and an en passant square, and converts it to and from text. In the default mode
 * the text is FEN with only its first four fields, and row 7 is written first. In modes 2 and 3
 * the text is a space-separated list of "token&cell" pairs, one for each square. The editing calls
 * change the grid, and checkCastling and checkPassant rebuild the castling and en passant fields
 * from it before they are reported, which drops any flag that no longer fits.
 */
package com.beldano.android.chessboard.positionsetup.board;

import android.os.Bundle;

import com.beldano.gamer.Pieces;
import com.beldano.gamer.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class BoardRepresentation {

	private byte[][] mBoard = new byte[8][8];

	private ArrayList<String> mDrawingList = new ArrayList<String>();

	/**
	 * Selects the text format: 2 maps drawing-list entries to bytes, 3 uses Pieces.encodeToString,
	 * and any other value uses single FEN letters.
	 */
	private byte mMode;

	private char mMove = 'w';
	private String mRoque = "-";
	private String mPassant = "-";

	/**
	 * Cells from Utils.colRowToByte for the squares one row on either side of the en passant
	 * square; both are 0 when there is none.
	 */
	private byte mPassantPointFrom = 0;
	private byte mPassantPointTo = 0;

	private int mPassantX = 0;
	private int mPassantY = 0;

	/**
	 * In the default mode, codes below 16 get an upper-case letter and higher codes a lower-case
	 * one; in mode 2 the code is turned back into its drawing-list index.
	 */
	public String encodeElement(byte p) {
		if (mMode == 3) {
			return Pieces.encodeToString(p);
		}
		if (mMode == 2) {
			return mDrawingList.get(byteToId(p));
		}
		char res = Pieces.encode(p);
		return Character.toString(p < 16 ? Character.toUpperCase(res)
				: res);
	}

	public byte decodeElement(String p) {
		// A string that is not a piece is looked up in the drawing list; a real piece string seen
		// in mode 2 switches the object to mode 3 for good.
		if (mMode == 2 && !Pieces.stringIsPiece(p)) {
			return idToByte((byte) mDrawingList.indexOf(p));
		}

		if (mMode == 2) {
			mMode = 3;
		}

		if (p.length() == 2) {
			return Pieces.decode(p);
		}

		// A lower-case letter stands for the white code plus 16.
		byte res = Pieces.decode(p.charAt(0));
		if (!Character.isUpperCase(p.charAt(0))) {
			res += 16;
		}
		return res;
	}

	// FEN
	public String getFen() {
		StringBuilder b = new StringBuilder();

		if (mMode == 3 || mMode == 2) {
			for (int y = 0; y < 8; y++) {
				for (int x = 0; x < 8; x++) {
					byte piece = mBoard[y][x];
					b.append(piece == 0 ? "no"
							: encodeElement(piece));
					b.append("&").append(Utils.colRowToByte(x, y));
					b.append(" ");
				}
			}

			// Drops the space after the last of the 64 pairs.
			return !b.toString().isEmpty() ? b.toString().substring(0, b.length() - 1)
					: "";
		}

		// Rebuilds castling and en passant from the grid so the written fields match the position.
		checkPassant(mPassantY, mPassantX);
		checkCastling();

		// Rows run from 7 down to 0, and each run of empty squares is written as its length, e.g.
		// a row holding one piece in column 3 gives "3", the letter, then "4".
		for (int y = 7; y >= 0; y--) {
			int n = 0;
			for (int x = 0; x < 8; x++) {
				if (mBoard[y][x] == 0) {
					n++;
				} else {
					if (n != 0) {
						b.append(n);
					}
					n = 0;
					b.append(encodeElement(mBoard[y][x]));
				}
			}

			if (n != 0) {
				b.append(n);
			}

			if (y != 0) {
				b.append("/");
			}
		}

		b.append(" ").append(mMove);
		b.append(" ").append(mRoque);
		b.append(" ").append(mPassant);
		return b.toString();
	}

	public void clear() {
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				mBoard[y][x] = 0;
			}
		}
	}

	/**
	 * Only the squares are cleared, so on empty input the side, castling and en passant keep their
	 * old values.
	 */
	public void loadFen(String s) {
		clear();

		if (s.isEmpty()) {
			return;
		}

		// Modes 2 and 3 read back the cell tokens that getFen writes for them.
		if (mMode != 2 && mMode != 3) {
			int k = 0;
			int n = 0;
			// Needs at least four space-separated fields, because parts[3] is read without a
			// length check.
			String[] parts = s.split(" ", 6);

			for (int i = 0; i < parts[0].length(); i++) {
				int c = parts[0].charAt(i);

				// Codes 48..56 are the digits 0..8 and advance the column by that many empty
				// squares; every other character is read as a piece.
				if (c == 47) { // "/"
					k++;
					n = 0;
				} else if (c > 56 || c < 48) {
					// piece
					mBoard[7 - k][n] = decodeElement(Character.toString((char) c));
					n++;
				} else {
					// number
					c -= 48;
					n += c;
				}
			}

			// The side to move is set before loadPassant because checkPassant depends on it.
			mMove = parts[1].charAt(0);
			mRoque = parts[2];
			checkCastling();
			mPassant = parts[3];
			loadPassant();
		} else {
			ArrayList<String> list = new ArrayList<String>(Arrays.asList(s
					.split(" ")));
			String[] parts;
			byte pos;
			for (int i = 0; i < list.size(); i++) {
				// Each token is "piece&cell", with "no" for an empty square, and the cell is split
				// into row and column by Utils.
				parts = list.get(i).split("&");
				pos = Integer.valueOf(parts[1]).byteValue();
				mBoard[Utils.rowByCell(pos)][Utils.columnByCell(pos)] = 
						parts[0].equals("no") ? (byte) 0 : decodeElement(parts[0]);
			}
		}
	}

	// BOARD
	public byte getPieceOn(int x, int y) {
		return mBoard[y][x];
	}

	public void setPieceOn(byte piece, int x, int y) {
		mBoard[y][x] = piece;
	}

	public void deletePieceOn(int x, int y) {
		mBoard[y][x] = 0;
	}

	public int getPiecesNumber() {
		int n = 0;
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				if (mBoard[y][x] != 0) {
					n++;
				}
			}
		}
		return n;
	}

	// the first argument shifts rows, the second one shifts columns
	public void move(int rowShift, int columnShift) {
		// Pieces go into a fresh grid so no piece overwrites one not yet read; positions wrap,
		// e.g. column 0 shifted by -1 gives (0 - 1 + 8) % 8 = 7, which holds for shifts from -8
		// upward.
		byte[][] b = new byte[8][8];

		int newX, newY;
		for (int y0 = 0; y0 < 8; y0++) {
			for (int x0 = 0; x0 < 8; x0++) {
				byte p = mBoard[y0][x0];
				if (p != 0) {
					newX = (x0 + columnShift + 8) % 8;
					newY = (y0 + rowShift + 8) % 8;
					b[newY][newX] = p;
				}
			}
		}
		mBoard = b;
	}

	/**
	 * Swaps colour between codes 1..6 and 17..22; any other code, including 0, becomes 0.
	 */
	private byte invert(byte piece) {
		if (isWhite(piece)) {
			return (byte) (piece + 16);
		} else if (isBlack(piece)) {
			return (byte) (piece - 16);
		}
		return 0;
	}

	public void reflectVertical() {
		byte temp;
		for (int y = 0; y < 8; y++) {
			// Visiting only columns 0..3 swaps each pair once, and the en passant column is
			// mirrored to match.
			for (int x = 0; x < 4; x++) {
				temp = mBoard[y][x];
				mBoard[y][x] = mBoard[y][7 - x];
				mBoard[y][7 - x] = temp;
			}
		}

		checkPassant(mPassantY, 7 - mPassantX);
	}

	public void reflectHorizontal() {
		byte p1, p2;

		// Rows and colours swap together, so a white code on row 0 ends up black on row 7. The
		// side flips before en passant is rechecked, because that check depends on it.
		for (int y = 0; y < 4; y++) {
			for (int x = 0; x < 8; x++) {
				p1 = invert(mBoard[y][x]);
				p2 = invert(mBoard[7 - y][x]);
				mBoard[y][x] = p2;
				mBoard[7 - y][x] = p1;
			}
		}

		invertPlayer();
		checkPassant(7 - mPassantY, mPassantX);
	}

	public void rotate(boolean clockwise) {
		byte temp;
		int quarterTurns;

		if (clockwise) {
			quarterTurns = 1;
		} else {
			quarterTurns = 3;
		}

		// False runs three clockwise quarter turns. Each ring i cycles four squares in place, with
		// k from i to 6 - i, so ring 0 has 7 groups and ring 3 has one.
		for (int j = 0; j < quarterTurns; j++) {
			for (int i = 0; i < 4; i++) {
				for (int k = i; k < 8 - i - 1; k++) {
					temp = mBoard[i][k];

					mBoard[i][k] = mBoard[k][7 - i];
					mBoard[k][7 - i] = mBoard[7 - i][7 - k];
					mBoard[7 - i][7 - k] = mBoard[7 - k][i];
					mBoard[7 - k][i] = temp;
				}
			}
		}
	}

	// ROQUE
	private void checkCastling() {
		// Keeps only existing flags whose codes still stand on their squares (6 and 22 in column
		// 4, 4 and 20 in the corners); it never adds a flag, and an empty result becomes "-".
		String roque = "";
		if (mRoque.contains("K")
				&& (mBoard[0][4] == 6 && mBoard[0][7] == 4)) {
			roque += "K";
		}
		if (mRoque.contains("Q")
				&& (mBoard[0][4] == 6 && mBoard[0][0] == 4)) {
			roque += "Q";
		}
		if (mRoque.contains("k")
				&& (mBoard[7][4] == 22 && mBoard[7][7] == 20)) {
			roque += "k";
		}
		if (mRoque.contains("q")
				&& (mBoard[7][4] == 22 && mBoard[7][0] == 20)) {
			roque += "q";
		}
		mRoque = roque.isEmpty() ? "-" : roque;
	}

	public boolean castlingWhiteLong() {
		checkCastling();
		return mRoque.contains("Q");
	}

	public boolean castlingBlackLong() {
		checkCastling();
		return mRoque.contains("q");
	}

	public boolean castlingWhiteShort() {
		checkCastling();
		return mRoque.contains("K");
	}

	public boolean castlingBlackShort() {
		checkCastling();
		return mRoque.contains("k");
	}
	
	public void toggleRoque(char roque) {
		// A newly added flag also goes through checkCastling, so it survives only if its squares
		// fit.
		if (!mRoque.contains(roque + "")) {
			mRoque += roque;
		} else {
			mRoque = mRoque.replace(roque + "", "");
		}
		checkCastling();
	}

	// PASSANT
	public void setPassant(int y) {
		// The argument is a column; row 5 is used when white is to move, row 2 otherwise.
		if (isPlayerWhite()) {
			checkPassant(5, y);
		} else {
			checkPassant(2, y);
		}
	}

	public void loadPassant() {
		if (mPassant.equals("-")) {
			mPassantX = 0;
			mPassantY = 0;
			mPassantPointTo = 0;
			mPassantPointFrom = 0;
			return;
		}
		// Converts the square text to indexes, e.g. "e6" gives column 'e' - 97 = 4 and row '6' -
		// 49 = 5.
		checkPassant(mPassant.charAt(1) - 49, mPassant.charAt(0) - 97);
	}

	protected void checkPassant() {
		checkPassant(mPassantY, mPassantX);
	}

	public void checkPassant(int y, int x) {
		char letter = (char) (x + 97);

		mPassantX = x;
		mPassantY = y;

		// Accepted only when the column holds code 17 on row 4 (or 1 on row 3) with the next two
		// squares empty; otherwise every en passant field resets.
		if (isPlayerWhite() && y == 5 && mBoard[4][x] == 17
				&& mBoard[5][x] == 0
				&& mBoard[6][x] == 0) {

			mPassant = letter + "6";

			mPassantPointFrom = Utils.colRowToByte(x, y + 1);
			mPassantPointTo = Utils.colRowToByte(x, y - 1);
		} else if (!isPlayerWhite() && y == 2 && mBoard[3][x] == 1
				&& mBoard[2][x] == 0
				&& mBoard[1][x] == 0) {

			mPassant = letter + "3";

			mPassantPointFrom = Utils.colRowToByte(x, y - 1);
			mPassantPointTo = Utils.colRowToByte(x, y + 1);
		} else {
			mPassantX = 0;
			mPassantY = 0;
			mPassantPointTo = 0;
			mPassantPointFrom = 0;
			mPassant = "-";
		}
	}

	public boolean hasPassant() {
		checkPassant(mPassantY, mPassantX);

		return !mPassant.equals("-");
	}

	public byte[] getPieces() {
		// Scans in the same order as getPlaces, so the two arrays match index by index.
		byte[] res = new byte[getPiecesNumber()];
		int di = 0;
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				byte piece = mBoard[y][x];
				if (piece != 0) {
					res[di] = piece;
					di++;
				}
			}
		}
		return res;
	}

	public byte[] getPlaces() {
		byte[] res = new byte[getPiecesNumber()];
		int di = 0;
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 8; x++) {
				if (mBoard[y][x] != 0) {
					res[di] = Utils.colRowToByte(x, y);
					di++;
				}
			}
		}
		return res;
	}

	public void invertPlayer() {
		if (mMove == 'w') {
			mMove = 'b';
		} else {
			mMove = 'w';
		}
	}

	public boolean isPlayerWhite() {
		return mMove == 'w';
	}

	public byte getPassantPointFrom() {
		return mPassantPointFrom;
	}

	public byte getPassantPointTo() {
		return mPassantPointTo;
	}
	
	public ArrayList<Byte> getDrawingByteList() {
		ArrayList<Byte> res = new ArrayList<Byte>();
		for (int i = 0; i < mDrawingList.size(); i++) {
			res.add(idToByte((byte) i));
		}
		return res;
	}
	
	public void setMode(byte mode) {
		mMode = mode;
	}

	/**
	 * Drawing bytes carry bit 64, which keeps them apart from piece codes 1..22; e.g. index 0
	 * becomes (0 + 1) | 64 = 65, and byteToId(65) = 64 & ~64 = 0.
	 */
	private byte byteToId(byte piece) {
		return (piece == 0) ? 0 : (byte) ((piece - 1) & ~64);
	}

	private byte idToByte(byte id) {
		return (byte) ((id + 1) | 64);
	}

	private boolean isWhite(byte piece) {
		return piece >= 1 && piece <= 6;
	}

	private boolean isBlack(byte piece) {
		return piece >= 17 && piece <= 22;
	}
	
	/**
	 * Only the drawing list is stored; the grid and the other fields are not put in the bundle.
	 */
	public void saveInstanceState(Bundle outState) {
		outState.putStringArrayList("key_drawing_list", mDrawingList);
	}

	public void restoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mDrawingList = savedInstanceState.getStringArrayList("key_drawing_list");
		}
	}
}
