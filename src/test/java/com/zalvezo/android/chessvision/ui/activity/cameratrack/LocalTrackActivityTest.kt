package com.zalvezo.android.chessvision.ui.activity.cameratrack

import android.app.Application
import android.content.Intent
import androidx.core.os.bundleOf
import com.zalvezo.android.chessvision.R
import com.zalvezo.android.chessvision.sound.VisionMoveAudio
import com.zalvezo.android.chessvision.sound.VisionTTS
import com.zalvezo.gametrack.ui.fragment.LocalGameFragment
import java.util.Locale
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalTrackActivityTest {
    /** The 32 pieces of the start position as white and black discs, less [moved], plus [added]. */
    private fun board(moved: String? = null, added: String? = null) =
        (listOf('1', '2').flatMap { r -> ('a'..'h').map { "$it$r" to 'w' } } +
            listOf('7', '8').flatMap { r -> ('a'..'h').map { "$it$r" to 'b' } })
            .toMap().minus(listOfNotNull(moved)) + listOfNotNull(added?.let { it to 'w' })

    @Test
    fun moveMadeOverTheBoardReachesTheGame() {
        // as ApplicationEx sets them up
        VisionMoveAudio.init(RuntimeEnvironment.getApplication())
        VisionTTS.init(RuntimeEnvironment.getApplication(), Locale.ENGLISH)
        CameraScreens.prepare(List(10) { board() } + List(10) { board(moved = "e2", added = "e4") })
        val intent = Intent(RuntimeEnvironment.getApplication(), LocalTrackActivity::class.java)
            .putExtra("key_fen", "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1")
            .putExtra("key_local_game_args", bundleOf("key_white_name" to "White", "key_black_name" to "Black"))
        val activity = Robolectric.buildActivity(LocalTrackActivity::class.java, intent).setup().get()
        val game = activity.supportFragmentManager.findFragmentById(R.id.track_board_preview) as LocalGameFragment
        CameraScreens.waitFor { game.fen.startsWith("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b") }
    }
}
