package com.beldano.gamer;

import com.beldano.gamer.utils.Utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A game: a tree of moves under a start position, with the current line (the path from the start
 * through the current move to the end of its main continuation), PGN headers and annotations.
 * The counter is the number of moves played along the current line, 0 at the start. Notation ids
 * are unique per move, 0 being the start position.
 *
 * Annotations are typed strings on a position: 1 comment, 2 move mark, 4 evaluation, 5 best line
 * evaluation, 15 board markers. In PGN, type 1 is the comment text, marks "!", "?", "!!", "??",
 * "!?", "?!" are NAGs $1..$6, and any other annotation is "[%ant type value]" inside the comment,
 * with '%', ']', '}' and line breaks written as %25, %5D, %7D, %0A.
 */
public class Game {

	/**
	 * An illegal move, a bad PGN or a bad position counter; the message is shown to the user.
	 */
	public static class NativeGamerException extends RuntimeException {
		public NativeGamerException(String message) {
			super(message);
		}
	}

	/**
	 * Position error codes of checkFenPosition; loadFen and loadFenWithKings return them negated.
	 */
	public interface InvalidPosition {
		int NoError = 0;
		int BadFen = 1;
		int WhiteKing = 2;
		int BlackKing = 3;
		int PawnOnEdgeRank = 4;
		int TooManyPieces = 5;
		int KingInCheck = 6;
	}

	private static final String[] ERRORS = {"No error", "Not a valid FEN", "White must have exactly one king",
			"Black must have exactly one king", "A pawn stands on the first or last rank", "Too many pieces or pawns",
			"The side not to move is in check"};
	private static final List<String> GLYPHS = Arrays.asList("", "!", "?", "!!", "??", "!?", "?!");
	private static final String[] INTERNATIONAL = {"P", "N", "B", "R", "Q", "K"};
	private static final Pattern TAG = Pattern.compile("\\[\\s*(\\w+)\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*]");
	private static final Pattern ANT = Pattern.compile("\\[%ant (\\d{1,3}) ([^\\]]*)]");
	private static final Pattern EVAL = Pattern.compile("([+-]?)\\s*([#M]?)\\s*(\\d+(\\.\\d+)?)");

	/** Piece names for pawn, knight, bishop, rook, queen and king in the HTML and main line text. */
	private static volatile String[] sNames = INTERNATIONAL;

	private static final class Node {
		final Node parent;
		final int mv;
		final Position pos;
		final String san;
		final byte captured;
		final int id;
		final ArrayList<Node> kids = new ArrayList<>();
		final ArrayList<Byte> antTypes = new ArrayList<>();
		final ArrayList<String> antValues = new ArrayList<>();

		Node(Node parent, int mv, Position pos, int id) {
			this.parent = parent;
			this.mv = mv;
			this.pos = pos;
			this.id = id;
			san = parent == null ? "" : parent.pos.san(mv);
			captured = parent == null ? 0 : parent.pos.captured(mv);
		}

		void add(int type, String value) {
			antTypes.add((byte) type);
			antValues.add(value);
		}
	}

	private Node mRoot;
	private int mNextId;
	private final ArrayList<Node> mLine = new ArrayList<>();
	private int mDone;
	private boolean mNewMoveAdded;
	private LinkedHashMap<String, String> mHeaders = new LinkedHashMap<>();
	private final ArrayDeque<Object[]> mSaved = new ArrayDeque<>();

	public Game() {
		reset(Position.parse(Position.START));
	}

	private void reset(Position start) {
		mRoot = new Node(null, 0, start, 0);
		mNextId = 1;
		mLine.clear();
		mDone = 0;
		mNewMoveAdded = false;
		mHeaders = new LinkedHashMap<>();
		mSaved.clear();
	}

	// STATICS

	public static int getBoardSize() {
		return 64;
	}

	/**
	 * Names of pawn, knight, bishop, rook, queen and king, each followed by '|'. A table with
	 * fewer names restores the international letters.
	 */
	public static void setNationalTable(String table) {
		String[] names = table.split("\\|");
		sNames = names.length >= 6 ? Arrays.copyOf(names, 6) : INTERNATIONAL;
	}

