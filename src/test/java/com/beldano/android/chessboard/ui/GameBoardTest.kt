/*
 * Drives a LocalGameFragment inside a bare AppCompatActivity under Robolectric, then checks the
 * game model and the notation WebView after each action. start builds a fresh activity and
 * fragment for each test. The move extension turns square names into board points, calls
 * tryMakeMove, and drains the main looper so that posted UI work has finished before any assertion
 * runs. The promotion test changes the auto-promote preference between two identical moves. The
 * notation test simulates the page finishing its load before it reads the page's state.
 */
package com.beldano.android.chessboard.ui

import android.app.Application
import android.graphics.Point
import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.beldano.android.chessboard.ChessBoardPreferences
import com.beldano.gamer.Game
import com.zalvezo.android.chessvision.R
import com.zalvezo.gametrack.ui.fragment.IChessFragment
import com.zalvezo.gametrack.ui.fragment.LocalGameFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GameBoardTest {

    /**
     * Host answers every IChessFragment.Callback call with a no-op, and sets the app theme before
     * super.onCreate so AppCompat views inflate with it.
     */
    class Host : AppCompatActivity(), IChessFragment.Callback {
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(R.style.AppTheme)
            super.onCreate(savedInstanceState)
        }
        override fun onFragmentReady() {}
        override fun onGameFinished(stopCase: String) {}
        override fun fixPosition() {}
        override fun takeMoveBack() {}
        override fun hideFragment() {}
    }

    /**
     * Robolectric's paused main looper runs queued work only when asked, so every UI action in
     * these tests is followed by this call.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The board of a game over the board, started at [fen], with moves on the screen allowed. */
    private fun start(fen: String): LocalGameFragment {
        // setup() takes the activity through create, start and resume, so the fragment is
        // committed into a live container.
        val activity = Robolectric.buildActivity(Host::class.java).setup().get()
        val fragment = LocalGameFragment()
        // commitNow attaches the fragment synchronously, so its view exists before startLocalGame
        // runs.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        fragment.startLocalGame(Bundle(), fen)
        fragment.setInteractionEnabled(true)
        idle()
        return fragment
    }

    /** A move on the board as ChessBoardFragment's pointer-up makes it, squares given as "a7". */
    private fun LocalGameFragment.move(from: String, to: String) {
        // Files a..h become x 0..7, and ranks are flipped so that rank 8 is y 0: "a7" gives
        // Point(0, 7 - 6) = Point(0, 1), and "a8" gives Point(0, 0).
        fun point(s: String) = Point(s[0] - 'a', 7 - (s[1] - '1'))
        assertTrue(tryMakeMove(point(from), point(to)))
        idle()
    }

    @Test
    fun promotionAsksForThePieceUnlessAutoPromotionIsOn() {
        val board = start("4k3/P7/8/8/8/8/8/4K3 w - - 0 1")
        board.move("a7", "a8")
        // The number of dialogs shown so far is kept so the second promotion can be shown to open
        // none.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val shown = ShadowDialog.getShownDialogs().size
        // The move is accepted, but the position stays unchanged until a piece is picked in the
        // dialog.
        assertEquals("4k3/P7/8/8/8/8/8/4K3 w - - 0 1", board.game.fen)
        dialog.listView.performItemClick(null, 1, 1) // the rook
        idle()
        assertEquals("a7a8r", board.game.currentMove.toFlashString())

        // The promotion is undone so that the same pawn can promote again with the preference
        // switched on.
        board.takeBack()
        ChessBoardPreferences.putAutoPromote(board.requireContext(), true)
        board.move("a7", "a8")
        // With auto-promotion on, the queen is taken at once and no new dialog appears.
        assertEquals("a7a8q", board.game.currentMove.toFlashString())
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun notationShowsTheMovesAndGoingBackInItMovesTheBoard() {
        val board = start(Game().fen)
        val nota = board.mNotation
        board.move("e2", "e4")
        board.move("e7", "e5")
        // nothing runs on the page before it has loaded
        assertNull(shadowOf(nota).lastEvaluatedJavascript)
        // The page load is simulated here; the notation only becomes visible after this call.
        shadowOf(nota).webViewClient.onPageFinished(nota, "")
        idle()
        assertEquals(View.VISIBLE, nota.visibility)

        // saveNotationState writes a nested bundle under key_notation_state, and its moves entry
        // holds the HTML of the move list.
        val state = Bundle().also { nota.saveNotationState(it, true) }.getBundle("key_notation_state")!!
        val moves = state.getString("moves")!!
        assertTrue(moves, moves.contains(">e4</span>") && moves.contains(">e5</span>"))

        // tapping e4 on the page calls Notation.GoToPos with its id
        val e4 = Regex("id=\"m(\\d+)\"[^>]*>e4<").find(moves)!!.groupValues[1]
        // The page's script bridge is registered under the name Notation; GoToPos is invoked
        // reflectively with the numeric id taken from the span that holds e4.
        val bridge = shadowOf(nota).getJavascriptInterface("Notation")
        bridge.javaClass.getMethod("GoToPos", String::class.java).apply { isAccessible = true }.invoke(bridge, e4)
        idle()
        // The board goes back to the position after 1. e4, and the page receives gameGoToMove with
        // the same id.
        assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1", board.game.fen)
        assertEquals("gameGoToMove($e4)", shadowOf(nota).lastEvaluatedJavascript)
    }
}
