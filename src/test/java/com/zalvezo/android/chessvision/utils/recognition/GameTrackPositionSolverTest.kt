/*
 * Checks that GameTrackPositionSolver, backed by the native GameTrack library loaded once before
 * the tests, turns successive board placements into moves. Each putPosition call compares a
 * placement with the solver's current game. A change that one move explains gives an AppliedMove,
 * written as from and to squares, and moves currentPosition on. A change that no single move
 * explains gives CantFindMove and leaves the game as it was. Castling is recognised from the king
 * and rook squares and reported as the king's move.
 */
package com.zalvezo.android.chessvision.utils.recognition

import android.app.Application
import com.zalvezo.gametrack.utils.PositionData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GameTrackPositionSolverTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun load() = System.loadLibrary("GameTrack")
    }

    /**
     * Fails unless the result is an AppliedMove that is not also an ImpossibleMove, then gives its
     * move as from and to squares, such as e2e4.
     */
    private fun applied(result: IGamePositionSolver.SolverResult): String {
        assertTrue(result is IGamePositionSolver.AppliedMove && result !is IGamePositionSolver.ImpossibleMove)
        return (result as IGamePositionSolver.AppliedMove).move.toFlashString()
    }

    @Test
    fun findsMovesFromSuccessivePositionsAndReportsUnknownOne() {
        // The game starts from the standard initial FEN with white to move; the later positions
        // are given as the placement field only.
        val solver = GameTrackPositionSolver("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", 0)
        val afterE4 = PositionData("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR")
        assertEquals("e2e4", applied(solver.putPosition(afterE4)))
        assertEquals(afterE4, solver.currentPosition)

        // two black pieces moved at once: no move explains it, and the game stays as it was
        val twoMoved = "rnbqkb1r/pppp1ppp/5n2/4p3/4P3/8/PPPP1PPP/RNBQKBNR"
        val result = solver.putPosition(PositionData(twoMoved))
        assertFalse(result is IGamePositionSolver.NullMove)
        // CantFindMove carries the FEN it was asked about, and only its placement field, before
        // the first space, is compared.
        assertEquals(twoMoved, (result as IGamePositionSolver.CantFindMove).inputFen.substringBefore(' '))
        assertEquals(afterE4, solver.currentPosition)
    }

    @Test
    fun findsCastlingFromKingAndRookSquares() {
        val solver = GameTrackPositionSolver("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1", 0)
        assertEquals("e1g1", applied(solver.putPosition(PositionData("r3k2r/8/8/8/8/8/8/R4RK1"))))
        // This placement follows from the one before, so it is black's turn: king e8 to c8 and
        // rook a8 to d8 is queenside castling.
        assertEquals("e8c8", applied(solver.putPosition(PositionData("2kr3r/8/8/8/8/8/8/R4RK1"))))
    }
}