	/**
	 * The words to speak for a move: its two cells, then the promotion piece ("e7", "e8", "queen").
	 */
	public static List<String> formMoveSound(String flashMove) {
		Move m = new Move(flashMove);
		ArrayList<String> words = new ArrayList<>();
		words.add(Move.cellName(m.From));
		words.add(Move.cellName(m.To));
		if (m.PromotionPiece != 0)
			words.add(new String[]{"knight", "bishop", "rook", "queen"}[m.PromotionPiece - 2]);
		return words;
	}

	/**
	 * An InvalidPosition code, 0 for a legal position; with noKings a side may lack its king.
	 */
	public static int checkFenPosition(String fen, boolean noKings) {
		Position p = Position.parse(fen);
		return p == null ? InvalidPosition.BadFen : p.check(noKings);
	}

	public static String errorToString(int code) {
		return code >= 0 && code < ERRORS.length ? ERRORS[code] : "Unknown position error " + code;
	}

	// LOADING AND EXPORT

	/**
	 * Starts a new game, without moves or headers, from the FEN. Returns 0, or a negative
	 * InvalidPosition code when the text is not a FEN, leaving the game as it was.
	 */
	public int loadFen(String fen) {
		Position p = Position.parse(fen);
		if (p == null)
			return -InvalidPosition.BadFen;
		reset(p);
		return 0;
	}

	/**
	 * As loadFen, but each side must also have exactly one king.
	 */
	public int loadFenWithKings(String fen) {
		Position p = Position.parse(fen);
		int error = p == null ? InvalidPosition.BadFen : p.check(false);
		if (error == InvalidPosition.BadFen || error == InvalidPosition.WhiteKing || error == InvalidPosition.BlackKing)
			return -error;
		reset(p);
		return 0;
	}

	public boolean isLegalPosition() {
		return current().pos.check(false) == InvalidPosition.NoError;
	}

	public void clear() {
		reset(Position.parse(Position.START));
	}

