/*
 * Drives PositionSetupManager through its tool buttons and board touches, and checks the FENs it
 * reports through BoardHistoryRepresentation.Callback, in order. The init block hosts a manager in
 * a ViewStub. It then creates the board panel's surface at 640 by 640 so that touch can turn a
 * square name into the centre pixel of that square. Every callback call lands in fens, including
 * the one a manager makes when it is created, so each expected list starts with the initial
 * position.
 */
package com.beldano.android.chessboard.positionsetup

import android.app.Application
import android.view.MotionEvent
import android.view.ViewStub
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.beldano.android.chessboard.ChessPanel
import com.beldano.android.chessboard.positionsetup.board.BoardHistoryRepresentation
import com.beldano.android.chessboardlibrary.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PositionSetupManagerTest {
    private val fens = mutableListOf<String>()
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val panel: ChessPanel
    private val callback = object : BoardHistoryRepresentation.Callback {
        override fun onFenChanged(fen: String) {
            fens.add(fen)
        }
    }

    init {
        val stub = ViewStub(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(stub) })
        // Mode 0 reports plain FENs; the first one it reports holds only the two kings.
        PositionSetupManager(stub, null, R.layout.widget_positionsetup, activity, callback, 0)
        panel = activity.findViewById(R.id.board_panel)
        // No surface exists under Robolectric: create it by hand, 80 px per square.
        panel.surfaceCreated(panel.holder)
        panel.surfaceChanged(panel.holder, 0, 640, 640)
    }

    private fun touch(action: Int, square: String) {
        // Example: d4 gives x = 3 * 80 + 40 = 280 and y = 4 * 80 + 40 = 200, because y counts down
        // from rank 8 at the top.
        val x = (square[0] - 'a') * 80 + 40f
        val y = ('8' - square[1]) * 80 + 40f
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    }

    private fun tap(square: String) {
        touch(MotionEvent.ACTION_DOWN, square)
        touch(MotionEvent.ACTION_UP, square)
    }

    private fun click(id: Int) = activity.findViewById<android.view.View>(id).performClick()

    @Test
    fun toolsPlaceMoveAndDeletePiecesWithUndoAndRedo() {
        click(R.id.tool_wq)
        tap("d4")
        click(R.id.tool_move)
        touch(MotionEvent.ACTION_DOWN, "d4")
        // Only the drop is reported: the expected list has no FEN with the queen on e4.
        touch(MotionEvent.ACTION_MOVE, "e4")
        touch(MotionEvent.ACTION_MOVE, "e5")
        touch(MotionEvent.ACTION_UP, "e5")
        click(R.id.tool_delete)
        tap("e1")
        // Each undo and redo reports the position it restores, so these three clicks add three
        // entries to the list.
        click(R.id.tool_undo)
        click(R.id.tool_undo)
        click(R.id.tool_redo)
        assertEquals(listOf(
            "4k3/8/8/8/8/8/8/4K3 w - -",
            "4k3/8/8/8/3Q4/8/8/4K3 w - -",
            "4k3/8/8/4Q3/8/8/8/4K3 w - -",
            "4k3/8/8/4Q3/8/8/8/8 w - -",
            "4k3/8/8/4Q3/8/8/8/4K3 w - -",
            "4k3/8/8/8/3Q4/8/8/4K3 w - -",
            "4k3/8/8/4Q3/8/8/8/4K3 w - -"), fens)
    }

    @Test
    fun cellTokenPositionsLoadAgainAfterAPieceIsPlaced() {
        // mode 2 writes a position as 64 "piece&cell" tokens; its first real piece switches it to mode 3
        val stub = ViewStub(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(stub) })
        fens.clear()
        val manager = PositionSetupManager(stub, null, R.layout.widget_positionsetup, activity, callback, 2)
        // single also checks that creating the manager reported exactly one position.
        val empty = fens.single()
        // Only the token for cell 27 changes, so the two positions differ by that single piece.
        val queen = empty.split(" ").joinToString(" ") { if (it == "no&27") "wq&27" else it }
        manager.setFen(queen)
        manager.setFen(empty)
        // The empty position must come back in the same token form after placing a piece has
        // switched the mode.
        assertEquals(listOf(empty, queen, empty), fens)
    }
}
