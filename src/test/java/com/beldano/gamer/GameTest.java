/*
 * Exercises the Game model through FEN loading and validation, move generation, SAN and PGN
 * output, annotations, move-tree navigation and end-of-game detection. The game helper loads a FEN
 * and replays moves in coordinate notation, so each test starts from an explicit position. moves
 * collects generateAllMoves' space-separated output into a set, and cell turns a square name into
 * the engine's byte cell index. Illegal moves and malformed PGN come back as
 * Game.NativeGamerException. The piece-letter table set by setNationalTable is static, so the
 * After method restores the English letters once each test ends.
 */
package com.beldano.gamer;

import com.beldano.gamer.utils.Utils;

import org.junit.After;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class GameTest {

	private static Game game(String fen, String... moves) {
		Game g = new Game();
		// loadFen returns 0 on success and a negated InvalidPosition code on failure, as -BadFen
		// in fenLoadAndCheck shows.
		assertEquals(0, g.loadFen(fen));
		for (String m : moves)
			g.lnAdd(new Move(m));
		return g;
	}

	private static Set<String> moves(Game g) {
		// The split is on single spaces; a position with no moves gives a set that holds one empty
		// string.
		return new HashSet<>(Arrays.asList(g.generateAllMoves().split(" ")));
	}

	private static byte cell(String name) {
		// Columns and rows are zero-based from a1, so "e5" passes column 4 and row 4.
		return Utils.colRowToByte(name.charAt(0) - 'a', name.charAt(1) - '1');
	}

	@After
	public void internationalNames() {
		// sanEnglishAndNational switches the static letter table, so it is reset after every test
		// to keep later tests on English letters.
		Game.setNationalTable("P|N|B|R|Q|K|");
	}

	@Test
	public void fenLoadAndCheck() {
		String fen = "r3k2r/8/8/3pP3/8/8/8/R3K2R w KQkq d6 0 30";
		Game g = game(fen);
		assertEquals(fen, g.getFen());
		assertTrue(g.isLegalPosition());
		assertEquals(0, Game.checkFenPosition(fen, false));
		assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", new Game().getFen());
		// Short FENs are completed; rights without their king and rook are dropped.
		assertEquals(0, g.loadFen("4k3/8/8/8/8/8/8/4K2R b KQkq -"));
		// Only K survives here because the a1, a8 and h8 rooks are missing, and the missing clocks
		// are filled in as 0 1.
		assertEquals("4k3/8/8/8/8/8/8/4K2R b K - 0 1", g.getFen());

		// The side not to move is in check: loadable, but not a legal position.
		String illegal = "4k3/8/8/8/8/8/8/4RK2 w - - 0 1";
		// checkFenPosition reports a positive code, while loadFenWithKings still accepts the board
		// because both kings are present.
		assertEquals(Game.InvalidPosition.KingInCheck, Game.checkFenPosition(illegal, false));
		assertEquals(0, g.loadFenWithKings(illegal));
		assertFalse(g.isLegalPosition());
		assertEquals(Game.InvalidPosition.PawnOnEdgeRank, Game.checkFenPosition("P3k3/8/8/8/8/8/8/4K3 w - -", false));
		assertEquals(-Game.InvalidPosition.BadFen, g.loadFen("not a fen"));
		assertEquals(Game.InvalidPosition.BadFen, Game.checkFenPosition("8/8/8/8/8/8/8/9 w", false));
		// The failed loads above leave the previously loaded position in place.
		assertEquals("4k3/8/8/8/8/8/8/4RK2 w - - 0 1", g.getFen());

		// A kingless board loads (as the empty board of ChessUtils) but fails the king checks.
		String kingless = "8/8/8/8/8/8/8/8 w";
		assertEquals(0, g.loadFen(kingless));
		assertTrue(g.generateAllMoves().isEmpty());
		// loadFenWithKings refuses the board, and the white king is the one it reports.
		assertEquals(-Game.InvalidPosition.WhiteKing, new Game().loadFenWithKings(kingless));
		assertEquals(Game.InvalidPosition.BlackKing, Game.checkFenPosition("8/8/8/8/8/8/8/4K3 w - -", false));
		// With the second argument set to true, the same one-king board passes the check.
		assertEquals(0, Game.checkFenPosition("8/8/8/8/8/8/8/4K3 w - -", true));
		assertEquals("No error", Game.errorToString(Game.InvalidPosition.NoError));
	}

	@Test
	public void legalMoves() {
		// Castling both ways, through an attacked cell refused, and rights lost by a rook move.
		Game g = game("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1");
		assertTrue(moves(g).containsAll(Arrays.asList("e1g1", "e1c1")));
		g.lnAdd(new Move("e1g1"));
		assertEquals("r3k2r/8/8/8/8/8/8/R4RK1 b kq - 1 1", g.getFen());
		assertEquals(12, g.getCastlingPossibility());
		g.lnAdd(new Move("a8b8"));
		// Moving the a8 rook removes black's queenside right, leaving only k; the halfmove clock
		// reaches 2 after two moves that are neither pawn moves nor captures.
		assertEquals("1r2k2r/8/8/8/8/8/8/R4RK1 w k - 2 2", g.getFen());
		Set<String> attacked = moves(game("3rk3/8/8/8/8/8/8/R3K2R w KQ - 0 1"));
		assertTrue(attacked.contains("e1g1"));
		// The d8 rook covers d1, which the king crosses on the way to c1, so only kingside
		// castling remains.
		assertFalse(attacked.contains("e1c1"));

		// En passant right after the double push only, and its capture removes the pawn.
		g = game("4k3/3p4/8/4P3/8/8/8/4K3 b - - 0 1", "d7d5");
		// Right after d7d5, the e5 pawn may capture en passant on d6.
		assertTrue(g.canMakeMove(cell("e5"), cell("d6")).Possible);
		g.lnAdd(new Move("e5d6"));
		// The d5 pawn is gone, and the pawn capture resets the halfmove clock to 0.
		assertEquals("4k3/8/3P4/8/8/8/8/4K3 b - - 0 2", g.getFen());
		assertArrayEquals(new byte[]{17}, g.getCapturedPieces());
		// With d5 already on the board but no en-passant square in the FEN, the capture is
		// refused.
		assertFalse(game("4k3/8/8/3pP3/8/8/8/4K3 w - - 0 1").canMakeMove(cell("e5"), cell("d6")).Possible);

		// Promotion: formMove marks it, a missing piece becomes a queen, coloured codes are accepted.
		g = game("4k3/1P6/8/8/8/8/8/4K3 w - - 0 1");
		assertTrue(g.formMove(cell("b7"), cell("b8")).isPromotion());
		assertTrue(moves(g).containsAll(Arrays.asList("b7b8q", "b7b8r", "b7b8b", "b7b8n")));
		// Four promotions exist, yet the target cell b8 is listed only once.
		assertArrayEquals(new byte[]{cell("b8")}, g.generateMovesFromCell(cell("b7")));
		MoveWithPiece m = new MoveWithPiece(cell("b7"), cell("b8"), (byte) 2);
		m.setPromotion(true);
		m.PromotionPiece = m.pieceFrom;
		assertEquals("b7b8n", m.toFlashString());
		// The move is added as a knight promotion; deleteMoveCurrentLine then removes it, so
		// formMove can be tried again from the same position.
		g.lnAdd(m);
		assertEquals("1N2k3/8/8/8/8/8/8/4K3 b - - 0 1", g.getFen());
		g.deleteMoveCurrentLine();
		g.lnAdd(g.formMove(cell("b7"), cell("b8")));
		assertEquals("1Q2k3/8/8/8/8/8/8/4K3 b - - 0 1", g.getFen());

		// A pinned bishop cannot leave the line; the pinning rook is shown as the obstacle.
		g = game("4r1k1/8/8/8/8/8/4B3/4K3 w - - 0 1");
		MovePossibility pin = g.canMakeMove(cell("e2"), cell("d3"));
		assertFalse(pin.Possible);
		assertEquals(cell("e8"), pin.AttackFrom);
		// AttackTo is the king on e1 that the rook would reach if the bishop left the file.
		assertEquals(cell("e1"), pin.AttackTo);
		assertEquals(0, g.generateMovesFromCell(cell("e2")).length);
		try {
			// lnAdd refuses the pinned move with an exception whose message names the move.
			g.lnAdd(new Move("e2d3"));
			fail();
		} catch (Game.NativeGamerException e) {
			assertEquals("Illegal move e2d3", e.getMessage());
		}

		// Move counts two plies deep of a position rich in special moves (known value 2039).
		g = game("r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w KQkq - 0 1");
		int count = 0;
		// The first moves are split before the loop. Each one is played, its replies are counted,
		// and it is deleted so that the next starts from the same position.
		for (String mv : g.generateAllMoves().split(" ")) {
			g.lnAdd(new Move(mv));
			count += g.generateAllMoves().split(" ").length;
			g.deleteMoveCurrentLine();
		}
		assertEquals(2039, count);
	}

	@Test
	public void sanEnglishAndNational() {
		Game g = game("6k1/8/8/8/8/8/4K3/R6R w - - 0 1", "a1d1", "g8g7", "h1h4");
		// Rad1 names the file because the h1 rook could also reach d1, since the king stands on
		// e2.
		assertEquals("1. Rad1 Kg7 2. Rh4", g.formPgnMainLine(0, true));
		assertEquals("1. O-O O-O-O", game("r3k3/8/8/8/8/8/8/4K2R w Kq - 0 1", "e1g1", "e8c8").formPgnMainLine(0, true));
		g = game("4k3/8/8/8/8/8/3N1N2/4K3 w - - 0 1", "d2f3", "e8d7", "f2g4", "d7c6", "g4e5", "c6d6", "f3d4");
		// Nge5 names the file because the f3 knight also reaches e5; the + marks the check on the
		// king that has just gone to c6.
		assertEquals("1. Nf3 Kd7 2. Ng4 Kc6 3. Nge5+ Kd6 4. Nd4", g.formPgnMainLine(0, false));
		// Starting index 5 begins at the sixth ply, black's third move, so the text opens with
		// 3....
		assertEquals("3... Kd6 4. Nd4", g.formPgnMainLine(5, false));
		// The letters follow the same order as the English table in the After method, so the
		// knight becomes S.
		Game.setNationalTable("B|S|L|T|D|K|");
		assertEquals("1. Sf3 Kd7 2. Sg4 Kc6 3. Sge5+ Kd6 4. Sd4", g.formPgnMainLine(0, true));
		assertTrue(g.formHTMLPgnOfLastMove().endsWith(">Sd4</span>"));
		// formPgn keeps the English letters even while the national table is set.
		assertTrue(g.formPgn().endsWith("1. Nf3 Kd7 2. Ng4 Kc6 3. Nge5+ Kd6 4. Nd4 *"));
		g = game("4k3/8/8/8/8/8/8/4K3 w - - 0 1");
		// An empty game gives an empty main-line string.
		assertEquals("", g.formPgnMainLine(0, true));
	}

	@Test
	public void pgnRoundTrip() {
		// The PGN holds an escaped quote in a tag, nested variations, a suffix annotation, a NAG
		// and a game comment.
		String pgn = "[Event \"Club \\\"A\\\"\"]\n[White \"Ann\"]\n[Result \"1-0\"]\n\n"
				+ "{Start} 1.e4 e5 (1... c5 {Sicilian} 2. Nf3 (2. c3) 2... d6) 2. Nf3!? Nc6 $2 3. Bb5 1-0";
		Game g = new Game();
		g.loadPgn(pgn);
		assertEquals("Club \"A\"", g.getValueFromHeader("Event"));
		assertEquals("", g.getValueFromHeader("Black"));
		// The main line counts five moves (e4 e5 Nf3 Nc6 Bb5); variations are not counted.
		assertEquals(5, g.getMainLineSize());
		// After loading, the game stands at the end of the main line.
		assertEquals("r1bqkbnr/pppp1ppp/2n5/1B2p3/4P3/5N2/PPPP1PPP/RNBQK2R b KQkq - 3 3", g.getFen());
		// These annotations attach to move id 5, and the saved text shows them after Bb5.
		g.addAntDataType(5, (byte) 4, "+0.35");
		g.addAntDataType(5, (byte) 15, "X a1h8 'a]}%'");
		String saved = g.formPgn();
		// !? is written as $5, and ] } % in the annotation are percent-escaped so they cannot end
		// the tag or the comment.
		assertEquals("{Start} 1. e4 e5 (1... c5 {Sicilian} 2. Nf3 (2. c3) 2... d6) 2. Nf3 $5 Nc6 $2 3. Bb5"
				+ " {[%ant 4 +0.35] [%ant 15 X a1h8 'a%5D%7D%25']} 1-0", saved.substring(saved.lastIndexOf('\n') + 1));
		Game back = new Game();
		back.loadPgn(saved);
		// Saving, loading and saving again gives identical text.
		assertEquals(saved, back.formPgn());
		// The type 4 annotation "+0.35" reads back as 35; a move without one reads as -32768.
		assertEquals(35, back.getAntComputerValue(5));
		assertEquals(Arrays.asList("X a1h8 'a]}%'"), back.getAntDataType(5, (byte) 15));
		assertEquals(-32768, back.getAntComputerValue(4));
		assertEquals("Start", back.formHTMLGameAnnotation());
		assertEquals("1-0", back.formHTMLGameResult());
		String html = back.formHTMLPgn();
		// Each HTML move span carries its id and a GoToPos handler; c5, the first move of the
		// variation, gets id 3.
		assertTrue(html, html.contains("<span id=\"m3\" onclick=\"GoToPos(3)\">c5</span> <span class=\"comment\">Sicilian</span>"));

		// A game from a FEN keeps its start through the header alone.
		Game fen = game("4k3/8/8/8/8/8/4P3/4K3 b - - 0 9", "e8d7");
		Game copy = new Game();
		// The copy is built from the header alone and then the first move, and it still matches
		// the original.
		copy.loadPgn(fen.formPgnHeader());
		copy.lnAdd(fen.getLnMove(0));
		assertEquals(fen.formPgn(), copy.formPgn());
		// Black's first move in the game is numbered from the FEN's move 9.
		assertTrue(copy.formPgn().endsWith("[FEN \"4k3/8/8/8/8/8/4P3/4K3 b - - 0 9\"]\n\n9... Kd7 *"));

		// An illegal king move, an unclosed variation, an unclosed comment and plain text must
		// each throw.
		for (String bad : new String[]{"1. e4 e5 2. Ke3", "1. e4 (", "[Event \"x\"] 1. e4 {open", "hello"})
			try {
				new Game().loadPgn(bad);
				fail(bad);
			} catch (Game.NativeGamerException expected) {
			}
	}

	@Test
	public void moveTreeWalk() {
		Game g = game(new Game().getFen(), "e2e4", "e7e5", "g1f3");
		assertEquals(3, g.getCounter());
		assertTrue(g.isNewMoveAdded());
		// After going back to e4, adding e7e5 again reuses the existing move, so no new move is
		// reported.
		g.lnGoTo(1);
		g.lnAdd(new Move("e7e5"));
		assertFalse(g.isNewMoveAdded());
		assertEquals(3, g.getCurrentLineSize());
		// b1c3 differs from the existing g1f3, so it starts a variation; the line size counts e4
		// e5 b1c3.
		g.lnAdd(new Move("b1c3"));
		assertTrue(g.isNewMoveAdded());
		assertFalse(g.isMainLine());
		assertEquals(3, g.getCurrentLineSize());
		int variation = g.getIdOfCurrentMove();
		g.lnGoTo(2);
		// lnGoTo takes move ids rather than plies: after going to e5, id 9 lands back on the b1c3
		// variation move.
		g.lnGoTo(9);
		assertEquals("b1c3", g.getCurrentMove().toFlashString());

		// pushPosition saves the variation move. The main line is then stepped through ply by ply
		// with goToPosition, and popPosition restores the saved move.
		g.pushPosition();
		g.goToStart();
		assertTrue(g.isMainLine());
		assertTrue(g.getCurrentMove().isNull());
		while (g.getCounter() < g.getMaxCounter())
			g.goToPosition(g.getCounter() + 1);
		assertEquals("g1f3", g.getCurrentMove().toFlashString());
		g.popPosition();
		assertEquals(variation, g.getIdOfCurrentMove());

		// The id just below the variation move is g1f3.
		g.goToMove(variation - 1);
		assertEquals("g1f3", g.getCurrentMove().toFlashString());
		g.goToMove(variation);
		assertEquals(variation, g.getIdOfLastMoveInCurrentLine());
		// Deleting the last move of the variation returns the game to e5 on the main line.
		g.deleteMoveCurrentLine();
		assertEquals(2, g.getCounter());
		assertTrue(g.isMainLine());
		g.goToEnd();
		assertEquals(2, g.getCurrentLineSize());
		assertEquals("e7e5", g.getLnMove(1).toFlashString());
		// An id that holds no annotation gives an empty list.
		assertTrue(g.getAntDataType(7, (byte) 4).isEmpty());
		try {
			// After the deletion the line ends at ply 2, so stepping to ply 3 throws.
			g.goToPosition(3);
			fail();
		} catch (Game.NativeGamerException expected) {
		}
		g.clear();
		assertTrue(g.isEmpty());
	}

	@Test
	public void gameEnds() {
		Game g = game(new Game().getFen(), "f2f3", "e7e5", "g2g4", "d8h4");
		// Fool's mate: white is mated and the game is not counted as a stalemate.
		assertTrue(g.isPlayerMate());
		assertFalse(g.isStalemate());
		assertTrue(game("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1").isStalemate());
		// Bishops on c4 and d3 both stand on light squares and count as a draw; on c4 and d2 their
		// square colours differ, and they do not.
		assertTrue(game("8/8/4k3/8/2b5/3B4/4K3/8 w - - 0 1").isDrawOnMaterial());
		assertFalse(game("8/8/4k3/8/2b5/8/3BK3/8 w - - 0 1").isDrawOnMaterial());
		assertTrue(game("8/8/4k3/8/8/8/3NK3/8 w - - 0 1").isDrawOnMaterial());
		assertFalse(game("8/8/4k3/8/8/8/3PK3/8 w - - 0 1").isDrawOnMaterial());

		g = new Game();
		for (int i = 0; i < 2; i++)
			for (String m : new String[]{"g1f3", "g8f6", "f3g1", "f6g8"})
				g.lnAdd(new Move(m));
		// The start position occurs at ply 0, 4 and 8, which is three times.
		assertTrue(g.isDrawOnRepetition());
		g.lnGoTo(7);
		// Stepping back to id 7 leaves only two occurrences, so there is no draw.
		assertFalse(g.isDrawOnRepetition());

		g = game("4k3/8/8/8/8/8/8/R3K3 w - - 99 80");
		assertFalse(g.isDraw50Moves());
		g.lnAdd(new Move("a1a2"));
		// The rook move brings the halfmove clock from 99 to 100, which is the fifty-move limit.
		assertTrue(g.isDraw50Moves());
	}
}
