/*
 * Holds one position as a board array plus side to move, castling bits, en passant cell and move
 * counters. parse fills these from FEN and fen writes them back. pseudoMoves lists piece moves,
 * and moves keeps those after which play, which builds a new Position and leaves this one
 * unchanged, shows the mover's king unattacked. attacker underlies check detection, castling tests
 * and legality. san and parseSan search moves() to disambiguate. check, same and
 * insufficientMaterial judge start positions, repetitions and draws.
 */
package com.beldano.gamer;

import java.util.Arrays;

/**
 * One chess position with its rules: FEN, legal moves, SAN and the checks of a legal position.
 * Cells are row * 8 + column with row 0 being rank 1. Moves are packed as
 * from | to << 6 | promotion << 12, the promotion piece colourless.
 */
final class Position {
	static final String START = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
	/**
	 * Offsets are (column, row).
	 */
	private static final int[][] KNIGHT = {{1, 2}, {2, 1}, {-1, 2}, {-2, 1}, {1, -2}, {2, -1}, {-1, -2}, {-2, -1}};
	/**
	 * The first four entries are orthogonal and the last four diagonal; attacker and the sliding
	 * loop in pseudoMoves rely on that order.
	 */
	private static final int[][] KING = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
	/**
	 * Index is the colourless code, so indexOf of an upper case letter gives 1..6.
	 */
	private static final String LETTERS = " PNBRQK";

	final byte[] board = new byte[64];
	boolean white = true;
	/** Castling rights: white short 1, white long 2, black short 4, black long 8. */
	int castle;
	/**
	 * The cell a pawn just skipped over by a double step, -1 for none.
	 */
	int ep = -1;
	/**
	 * half counts moves since the last pawn move or capture; full rises after Black moves.
	 */
	int half;
	int full = 1;

	/**
	 * Returns null when the text is not a FEN. Missing fields after the placement default to
	 * "w - - 0 1"; castling rights without their king and rook and an impossible en passant cell
	 * are dropped.
	 */
	static Position parse(String fen) {
		// An empty text yields one empty field, whose placement then fails the row count.
		String[] f = fen.trim().split("\\s+");
		Position p = new Position();
		// The -1 limit keeps trailing empty rows, so a stray final slash gives nine rows and is
		// rejected.
		String[] rows = f[0].split("/", -1);
		if (rows.length != 8)
			return null;
		for (int r = 0; r < 8; r++) {
			int c = 0;
			// FEN lists rank 8 first, so text row 0 fills board row 7.
			for (char ch : rows[7 - r].toCharArray()) {
				if (ch >= '1' && ch <= '8') {
					c += ch - '0';
				} else {
					byte piece = Pieces.decodeFromFen(ch);
					// Testing c before writing stops a long row spilling into the next one; runs
					// of digits past 8 are caught by c != 8.
					if (piece == 0 || c > 7)
						return null;
					p.board[r * 8 + c++] = piece;
				}
			}
			if (c != 8)
				return null;
		}
		if (f.length > 1) {
			if (!f[1].equals("w") && !f[1].equals("b"))
				return null;
			p.white = f[1].equals("w");
		}
		if (f.length > 2 && !f[2].equals("-"))
			for (char ch : f[2].toCharArray()) {
				int i = "KQkq".indexOf(ch);
				if (i < 0)
					return null;
				// Bit i follows "KQkq", matching the castle layout; repeated letters set the same
				// bit.
				p.castle |= 1 << i;
			}
		if (f.length > 3 && !f[3].equals("-")) {
			if (!f[3].matches("[a-h][36]"))
				return null;
			// For example "e3" gives (3 - 1) * 8 + 4 = 20.
			p.ep = (f[3].charAt(1) - '1') * 8 + f[3].charAt(0) - 'a';
		}
		try {
			if (f.length > 4)
				p.half = Integer.parseInt(f[4]);
			if (f.length > 5)
				p.full = Math.max(1, Integer.parseInt(f[5]));
		} catch (NumberFormatException e) {
			return null;
		}
		if (p.board[4] != 6)
			p.castle &= ~3;
		if (p.board[60] != 22)
			p.castle &= ~12;
		// Rook home cells h1, a1, h8, a8 in castle bit order; codes 4 and 20 are white and black
		// rooks.
		int[] rook = {7, 0, 63, 56};
		for (int i = 0; i < 4; i++)
			if (p.board[rook[i]] != (i < 2 ? 4 : 20))
				p.castle &= ~(1 << i);
		// With White to move the cell must be on row 5, be empty, and have a black pawn just below
		// it; for e6 (44) that pawn is on e5 (36).
		if (p.ep >= 0 && (p.ep >> 3 != (p.white ? 5 : 2) || p.board[p.ep] != 0
				|| p.board[p.ep + (p.white ? -8 : 8)] != (p.white ? 17 : 1)))
			p.ep = -1;
		return p;
	}