	/**
	 * Loads the first game of the text: headers (FEN and SetUp give the start position), moves in
	 * SAN with variations, comments and NAGs, and the result. Afterwards the current line is the
	 * main line and the game stands at its end. An empty text gives an empty game.
	 *
	 * @throws NativeGamerException when the text is not a game; this game is then unchanged
	 */
	public void loadPgn(String pgn) {
		String s = pgn.replace("\r", "");
		int n = s.length(), i = 0;
		LinkedHashMap<String, String> tags = new LinkedHashMap<>();
		Matcher tag = TAG.matcher(s);
		while (true) {
			while (i < n && Character.isWhitespace(s.charAt(i)))
				i++;
			if (i >= n || s.charAt(i) != '[')
				break;
			if (!tag.region(i, n).lookingAt())
				throw new NativeGamerException("Bad PGN tag: " + s.substring(i, Math.min(n, i + 40)));
			tags.put(tag.group(1), tag.group(2).replaceAll("\\\\(.)", "$1"));
			i = tag.end();
		}
		String fen = tags.remove("FEN");
		tags.remove("SetUp");
		Position start = Position.parse(fen == null ? Position.START : fen);
		if (start == null)
			throw new NativeGamerException("Bad FEN: " + fen);
		Node root = new Node(null, 0, start, 0);
		int nextId = 1;
		Node cur = root;
		ArrayDeque<Node> variations = new ArrayDeque<>();
		boolean variationStart = false;
		String pending = null, result = null;
		while (i < n) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '{') {
				int end = s.indexOf('}', i);
				if (end < 0)
					throw new NativeGamerException("Unclosed PGN comment");
				String text = s.substring(i + 1, end);
				if (variationStart)
					pending = pending == null ? text : pending + " " + text;
				else
					readComment(cur, text);
				i = end + 1;
			} else if (c == ';' || c == '%' && (i == 0 || s.charAt(i - 1) == '\n')) {
				int end = s.indexOf('\n', i);
				i = end < 0 ? n : end;
			} else if (c == '(') {
				if (cur == root)
					throw new NativeGamerException("PGN variation without a move");
				variations.push(cur);
				cur = cur.parent;
				variationStart = true;
				i++;
			} else if (c == ')') {
				if (variations.isEmpty())
					throw new NativeGamerException("Unmatched ')' in PGN");
				cur = variations.pop();
				variationStart = false;
				i++;
			} else if (c == '[') {
				break;
			} else {
				int end = i + 1;
				while (end < n && !Character.isWhitespace(s.charAt(end)) && "{}();[$".indexOf(s.charAt(end)) < 0)
					end++;
				String word = s.substring(i, end);
				i = end;
				if (word.matches("1-0|0-1|1/2-1/2|\\*")) {
					if (variations.isEmpty()) {
						result = word;
						break;
					}
					continue;
				}
				if (word.matches("\\$\\d{1,3}|[!?]+")) {
					int nag = word.startsWith("$") ? Integer.parseInt(word.substring(1)) : GLYPHS.indexOf(word);
					if (cur != root && nag > 0 && nag < GLYPHS.size())
						cur.add(2, GLYPHS.get(nag));
					continue;
				}
				word = word.replaceFirst("^\\d+\\.+", "");
				if (word.matches("\\d*"))
					continue;
				String glyph = word.replaceFirst("^.*?([+#!?]*)$", "$1").replaceAll("[+#]", "");
				int mv = cur.pos.parseSan(word);
				if (mv < 0)
					throw new NativeGamerException("Illegal move " + word);
				Node next = null;
				for (Node k : cur.kids)
					if (k.mv == mv)
						next = k;
				if (next == null) {
					next = new Node(cur, mv, cur.pos.play(mv), nextId++);
					cur.kids.add(next);
				}
				cur = next;
				variationStart = false;
				if (pending != null)
					readComment(cur, pending);
				pending = null;
				if (GLYPHS.indexOf(glyph) > 0)
					cur.add(2, glyph);
			}
		}
		if (!variations.isEmpty())
			throw new NativeGamerException("Unclosed PGN variation");
		if (result != null && !tags.containsKey("Result"))
			tags.put("Result", result);
		mRoot = root;
		mNextId = nextId;
		mHeaders = tags;
		mSaved.clear();
		mNewMoveAdded = false;
		selectLine(root);
		mDone = mLine.size();
	}

	private static void readComment(Node node, String text) {
		Matcher m = ANT.matcher(text);
		while (m.find())
			node.add(Integer.parseInt(m.group(1)), m.group(2).replace("%0A", "\n").replace("%7D", "}")
					.replace("%5D", "]").replace("%25", "%"));
		String rest = m.replaceAll("").trim().replaceAll("\\s+", " ");
		if (!rest.isEmpty())
			node.add(1, rest);
	}

	/**
	 * Headers, then a blank line and the movetext on one line.
	 */
	public String formPgn() {
		String header = formPgnHeader();
		return header.isEmpty() ? formPgnMoves() : header + "\n" + formPgnMoves();
	}

	/**
	 * The header lines, with SetUp and FEN when the game does not start from the initial position.
	 */
	public String formPgnHeader() {
		StringBuilder s = new StringBuilder();
		for (Map.Entry<String, String> e : mHeaders.entrySet())
			tag(s, e.getKey(), e.getValue());
		String fen = mRoot.pos.fen();
		if (!fen.equals(Position.START)) {
			tag(s, "SetUp", "1");
			tag(s, "FEN", fen);
		}
		return s.toString();
	}

	private static void tag(StringBuilder s, String key, String value) {
		s.append('[').append(key).append(" \"").append(value.replace("\\", "\\\\").replace("\"", "\\\""))
				.append("\"]\n");
	}

	/**
	 * The movetext of the whole tree with the result token.
	 */
	public String formPgnMoves() {
		StringBuilder s = new StringBuilder();
		String comment = comment(mRoot);
		if (!comment.isEmpty())
			s.append('{').append(comment).append('}');
		text(s, mRoot, true, false);
		String result = getValueFromHeader("Result");
		return space(s).append(result.matches("1-0|0-1|1/2-1/2") ? result : "*").toString();
	}

	/**
	 * The main line in SAN with move numbers, from the move with the given index; with national
	 * the piece names of setNationalTable are used.
	 */
	public String formPgnMainLine(int from, boolean national) {
		StringBuilder s = new StringBuilder();
		int i = 0;
		for (Node n = mRoot; !n.kids.isEmpty(); i++) {
			n = n.kids.get(0);
			if (i < from)
				continue;
			Position before = n.parent.pos;
			if (before.white || i == from)
				space(s).append(before.full).append(before.white ? "." : "...");
			space(s).append(national ? national(n.san) : n.san);
		}
		return s.toString();
	}

	public String getFen() {
		return current().pos.fen();
	}

	// MOVE TEXT

	private static StringBuilder space(StringBuilder s) {
		if (s.length() > 0 && s.charAt(s.length() - 1) != '(')
			s.append(' ');
		return s;
	}

	/**
	 * Writes the continuation of the node: its main move, the variations to it, and so on.
	 */
	private void text(StringBuilder s, Node n, boolean number, boolean html) {
		while (!n.kids.isEmpty()) {
			Node main = n.kids.get(0);
			number = move(s, main, number, html);
			for (int i = 1; i < n.kids.size(); i++) {
				Node variation = n.kids.get(i);
				space(s).append(html ? "<span class=\"variation\">(" : "(");
				text(s, variation, move(s, variation, true, html), html);
				s.append(html ? ")</span>" : ")");
				number = true;
			}
			n = main;
		}
	}

	/**
	 * Writes one move with its number when needed and its annotations. Returns whether a comment
	 * was written, so that a following black move needs its number.
	 */
	private boolean move(StringBuilder s, Node c, boolean number, boolean html) {
		Position before = c.parent.pos;
		if (before.white || number)
			space(s).append(before.full).append(before.white ? "." : "...");
		space(s);
		if (!html) {
			s.append(c.san);
			for (int i = 0; i < c.antTypes.size(); i++)
				if (c.antTypes.get(i) == 2 && GLYPHS.indexOf(c.antValues.get(i)) > 0)
					s.append(" $").append(GLYPHS.indexOf(c.antValues.get(i)));
			String comment = comment(c);
			if (!comment.isEmpty())
				s.append(" {").append(comment).append('}');
			return !comment.isEmpty();
		}
		s.append("<span id=\"m").append(c.id).append("\" onclick=\"GoToPos(").append(c.id).append(")\">")
				.append(html(national(c.san)));
		for (int i = 0; i < c.antTypes.size(); i++)
			if (c.antTypes.get(i) == 2)
				s.append(html(c.antValues.get(i)));
		s.append("</span>");
		boolean comment = false;
		for (int i = 0; i < c.antTypes.size(); i++) {
			int type = c.antTypes.get(i);
			if (type == 1 || type == 4 || type == 5) {
				space(s).append("<span class=\"").append(type == 1 ? "comment" : type == 4 ? "eval" : "best").append("\">")
						.append(html(c.antValues.get(i))).append("</span>");
				comment = true;
			}
		}
		return comment;
	}

	/**
	 * The PGN comment text of a node, without braces.
	 */
	private static String comment(Node n) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n.antTypes.size(); i++) {
			int type = n.antTypes.get(i);
			String value = n.antValues.get(i);
			if (type == 1)
				space(s).append(value.replace('}', ')').replace('\n', ' '));
			else if (type != 2 || GLYPHS.indexOf(value) <= 0)
				space(s).append("[%ant ").append(type).append(' ').append(value.replace("%", "%25")
						.replace("]", "%5D").replace("}", "%7D").replace("\n", "%0A")).append(']');
		}
		return s.toString();
	}

	private static String national(String san) {
		String[] names = sNames;
		StringBuilder s = new StringBuilder();
		for (char c : san.toCharArray()) {
			int i = "PNBRQK".indexOf(c);
			if (i >= 0)
				s.append(names[i]);
			else
				s.append(c);
		}
		return s.toString();
	}

	private static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	// HTML NOTATION

	/**
	 * The whole move tree. Each move is &lt;span id="m{id}" onclick="GoToPos({id})"&gt; holding its
	 * SAN and mark, preceded by its number as text. Comments, evaluations and best line evaluations
	 * follow in spans of class "comment", "eval" and "best"; a variation is a span of class
	 * "variation" holding its brackets.
	 */
	public String formHTMLPgn() {
		StringBuilder s = new StringBuilder();
		text(s, mRoot, true, true);
		return s.toString();
	}

	/**
	 * The current move alone as in formHTMLPgn, numbered when white moves or it starts a line.
	 */
	public String formHTMLPgnOfLastMove() {
		StringBuilder s = new StringBuilder();
		Node c = current();
		if (c != mRoot)
			move(s, c, c.parent == mRoot || c.parent.kids.get(0) != c, true);
		return s.toString();
	}

	public String formHTMLGameResult() {
		String result = getValueFromHeader("Result");
		return result.equals("*") ? "" : html(result);
	}

	public String formHTMLGameTermination() {
		return html(getValueFromHeader("Termination"));
	}

	public String formHTMLGameAnnotation() {
		return html(String.join(" ", getAntDataType(0, (byte) 1)));
	}

	// HEADERS

	public void addFieldToHeader(String key, String value) {
		mHeaders.put(key, value);
	}

	public String getValueFromHeader(String key) {
		String value = mHeaders.get(key);
		return value == null ? "" : value;
	}

	// POSITION

	private Node current() {
		return mDone == 0 ? mRoot : mLine.get(mDone - 1);
	}

	public PlayerColor getPlayer() {
		return current().pos.white ? PlayerColor.white : PlayerColor.black;
	}

	/**
	 * The pieces in cell order, 64 entries with 0 after the last one.
	 */
	public byte[] getPieces() {
		byte[] pieces = new byte[64];
		int n = 0;
		for (byte p : current().pos.board)
			if (p != 0)
				pieces[n++] = p;
		return pieces;
	}

	/**
	 * The cells of the pieces of getPieces.
	 */
	public byte[] getPlaces() {
		byte[] places = new byte[64];
		byte[] b = current().pos.board;
		int n = 0;
		for (int s = 0; s < 64; s++)
			if (b[s] != 0)
				places[n++] = (byte) s;
		return places;
	}

	/**
	 * The pieces taken on the way from the start to the current position, in order.
	 */
	public byte[] getCapturedPieces() {
		ArrayList<Byte> list = new ArrayList<>();
		for (Node n = current(); n.parent != null; n = n.parent)
			if (n.captured != 0)
				list.add(0, n.captured);
		byte[] res = new byte[list.size()];
		for (int i = 0; i < res.length; i++)
			res[i] = list.get(i);
		return res;
	}

	/**
	 * The castling rights of the side to move: white short 1, white long 2, black short 4, black
	 * long 8.
	 */
	public byte getCastlingPossibility() {
		Position p = current().pos;
		return (byte) (p.castle & (p.white ? 3 : 12));
	}

	public boolean isPlayerPiece(byte cell) {
		Position p = current().pos;
		return cell >= 0 && cell < 64 && p.board[cell] != 0 && (p.board[cell] < 0x10) == p.white;
	}

	public boolean isPlayerMate() {
		Position p = current().pos;
		return p.inCheck() && p.moves().length == 0;
	}

	public boolean isStalemate() {
		Position p = current().pos;
		return !p.inCheck() && p.moves().length == 0;
	}

	public boolean isDrawOnMaterial() {
		return current().pos.insufficientMaterial();
	}

	/**
	 * The current position occurred three times on the way from the start.
	 */
	public boolean isDrawOnRepetition() {
		Node cur = current();
		int count = 0;
		for (Node n = cur; n != null; n = n.parent)
			if (n.pos.same(cur.pos))
				count++;
		return count >= 3;
	}

	public boolean isDraw50Moves() {
		return current().pos.half >= 100;
	}

	// MOVES

	private static boolean matches(int mv, int from, int to) {
		return (mv & 63) == from && (mv >> 6 & 63) == to;
	}

	private static Move toMove(int mv) {
		return new Move(mv & 63, mv >> 6 & 63, mv >> 12);
	}

	/**
	 * Whether the side to move may move from one cell to the other, whatever the promotion piece.
	 * When the move would leave the king in check, AttackFrom and AttackTo are an attacker and
	 * the king.
	 */
	public MovePossibility canMakeMove(byte from, byte to) {
		MovePossibility res = new MovePossibility();
		Position p = current().pos;
		for (int mv : p.moves())
			if (matches(mv, from, to)) {
				res.Possible = true;
				return res;
			}
		for (int mv : p.pseudoMoves())
			if (matches(mv, from, to)) {
				Position after = p.play(mv);
				int king = after.checkedKing(p.white);
				res.AttackFrom = (byte) after.attacker(king, !p.white);
				res.AttackTo = (byte) king;
				break;
			}
		return res;
	}

	/**
	 * A move between the cells, marked as a promotion when a pawn reaches the last rank; its
	 * promotion piece is left 0.
	 */
	public Move formMove(byte from, byte to) {
		Move m = new Move(from, to, 0);
		byte p = from >= 0 && from < 64 ? current().pos.board[from] : 0;
		m.setPromotion((p & 7) == 1 && to >> 3 == (p < 0x10 ? 7 : 0));
		return m;
	}

	/**
	 * The cells the piece on the cell may legally move to.
	 */
	public byte[] generateMovesFromCell(byte from) {
		byte[] cells = new byte[64];
		int n = 0;
		for (int mv : current().pos.moves())
			if ((mv & 63) == from && (mv >> 12 == 0 || mv >> 12 == 5))
				cells[n++] = (byte) (mv >> 6 & 63);
		return Arrays.copyOf(cells, n);
	}

	/**
	 * Every legal move as flash strings separated by spaces.
	 */
	public String generateAllMoves() {
		StringBuilder s = new StringBuilder();
		for (int mv : current().pos.moves())
			space(s).append(toMove(mv).toFlashString());
		return s.toString();
	}

	// CURRENT LINE AND TREE

	/**
	 * Makes the move from the current position. The next move of the current line or an existing
	 * variation is only followed; otherwise a new move is added, as a variation if the position
	 * already has a continuation. A promotion without a piece promotes to a queen.
	 *
	 * @throws NativeGamerException when the move is illegal
	 */
	public void lnAdd(Move m) {
		Node cur = current();
		int promotion = Utils.colorless(m.PromotionPiece);
		int found = -1;
		for (int mv : cur.pos.moves())
			if (matches(mv, m.From, m.To) && (mv >> 12 == 0 || mv >> 12 == (promotion == 0 ? 5 : promotion))) {
				found = mv;
				break;
			}
		if (found < 0)
			throw new NativeGamerException("Illegal move " + m.toFlashString());
		Node next = null;
		for (Node k : cur.kids)
			if (k.mv == found)
				next = k;
		mNewMoveAdded = next == null;
		if (next == null) {
			next = new Node(cur, found, cur.pos.play(found), mNextId++);
			cur.kids.add(next);
		}
		if (mDone < mLine.size() && mLine.get(mDone) == next)
			mDone++;
		else
			selectLine(next);
	}

	/**
	 * Makes the current line the path to the node and its main continuation, standing on the node.
	 */
	private void selectLine(Node node) {
		mLine.clear();
		for (Node n = node; n.parent != null; n = n.parent)
			mLine.add(0, n);
		mDone = mLine.size();
		for (Node n = node; !n.kids.isEmpty(); ) {
			n = n.kids.get(0);
			mLine.add(n);
		}
	}

	public boolean isNewMoveAdded() {
		return mNewMoveAdded;
	}

	/**
	 * The move to the current position; a null move at the start.
	 */
	public Move getCurrentMove() {
		return mDone == 0 ? new Move(0, 0, 0) : toMove(current().mv);
	}

	public Move getLnMove(int index) {
		return toMove(mLine.get(index).mv);
	}

	public int getLnDone() {
		return mDone;
	}

	public int getCurrentLineSize() {
		return mLine.size();
	}

	/**
	 * Goes to the position after that many moves of the current line, kept within the line.
	 */
	public void lnGoTo(int moves) {
		mDone = Math.max(0, Math.min(moves, mLine.size()));
	}

	/**
	 * Goes to the start, with the main line as the current line.
	 */
	public void goToStart() {
		selectLine(mRoot);
	}

	public void goToEnd() {
		mDone = mLine.size();
	}

	public boolean isMainLine() {
		for (Node n : mLine)
			if (n.parent.kids.get(0) != n)
				return false;
		return true;
	}

	public int getMainLineSize() {
		int size = 0;
		for (Node n = mRoot; !n.kids.isEmpty(); n = n.kids.get(0))
			size++;
		return size;
	}

	public int getIdOfCurrentMove() {
		return current().id;
	}

	public int getIdOfLastMoveInCurrentLine() {
		return mLine.isEmpty() ? mRoot.id : mLine.get(mLine.size() - 1).id;
	}

	/**
	 * Goes to the move with the notation id; an unknown id is ignored.
	 */
	public void goToMove(int id) {
		Node n = find(mRoot, id);
		if (n != null)
			selectLine(n);
	}

	private static Node find(Node n, int id) {
		if (n.id == id)
			return n;
		for (Node k : n.kids) {
			Node found = find(k, id);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Removes the last move of the current line.
	 */
	public void deleteMoveCurrentLine() {
		if (mLine.isEmpty())
			return;
		Node last = mLine.remove(mLine.size() - 1);
		last.parent.kids.remove(last);
		mDone = Math.min(mDone, mLine.size());
	}

	public boolean isEmpty() {
		return mRoot.kids.isEmpty();
	}

	public int getCounter() {
		return mDone;
	}

	public int getMaxCounter() {
		return mLine.size();
	}

	/**
	 * @throws NativeGamerException when the counter lies outside the current line
	 */
	public void goToPosition(int counter) {
		if (counter < 0 || counter > mLine.size())
			throw new NativeGamerException("No position " + counter + " in the line");
		mDone = counter;
	}

	public void pushPosition() {
		mSaved.push(new Object[]{new ArrayList<>(mLine), mDone});
	}

	@SuppressWarnings("unchecked")
	public void popPosition() {
		if (mSaved.isEmpty())
			return;
		Object[] saved = mSaved.pop();
		mLine.clear();
		mLine.addAll((ArrayList<Node>) saved[0]);
		mDone = (Integer) saved[1];
	}

	// ANNOTATIONS

	private Node nodeAt(int counter) {
		return counter == 0 ? mRoot : counter > 0 && counter <= mLine.size() ? mLine.get(counter - 1) : null;
	}

	/**
	 * The annotations of the type on the position at the counter of the current line.
	 */
	public ArrayList<String> getAntDataType(int counter, byte type) {
		ArrayList<String> res = new ArrayList<>();
		Node n = nodeAt(counter);
		if (n != null)
			for (int i = 0; i < n.antTypes.size(); i++)
				if (n.antTypes.get(i) == type)
					res.add(n.antValues.get(i));
		return res;
	}

	public void addAntDataType(int counter, byte type, String value) {
		Node n = nodeAt(counter);
		if (n != null)
			n.add(type, value);
	}

	public void deleteAntDataType(int counter, byte type) {
		Node n = nodeAt(counter);
		if (n != null)
			for (int i = n.antTypes.size() - 1; i >= 0; i--)
				if (n.antTypes.get(i) == type) {
					n.antTypes.remove(i);
					n.antValues.remove(i);
				}
	}

	/**
	 * The evaluation (type 4) in centipawns: "+0.35" gives 35, a mate "#3" or "M3" gives 29997
	 * (negative for "-"); -32768 when there is none.
	 */
	public int getAntComputerValue(int counter) {
		for (String value : getAntDataType(counter, (byte) 4)) {
			Matcher m = EVAL.matcher(value);
			if (m.find()) {
				int sign = m.group(1).equals("-") ? -1 : 1;
				double number = Double.parseDouble(m.group(3));
				return sign * (m.group(2).isEmpty() ? (int) Math.round(number * 100) : 30000 - (int) number);
			}
		}
		return -32768;
	}
}
