/*
 * Drives an engine game screen under Robolectric, with the player taking white. The camera shows
 * the player's e4, and the engine's reply must then appear in the move label and be spoken. A
 * different black move on the board must make the reply be spoken again, and the engine's own move
 * must then be accepted. The list from TrackGames.speech records every spoken text in order, so
 * its size marks each step. The game must finally be saved to history in Engine mode.
 */
package com.zalvezo.android.chessvision.ui.activity.cameratrack

import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.beldano.android.chessboard.engine.BundledEngine
import com.beldano.android.chessboard.utils.ChessUtils
import com.beldano.gamer.PlayerColor
import com.zalvezo.android.chessvision.R
import com.zalvezo.gametrack.ui.fragment.EngineGameFragment
import com.zalvezo.gametrack.utils.gamehistory.GameData
import com.zalvezo.gametrack.utils.gamehistory.GamesDb
import com.zalvezo.gametrack.utils.gamehistory.GamesHistory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EngineTrackActivityTest {
    @Test
    fun engineMoveIsShownAndSpokenRepeatedAfterAnotherMoveAndAcceptedWhenMadeOverTheBoard() {
        val app = RuntimeEnvironment.getApplication()
        val spoken = TrackGames.speech()
        BundledEngine.link(app)
        val start = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"
        // One move gives one position, so single() yields the FEN after 1. e4.
        val e4 = TrackGames.positions(start, "e2e4").single()
        // the parameters the game dialog gives for its lowest level, the player taking white
        val args = ChessUtils.formEngineBundle(playSide = PlayerColor.white, playMode = true, engineElo = 800, engineTime = 200, engineDepth = 1)
        val screen = TrackGames.open<EngineTrackActivity>(Intent(app, EngineTrackActivity::class.java)
            .putExtra("key_fen", start).putExtra("key_engine_game_args", args), start)
        val game = screen.get().supportFragmentManager.findFragmentById(R.id.track_board_preview) as EngineGameFragment
        val moveText = screen.get().findViewById<TextView>(R.id.engine_track_input_engine_move)

        // once the engine has started, the player's e4 goes to it; its reply is shown and spoken
        CameraScreens.waitFor { game.isUserMove }
        // show pauses and resumes the camera, then feeds start for 5 frames and e4 for 3.
        TrackGames.show(screen, start, e4)
        // Two texts are expected: the player's "e2 e4" and the engine's reply.
        CameraScreens.waitFor { spoken.size == 2 }
        // Spoken moves put a space between the squares, e.g. "e7 e5", and the label wants "e7e5".
        val reply = spoken[1].replace(" ", "")
        assertEquals(app.getString(R.string.engine_track_input_engine_move, reply), moveText.text.toString())

        // on the board another black move first (the reply is said again), then the engine's (accepted)
        val other = TrackGames.positions(e4, if (reply == "a7a6") "h7h6" else "a7a6").single()
        // The wrong move is a7a6, or h7h6 if the engine chose a7a6, so it always differs from the
        // reply; game.fen, the position after the reply, follows it.
        TrackGames.show(screen, e4, other, game.fen)
        // The four texts are "e2 e4", the reply, the repeated reply and the acceptance text.
        CameraScreens.waitFor { spoken.size == 4 }
        assertEquals(listOf("e2 e4", spoken[1], spoken[1], app.getString(R.string.engine_track_on_move_accepted)), spoken)
        assertEquals(View.GONE, moveText.visibility)

        // The PGN is read before the screen is destroyed, and history is then searched by it.
        val pgn = game.pgn
        screen.pause().stop().destroy()
        // Exactly one saved game has this PGN, and its mode is Engine.
        assertEquals(listOf(GameData.Mode.Engine), GamesHistory.getInstance(GamesDb(app)).getGamesSet().filter { it.pgn == pgn }.map { it.mode })
    }
}