	String fen() {
		StringBuilder s = new StringBuilder();
		for (int r = 7; r >= 0; r--) {
			int empty = 0;
			for (int c = 0; c < 8; c++) {
				byte p = board[r * 8 + c];
				if (p == 0) {
					empty++;
					continue;
				}
				if (empty > 0)
					s.append(empty);
				empty = 0;
				char ch = Pieces.encode(p);
				// White pieces are written upper case.
				s.append(p < 0x10 ? Character.toUpperCase(ch) : ch);
			}
			if (empty > 0)
				s.append(empty);
			if (r > 0)
				s.append('/');
		}
		s.append(white ? " w " : " b ");
		for (int i = 0; i < 4; i++)
			if ((castle & 1 << i) != 0)
				s.append("KQkq".charAt(i));
		if (castle == 0)
			s.append('-');
		s.append(' ').append(ep < 0 ? "-" : Move.cellName(ep));
		return s.append(' ').append(half).append(' ').append(full).toString();
	}

	private boolean own(byte p, boolean whiteSide) {
		return p != 0 && (p < 0x10) == whiteSide;
	}

	/**
	 * Off-board coordinates give -1, so callers test a single value.
	 */
	private int at(int c, int r) {
		return c < 0 || c > 7 || r < 0 || r > 7 ? -1 : r * 8 + c;
	}

	/**
	 * A cell holding a piece of the given side that attacks the cell, or -1.
	 */
	int attacker(int cell, boolean byWhite) {
		// Looks outward from the target for each piece type, returning the first attacker found
		// rather than all of them.
		int c = cell & 7, r = cell >> 3, colour = byWhite ? 0 : 0x10;
		for (int dc = -1; dc <= 1; dc += 2) {
			// A white pawn attacking the cell stands one row lower and one column to either side.
			int s = at(c + dc, byWhite ? r - 1 : r + 1);
			if (s >= 0 && board[s] == (1 | colour))
				return s;
		}
		for (int i = 0; i < 8; i++) {
			int s = at(c + KNIGHT[i][0], r + KNIGHT[i][1]);
			if (s >= 0 && board[s] == (2 | colour))
				return s;
			s = at(c + KING[i][0], r + KING[i][1]);
			if (s >= 0 && board[s] == (6 | colour))
				return s;
		}
		for (int i = 0; i < 8; i++) {
			// Orthogonal rays look for a rook, diagonal ones for a bishop, and a queen counts on
			// both; the first piece met ends the ray.
			int dc = KING[i][0], dr = KING[i][1], slider = i < 4 ? 4 : 3;
			for (int k = 1; ; k++) {
				int s = at(c + dc * k, r + dr * k);
				if (s < 0)
					break;
				if (board[s] == 0)
					continue;
				if (board[s] == (slider | colour) || board[s] == (5 | colour))
					return s;
				break;
			}
		}
		return -1;
	}

	/**
	 * A king of the side that is attacked by the other side, or -1.
	 */
	int checkedKing(boolean whiteSide) {
		// Returns the first attacked king, so with extra kings the answer depends on scan order.
		for (int s = 0; s < 64; s++)
			if (board[s] == (whiteSide ? 6 : 22) && attacker(s, !whiteSide) >= 0)
				return s;
		return -1;
	}

	boolean inCheck() {
		return checkedKing(white) >= 0;
	}

