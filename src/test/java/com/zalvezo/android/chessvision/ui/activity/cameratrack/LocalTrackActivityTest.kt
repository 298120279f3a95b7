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
    @Test
    fun moveMadeOverTheBoardReachesTheGame() {
        // as ApplicationEx sets them up
        VisionMoveAudio.init(RuntimeEnvironment.getApplication())
        VisionTTS.init(RuntimeEnvironment.getApplication(), Locale.ENGLISH)
        val start = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"
        CameraScreens.prepare(List(10) { start } + List(10) { "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR" })
        val intent = Intent(RuntimeEnvironment.getApplication(), LocalTrackActivity::class.java)
            .putExtra("key_fen", start)
            .putExtra("key_local_game_args", bundleOf("key_white_name" to "White", "key_black_name" to "Black"))
        val activity = Robolectric.buildActivity(LocalTrackActivity::class.java, intent).setup().get()
        val game = activity.supportFragmentManager.findFragmentById(R.id.track_board_preview) as LocalGameFragment
        CameraScreens.waitFor { game.fen.startsWith("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b") }
    }
}
