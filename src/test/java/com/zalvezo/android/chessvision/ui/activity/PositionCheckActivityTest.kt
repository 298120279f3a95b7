/*
 * Exercises the position check screen built through its IntentBuilder. The tests cover when Start
 * and Analyse become enabled, what result or engine intent each produces, how a rotation is
 * reported, and that the user's edits survive recreation. open keeps the ActivityController in a
 * field so that a test can recreate the same screen later; each call replaces it.
 */
package com.zalvezo.android.chessvision.ui.activity

import android.app.Activity
import android.app.Application
import android.view.View
import com.zalvezo.android.chessvision.R
import com.zalvezo.android.chessvision.ui.activity.cameratrack.CameraScreens
import com.zalvezo.gametrack.ui.fragment.BasePositionCheckFragment.Mode
import com.beldano.android.utils.ClipboardUtils
import com.beldano.gamer.Game
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PositionCheckActivityTest {
    private lateinit var controller: ActivityController<PositionCheckActivity>

    /**
     * allRoque defaults to false, so only the castling case asks the screen to turn on all
     * castling rights.
     */
    private fun open(mode: Mode, fen: String, allRoque: Boolean = false): PositionCheckActivity {
        CameraScreens.prepare(emptyList())
        val intent = PositionCheckActivity.IntentBuilder(RuntimeEnvironment.getApplication())
            .setEnableReport(true).setMode(mode).setFen(fen).setEnableAllRoque(allRoque).build()
        // Kept so that controller.recreate() acts on the screen opened most recently.
        controller = Robolectric.buildActivity(PositionCheckActivity::class.java, intent).setup()
        return controller.get()
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun startAndAnalyseNeedLegalPosition() {
        // a scan without kings
        val game = open(Mode.FOR_GAME, "8/8/2p5/5p2/4P3/3P4/8/8 w - - 0 1")
        // Four pawns and no kings do not make a legal position, so Start stays disabled.
        assertFalse(game.findViewById<View>(R.id.preview_start).isEnabled)
        // The menu's initial position replaces the scanned board and enables Start.
        shadowOf(game).clickMenuItem(R.id.action_set_initial_position)
        assertTrue(game.findViewById<View>(R.id.preview_start).isEnabled)
        game.click(R.id.preview_start)
        assertEquals(Activity.RESULT_OK, shadowOf(game).resultCode)
        assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq -", shadowOf(game).resultIntent.getStringExtra("key_fen"))
        // A default of -1 tells a missing extra apart from zero rotations.
        assertEquals(0, shadowOf(game).resultIntent.getIntExtra("key_rotations", -1))

        val analysis = open(Mode.FOR_ANALYSE, "8/8/2p5/5p2/4P3/3P4/8/8 w - - 0 1")
        assertFalse(analysis.findViewById<View>(R.id.preview_analyse).isEnabled)
        // Importing a position from the clipboard that has both kings enables Analyse.
        ClipboardUtils.copyPlainText(analysis, "k7/8/8/8/8/8/8/7K b - - 0 1")
        analysis.click(R.id.tool_import_clipboard)
        assertTrue(analysis.findViewById<View>(R.id.preview_analyse).isEnabled)
        analysis.click(R.id.preview_analyse)
        val engine = shadowOf(analysis).nextStartedActivity
        assertEquals(EngineActivity::class.java.name, engine.component!!.className)
        assertTrue(engine.getBooleanExtra("key_analyse_game", false))
        // The engine receives a PGN rather than a FEN, and loading that PGN must give back the
        // same placement with black to move.
        assertTrue(Game().apply { loadPgn(engine.getStringExtra("game_pgn")!!) }.fen.startsWith("k7/8/8/8/8/8/8/7K b - -"))
    }

    @Test
    fun leftPressTurnsCounterClockwiseAndCountsThreeQuarterTurns() {
        val activity = open(Mode.FOR_GAME, "k7/8/8/8/8/8/8/7K w - - 0 1")
        // One left press turns the board a quarter counter-clockwise: the king on a8 moves to a1
        // and the one on h1 moves to h8, which matches the expected FEN.
        activity.click(R.id.preview_rotate_left)
        activity.click(R.id.preview_start)
        assertEquals("7K/8/8/8/8/8/8/k7 w - -", shadowOf(activity).resultIntent.getStringExtra("key_fen"))
        // One counter-clockwise quarter turn is reported as 3, as if counted in clockwise quarter
        // turns.
        assertEquals(3, shadowOf(activity).resultIntent.getIntExtra("key_rotations", -1))
    }

    @Test
    fun recreatedScreenKeepsTheUsersEdits() {
        // castling turned on by the screen, then white's short castling turned off by the user
        open(Mode.FOR_GAME, "r3k2r/8/8/8/8/8/8/R3K2R w - - 0 1", allRoque = true).click(R.id.tool_set_roque_white_short)
        // recreate destroys the activity and rebuilds it from its saved state, so the edit has to
        // survive through that state.
        val castling = controller.recreate().get()
        castling.click(R.id.preview_start)
        assertEquals("r3k2r/8/8/8/8/8/8/R3K2R w Qkq -", shadowOf(castling).resultIntent.getStringExtra("key_fen"))

        open(Mode.FOR_GAME, "k7/8/8/8/8/8/8/7K w - - 0 1").click(R.id.preview_rotate_left)
        // The rotation must also survive recreation and give the same FEN and count as without it.
        val turned = controller.recreate().get()
        turned.click(R.id.preview_start)
        assertEquals("7K/8/8/8/8/8/8/k7 w - -", shadowOf(turned).resultIntent.getStringExtra("key_fen"))
        assertEquals(3, shadowOf(turned).resultIntent.getIntExtra("key_rotations", -1))
    }
}