	/**
	 * Moves that follow the piece rules, including those leaving the own king in check.
	 */
	int[] pseudoMoves() {
		// 256 slots hold any reachable count; copyOf trims the result.
		int[] m = new int[256];
		int n = 0;
		for (int s = 0; s < 64; s++) {
			byte p = board[s];
			if (!own(p, white))
				continue;
			int t = p & 7, c = s & 7, r = s >> 3;
			if (t == 1) {
				int dir = white ? 1 : -1, r1 = r + dir;
				if (r1 < 0 || r1 > 7)
					continue;
				// A pawn reaching the last row makes pawn() emit four promotion moves.
				int last = r1 == (white ? 7 : 0) ? 5 : 0;
				int to = r1 * 8 + c;
				if (board[to] == 0) {
					n = pawn(m, n, s, to, last);
					// A double step needs the start row and both cells empty; it can never
					// promote.
					if (r == (white ? 1 : 6) && board[to + 8 * dir] == 0)
						m[n++] = s | (to + 8 * dir) << 6;
				}
				for (int dc = -1; dc <= 1; dc += 2) {
					to = at(c + dc, r1);
					// The ep cell is empty, so it is tested apart from enemy pieces.
					if (to >= 0 && (own(board[to], !white) || to == ep))
						n = pawn(m, n, s, to, last);
				}
			} else if (t == 2 || t == 6) {
				for (int[] d : t == 2 ? KNIGHT : KING) {
					int to = at(c + d[0], r + d[1]);
					if (to >= 0 && !own(board[to], white))
						m[n++] = s | to << 6;
				}
				// The king must stand on e1 or e8 and not be in check. Short castling needs f and
				// g empty and unattacked; long needs d, c and b empty but only d and c unattacked.
				if (t == 6 && s == (white ? 4 : 60) && attacker(s, !white) < 0) {
					// After the shift, bit 1 is the mover's short right and bit 2 the long one.
					int bits = castle >> (white ? 0 : 2);
					if ((bits & 1) != 0 && board[s + 1] == 0 && board[s + 2] == 0
							&& attacker(s + 1, !white) < 0 && attacker(s + 2, !white) < 0)
						m[n++] = s | (s + 2) << 6;
					if ((bits & 2) != 0 && board[s - 1] == 0 && board[s - 2] == 0 && board[s - 3] == 0
							&& attacker(s - 1, !white) < 0 && attacker(s - 2, !white) < 0)
						m[n++] = s | (s - 2) << 6;
				}
			} else {
				// Bishops use diagonal rays 4..7, rooks orthogonal 0..3 and queens all eight; a
				// capture is added and then ends the ray.
				for (int i = t == 3 ? 4 : 0; i < (t == 4 ? 4 : 8); i++)
					for (int k = 1; ; k++) {
						int to = at(c + KING[i][0] * k, r + KING[i][1] * k);
						if (to < 0 || own(board[to], white))
							break;
						m[n++] = s | to << 6;
						if (board[to] != 0)
							break;
					}
			}
		}
		return Arrays.copyOf(m, n);
	}

	private static int pawn(int[] m, int n, int from, int to, int last) {
		if (last == 0) {
			m[n++] = from | to << 6;
		} else {
			// Emits queen, rook, bishop and knight in that order.
			for (int piece = 5; piece >= 2; piece--)
				m[n++] = from | to << 6 | piece << 12;
		}
		return n;
	}

	int[] moves() {
		int[] pseudo = pseudoMoves();
		int n = 0;
		for (int mv : pseudo)
			if (play(mv).checkedKing(white) < 0)
				pseudo[n++] = mv;
		return Arrays.copyOf(pseudo, n);
	}

