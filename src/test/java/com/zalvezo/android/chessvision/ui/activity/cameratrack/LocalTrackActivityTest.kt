/*
 * Tests local two-player tracking through four checks. Moves seen by the camera must be written in
 * the notation, spoken and saved as a Local game. AudioPlayer must call each completion callback
 * even when a clip fails or is queued. A frame that no legal move explains must show the not-found
 * toast. In LocalTrackHolder, taking a move back must wait for the frame being processed. The app
 * and start fields are shared by every test, and track always opens the screen on start before
 * feeding frames.
 */
package com.zalvezo.android.chessvision.ui.activity.cameratrack

import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.os.bundleOf
import com.beldano.android.chessboard.NotationView
import com.beldano.android.sound.AudioPlayer
import com.beldano.gamer.Move
import com.zalvezo.android.chessvision.R
import com.zalvezo.android.chessvision.utils.logging.IGameLogger
import com.zalvezo.android.chessvision.utils.recognition.IGameTracker
import com.zalvezo.android.chessvision.utils.recognition.IGameTrackerProvider
import com.zalvezo.android.chessvision.utils.trackholders.BaseTrackInformer
import com.zalvezo.android.chessvision.utils.trackholders.LocalTrackHolder
import com.zalvezo.gametrack.ui.fragment.IChessGame
import com.zalvezo.gametrack.ui.fragment.LocalGameFragment
import com.zalvezo.gametrack.utils.PositionData
import com.zalvezo.gametrack.utils.gamehistory.GameData
import com.zalvezo.gametrack.utils.gamehistory.GamesDb
import com.zalvezo.gametrack.utils.gamehistory.GamesHistory
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.Collections
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalTrackActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The standard starting position, with white to move.
     */
    private val start = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"

    /** The local game screen as MainActivity opens it after the position check, then the camera showing [fens]. */
    private fun track(vararg fens: String) = TrackGames.open<LocalTrackActivity>(
        Intent(app, LocalTrackActivity::class.java).putExtra("key_fen", start)
            .putExtra("key_local_game_args", bundleOf("key_white_name" to "White", "key_black_name" to "Black")), start)
        .also { TrackGames.show(it, *fens) }

    @Test
    fun movesMadeOverTheBoardAreWrittenSpokenAndTheGameSaved() {
        // Speech is set up before the screen opens, so the screen's move audio uses the shadowed
        // text-to-speech.
        val spoken = TrackGames.speech()
        val positions = TrackGames.positions(start, "e2e4", "e7e5", "g1f3")
        // start comes first and gets 5 frames; each later position gets 3.
        val screen = track(start, *positions.toTypedArray())
        val game = screen.get().supportFragmentManager.findFragmentById(R.id.track_board_preview) as LocalGameFragment
        // The test goes on only when the board has reached the position after Nf3 and three texts
        // have been spoken.
        CameraScreens.waitFor { game.fen == positions.last() && spoken.size == 3 }
        assertEquals(listOf("e2 e4", "e7 e5", "g1 f3"), spoken)
        // The notation view saves its state into a bundle; the moves string is read from it under
        // "key_notation_state" and "moves".
        val nota = Bundle().also { game.requireView().findViewById<NotationView>(R.id.nota).saveNotationState(it, true) }
        val moves = nota.getBundle("key_notation_state")!!.getString("moves")!!
        // Each SAN move must appear between ">" and "<", e.g. ">Nf3<".
        assertTrue(moves, listOf(">e4<", ">e5<", ">Nf3<").all { moves.contains(it) })

        val pgn = game.pgn
        assertTrue(pgn, pgn.contains("1. e4 e5 2. Nf3"))
        // Saving is checked only once the screen has gone through pause, stop and destroy.
        screen.pause().stop().destroy()
        assertEquals(listOf(GameData.Mode.Local), GamesHistory.getInstance(GamesDb(app)).getGamesSet().filter { it.pgn == pgn }.map { it.mode })
    }

    /** A spoken move's sound file [name], of one second, or one the device can't play (corrupt) where not [playable]. */
    private fun clip(name: String, playable: Boolean = true): String {
        // The file's text is just the name; playback depends only on what the shadow media player
        // has registered for this path.
        val file = File(app.filesDir, "$name.mp3").apply { writeText(name) }
        val source = DataSource.toDataSource(file.absolutePath)
        // A playable clip lasts 1000 ms with no preparation delay; an unplayable one makes setting
        // the data source throw IOException("corrupt").
        if (playable) ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(1000, 0))
        else ShadowMediaPlayer.addException(source, IOException("corrupt"))
        return file.absolutePath
    }

    @Test
    fun moveSoundsEachEndEvenWhereOneCannotBePlayed() {
        val player = AudioPlayer()
        val ended = mutableListOf<String>()
        // The callback of a clip that cannot be played runs at once, before the looper is idled.
        player.playAudio(clip("e2e4", playable = false), onComplete = { ended += "e2e4" })
        assertEquals(listOf("e2e4"), ended)

        // a sound started as the one before it ends
        player.playAudio(clip("e7e5"), onComplete = { player.playAudio(clip("g1f3"), onComplete = { ended += "g1f3" }) })
        // Three seconds covers the two back-to-back one-second clips.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(listOf("e2e4", "g1f3"), ended)

        // sounds queued behind one that can't be played
        player.playAudio(clip("b8c6"))
        player.playAudio(AudioPlayer.AudioInfo(clip("f1b5", playable = false), queue = true, onComplete = { ended += "f1b5" }))
        player.playAudio(AudioPlayer.AudioInfo(clip("a7a6"), queue = true, onComplete = { ended += "a7a6" }))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // The failing queued f1b5 still reports, and a7a6 still plays after it.
        assertEquals(listOf("e2e4", "g1f3", "f1b5", "a7a6"), ended)
    }

    @Test
    fun framesMatchingNoMoveShowTheMoveNotFound() {
        TrackGames.speech() // the screen sets the speech rate
        // the e2 pawn lifted off the board
        val lifted = "rnbqkbnr/pppppppp/8/8/8/8/PPPP1PPP/RNBQKBNR w - - 0 1"
        // The position after lifting the pawn cannot be reached by any legal move from start.
        track(start, lifted)
        // The toast text is formatted with the FEN that matched no move.
        CameraScreens.waitFor { ShadowToast.showedToast(app.getString(R.string.game_track_move_not_found, lifted)) }
    }

    @Test
    fun takingAMoveBackWaitsForTheFrameBeingTracked() {
        // Both threads append to this list, so it is synchronized.
        val steps = Collections.synchronizedList(mutableListOf<String>())
        // inFrame shows the tracker has entered the frame; frameDone holds it there until
        // released.
        val inFrame = CountDownLatch(1)
        val frameDone = CountDownLatch(1)
        // putFrameData blocks until frameDone opens and only then records "frame"; reInit records
        // "reInit".
        val tracker = object : IGameTracker<String> {
            override fun putFrameData(frame: String) {
                inFrame.countDown()
                frameDone.await()
                steps += "frame"
            }
            override fun tryRotatedPosition(position: PositionData) {}
            override fun recalibrate() {}
            override fun reInit(fen: String) { steps += "reInit" }
        }
        val game = object : IChessGame {
            override val pgn = ""
            override val fen = start
            override fun dropLastMove() {}
            override fun applyMove(move: Move) {}
        }
        // The holder is built with a no-op informer and logger, the stub game, and a provider that
        // always returns the blocking tracker.
        val holder = LocalTrackHolder(object : BaseTrackInformer {
            override fun showIllegalInfo(info: String) {}
            override fun showTextCantFind(generatedFen: String) {}
            override fun userMove(move: Move, game: IChessGame) {}
            override fun informThatGameFinished(stopCase: String) {}
        }, game, object : IGameLogger<String> {
            override fun getGameStartTime() = 0L
            override fun log(tag: String, msg: Any) {}
            override fun log(frame: String, label: String) {}
            override fun gameFinished() {}
        }, object : IGameTrackerProvider<String> {
            override fun provide(callback: IGameTracker.Callback) = tracker
        })
        val camera = thread { holder.onCameraFrame("frame") }
        // The take-back starts only once the frame is inside the tracker.
        inFrame.await()
        val takeBack = thread { holder.dropLastMove() }
        // The take-back gets 300 ms while the frame is still held; if it did not wait for the
        // frame, "reInit" would be recorded before "frame".
        takeBack.join(300)
        frameDone.countDown()
        camera.join()
        takeBack.join()
        // Only "frame" followed by "reInit" shows that the take-back waited.
        assertEquals(listOf("frame", "reInit"), steps)
    }
}
