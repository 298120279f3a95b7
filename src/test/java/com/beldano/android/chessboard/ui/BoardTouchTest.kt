/*
 * Checks ChessBoardFragment's board under Robolectric with native graphics: tap-tap moves, the
 * last-move highlight as drawn pixels, and whether the timer that cycles marker sets ends along
 * with the fragment. The init block adds the fragment, creates the panel's surface at 640 by 640
 * for 80 px squares and sets the examine color. tap sends a down and an up at a square's centre,
 * then idles the main looper so posted work has run before a test reads the game.
 */
package com.beldano.android.chessboard.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MotionEvent
import androidx.appcompat.app.AppCompatActivity
import com.beldano.android.chessboard.ChessBoard
import com.beldano.android.chessboard.ChessPanel
import com.beldano.android.chessboardlibrary.R
import com.beldano.gamer.PlayerColor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BoardTouchTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val fragment = ChessBoardFragment()
    private val panel: ChessPanel

    init {
        // commitNow builds the fragment's view at once, so the panel can be found on the next
        // line.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        panel = activity.findViewById(R.id.board_panel)
        // No surface exists under Robolectric: create it by hand, 80 px per square.
        panel.surfaceCreated(panel.holder)
        panel.surfaceChanged(panel.holder, 0, 640, 640)
        fragment.setColor(PlayerColor.examine)
    }

    private fun tap(square: String) {
        val x = (square[0] - 'a') * 80 + 40f
        val y = ('8' - square[1]) * 80 + 40f
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Only the placement field of the FEN is compared, so side to move and the counters play no
     * part.
     */
    private fun position() = fragment.game.fen.substringBefore(' ')

    @Test
    fun tapTapPlaysLegalMoveAndRefusesIllegalOne() {
        tap("e2")
        // e2 to e5 is not a legal pawn move, so the start position must stay.
        tap("e5")
        assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR", position())
        tap("e2")
        tap("e4")
        assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR", position())
    }

    @Test
    fun lastMoveMarkerMarksBothSquaresOfTheMove() {
        tap("e2")
        tap("e4")
        // The panel draws nothing without a surface, so its board is drawn here.
        val thread = ChessPanel::class.java.getDeclaredField("mThread").apply { isAccessible = true }.get(panel)
        val board = thread.javaClass.getDeclaredField("mBoard").apply { isAccessible = true }.get(thread) as ChessBoard
        val bitmap = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888)
        board.render(Canvas(bitmap))
        // Reads the centre of a square; for e2 that is (4 * 80 + 40, 6 * 80 + 40) = (360, 520).
        fun pixel(square: String) = bitmap.getPixel((square[0] - 'a') * 80 + 40, ('8' - square[1]) * 80 + 40)
        // e2 and e6 are empty light squares, e3 and c3 empty dark ones; only e2 and e4 are marked.
        assertNotEquals(pixel("e6"), pixel("e2"))
        assertEquals(pixel("c3"), pixel("e3"))
        // (323, 323) lies in the top-left corner of e4, away from the pawn drawn at its centre,
        // and must not have the plain light colour.
        assertNotEquals(pixel("e6"), bitmap.getPixel(4 * 80 + 3, 4 * 80 + 3))
    }

    @Test
    fun markerCycleEndsWithTheBoardView() {
        // two marker sets on the shown position cycle on a timer thread
        fragment.game.addAntDataType(fragment.game.counter, 15, "X Ge2e4")
        fragment.game.addAntDataType(fragment.game.counter, 15, "X Rd7d5")
        // Threads alive before the refresh, so the cycle's new thread is found by difference.
        val before = Thread.getAllStackTraces().keys
        fragment.refreshBoard()
        // java.util.Timer names its threads "Timer-" plus a number.
        val cycle = (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Timer") }
        assertEquals(1, cycle.size)
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        // Waits at most 2 s for the timer thread to end after the fragment is removed.
        cycle.single().join(2000)
        assertFalse(cycle.single().isAlive)
    }
}