	/**
	 * The position after the move, which must follow the piece rules.
	 */
	Position play(int mv) {
		int from = mv & 63, to = mv >> 6 & 63, promotion = mv >> 12;
		Position p = new Position();
		System.arraycopy(board, 0, p.board, 0, 64);
		byte piece = board[from];
		int t = piece & 7;
		p.white = !white;
		p.full = white ? full : full + 1;
		// An en passant capture is a pawn move, so it resets the clock too.
		p.half = t == 1 || board[to] != 0 ? 0 : half + 1;
		if (t == 1 && to == ep)
			p.board[to + (white ? -8 : 8)] = 0;
		// The promoted piece keeps the mover's colour bit.
		p.board[to] = promotion == 0 ? piece : (byte) (promotion | piece & 0x10);
		p.board[from] = 0;
		if (t == 6 && Math.abs(to - from) == 2) {
			// For e1g1 (4 to 6) the rook goes from 7 to 5; for e1c1 from 0 to 3.
			int rook = to > from ? from + 3 : from - 4;
			p.board[(from + to) / 2] = board[rook];
			p.board[rook] = 0;
		}
		// Set after every double step whether or not a pawn can take; same compares epTaker
		// instead.
		p.ep = t == 1 && Math.abs(to - from) == 16 ? (from + to) / 2 : -1;
		// Leaving or landing on a king or rook home cell drops its rights, which covers a rook
		// being captured.
		p.castle = castle & rightsKept(from) & rightsKept(to);
		return p;
	}

	private static int rightsKept(int cell) {
		switch (cell) {
			case 4: return ~3;
			case 7: return ~1;
			case 0: return ~2;
			case 60: return ~12;
			case 63: return ~4;
			case 56: return ~8;
			default: return ~0;
		}
	}

	/**
	 * The code of the piece the move takes, en passant included, or 0.
	 */
	byte captured(int mv) {
		int from = mv & 63, to = mv >> 6 & 63;
		// A pawn moving diagonally onto an empty cell is capturing en passant.
		if (board[to] == 0 && (board[from] & 7) == 1 && (from & 7) != (to & 7))
			return (byte) (white ? 17 : 1);
		return board[to];
	}

	/**
	 * Standard algebraic notation with English letters.
	 */
	String san(int mv) {
		int from = mv & 63, to = mv >> 6 & 63, t = board[from] & 7;
		StringBuilder s = new StringBuilder();
		if (t == 6 && Math.abs(to - from) == 2) {
			s.append(to > from ? "O-O" : "O-O-O");
		} else {
			if (t != 1) {
				s.append(LETTERS.charAt(t));
				// If another piece of the type reaches the cell, the file is added when the files
				// differ, else the rank, else both; rooks on a1 and a5 going to a3 give "R1a3".
				boolean other = false, file = false, rank = false;
				for (int m : moves()) {
					int f = m & 63;
					if (f != from && (m >> 6 & 63) == to && (board[f] & 7) == t) {
						other = true;
						file |= (f & 7) == (from & 7);
						rank |= f >> 3 == from >> 3;
					}
				}
				if (other)
					s.append(!file ? Move.cellName(from).substring(0, 1) : !rank ? Move.cellName(from).substring(1)
							: Move.cellName(from));
			}
			if (captured(mv) != 0)
				s.append(t == 1 ? (char) ('a' + (from & 7)) + "x" : "x");
			s.append(Move.cellName(to));
			if (mv >> 12 != 0)
				s.append('=').append(LETTERS.charAt(mv >> 12));
		}
		Position after = play(mv);
		if (after.inCheck())
			s.append(after.moves().length == 0 ? '#' : '+');
		return s.toString();
	}

