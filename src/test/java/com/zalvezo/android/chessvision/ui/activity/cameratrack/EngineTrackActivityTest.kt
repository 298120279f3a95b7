package com.zalvezo.android.chessvision.ui.activity.cameratrack

import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.beldano.android.chessboard.utils.ChessUtils
import com.beldano.gamer.PlayerColor
import com.zalvezo.android.chessvision.R
import com.zalvezo.android.chessvision.sound.VisionMoveAudio
import com.zalvezo.android.chessvision.sound.VisionTTS
import com.zalvezo.gametrack.ui.fragment.EngineGameFragment
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Locale
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EngineTrackActivityTest {
    @Test
    fun engineMoveIsShownThenAcceptedWhenMadeOverTheBoard() {
        val app = RuntimeEnvironment.getApplication()
        // as ApplicationEx sets them up, and Debian's stockfish as the bundled engine
        VisionMoveAudio.init(app)
        VisionTTS.init(app, Locale.ENGLISH)
        val engine = File(app.applicationInfo.nativeLibraryDir ?: File(app.dataDir, "lib").path, "libstockfish11.so")
        app.applicationInfo.nativeLibraryDir = engine.parent
        engine.parentFile!!.mkdirs()
        Files.deleteIfExists(engine.toPath())
        Files.createSymbolicLink(engine.toPath(), Paths.get("/usr/games/stockfish"))

        val start = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"
        CameraScreens.prepare(List(10) { start } + List(10) { "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR" })
        // the parameters the game dialog gives for its lowest level, the player taking white
        val args = ChessUtils.formEngineBundle(playSide = PlayerColor.white, playMode = true, engineElo = 800, engineTime = 200, engineDepth = 1)
        val intent = Intent(app, EngineTrackActivity::class.java).putExtra("key_fen", start).putExtra("key_engine_game_args", args)
        val controller = Robolectric.buildActivity(EngineTrackActivity::class.java, intent).setup()
        val activity = controller.get()
        val game = activity.supportFragmentManager.findFragmentById(R.id.track_board_preview) as EngineGameFragment
        val moveText = activity.findViewById<TextView>(R.id.engine_track_input_engine_move)

        // the player's e4 goes to the engine, whose reply is shown for the player to make
        CameraScreens.waitFor { moveText.visibility == View.VISIBLE && game.fen.contains(" w ") }
        val reply = game.fen
        CameraScreens.showFrames(List(10) { reply })
        controller.pause().resume()
        CameraScreens.waitFor { moveText.visibility == View.GONE }
    }
}