	/**
	 * The legal move written in SAN (long algebraic and "0-0" accepted), or -1.
	 */
	int parseSan(String text) {
		// Reduces "e2-e4", "Nxf3+", "e8=Q" and "0-0" to bare forms; "0-0" becomes "00".
		String s = text.replaceAll("[+#!?]+$", "").replace("x", "").replace("-", "").replace("=", "");
		if (s.equals("OO") || s.equals("00") || s.equals("OOO") || s.equals("000")) {
			for (int m : moves())
				if ((board[m & 63] & 7) == 6 && (m >> 6 & 63) - (m & 63) == (s.length() == 2 ? 2 : -2))
					return m;
			return -1;
		}
		// Only upper case piece letters count, so a lower case "b" reads as the b file; no letter
		// means a pawn.
		int t = s.isEmpty() ? -1 : LETTERS.indexOf(s.charAt(0));
		if (t > 0)
			s = s.substring(1);
		else
			t = 1;
		int promotion = 0;
		// The promotion letter may be either case.
		if (t == 1 && s.length() > 2 && "QRBNqrbn".indexOf(s.charAt(s.length() - 1)) >= 0) {
			promotion = LETTERS.indexOf(Character.toUpperCase(s.charAt(s.length() - 1)));
			s = s.substring(0, s.length() - 1);
		}
		if (s.length() < 2 || !s.substring(s.length() - 2).matches("[a-h][1-8]"))
			return -1;
		int to = (s.charAt(s.length() - 1) - '1') * 8 + s.charAt(s.length() - 2) - 'a';
		String hint = s.substring(0, s.length() - 2);
		if (!hint.matches("[a-h]?[1-8]?"))
			return -1;
		int found = -1;
		for (int m : moves()) {
			int f = m & 63;
			// A promotion move written without a letter matches the queen, so "e8" gives e8=Q.
			if ((m >> 6 & 63) != to || (board[f] & 7) != t || m >> 12 != (m >> 12 == 0 ? 0 : promotion == 0 ? 5 : promotion))
				continue;
			// Filters on a file or rank hint, which also lets long algebraic "e2e4" through with
			// hint "e2".
			if (hint.matches("[a-h].?") && hint.charAt(0) - 'a' != (f & 7)
					|| hint.matches(".?[1-8]") && hint.charAt(hint.length() - 1) - '1' != f >> 3)
				continue;
			if (found >= 0)
				return -1;
			found = m;
		}
		return found;
	}

	/**
	 * Game.InvalidPosition code of this position as a start position; with noKings a side without
	 * a king is accepted.
	 */
	int check(boolean noKings) {
		int[] kings = new int[2], pawns = new int[2], pieces = new int[2];
		boolean edgePawn = false;
		for (int s = 0; s < 64; s++) {
			byte p = board[s];
			if (p == 0)
				continue;
			// Black codes have 0x10 set, so this gives 0 for White and 1 for Black.
			int side = p >> 4;
			pieces[side]++;
			if ((p & 7) == 6)
				kings[side]++;
			if ((p & 7) == 1) {
				pawns[side]++;
				// Cells 0..7 and 56..63 are rows 0 and 7.
				edgePawn |= s < 8 || s >= 56;
			}
		}
		for (int side = 0; side < 2; side++)
			if (kings[side] > 1 || kings[side] == 0 && !noKings)
				return side == 0 ? Game.InvalidPosition.WhiteKing : Game.InvalidPosition.BlackKing;
		if (edgePawn)
			return Game.InvalidPosition.PawnOnEdgeRank;
		if (pieces[0] > 16 || pieces[1] > 16 || pawns[0] > 8 || pawns[1] > 8)
			return Game.InvalidPosition.TooManyPieces;
		// The side not to move must not be in check.
		return checkedKing(!white) >= 0 ? Game.InvalidPosition.KingInCheck : Game.InvalidPosition.NoError;
	}

	/**
	 * Same placement, side, castling rights and en passant capture chance.
	 */
	boolean same(Position o) {
		// epTaker makes en passant count only when a pawn of the side to move stands beside the
		// pushed pawn.
		return Arrays.equals(board, o.board) && white == o.white && castle == o.castle && epTaker() == o.epTaker();
	}

	private int epTaker() {
		if (ep < 0)
			return -1;
		// Those pawns stand on the pushed pawn's row, one below the ep cell for White.
		int r = ep >> 3, pawn = white ? 1 : 17, behind = white ? r - 1 : r + 1;
		for (int dc = -1; dc <= 1; dc += 2) {
			int s = at((ep & 7) + dc, behind);
			if (s >= 0 && board[s] == pawn)
				return ep;
		}
		return -1;
	}

	/**
	 * No pawn, rook or queen, and at most one minor piece or only bishops on one cell colour.
	 */
	boolean insufficientMaterial() {
		int minors = 0, knights = 0, bishopColours = 0;
		for (int s = 0; s < 64; s++) {
			int t = board[s] & 7;
			if (t == 1 || t == 4 || t == 5)
				return false;
			if (t == 2 || t == 3)
				minors++;
			if (t == 2)
				knights++;
			if (t == 3)
				bishopColours |= 1 << ((s + (s >> 3)) & 1);
		}
		// Kings are ignored; two bishops on one colour give minors 2, knights 0, bishopColours 1,
		// so true.
		return minors <= 1 || knights == 0 && bishopColours != 3;
	}
}
