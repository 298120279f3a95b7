/*
 * Plays 1. e4 Ke7 2. Ke2 through camera frames on a local game screen, then destroys the screen.
 * The game's log must then reach the server as exactly one zip, and the local log folder must end
 * up empty. The zip's log.txt must hold the used move e1e2, and the zip must include at least one
 * PNG frame. As in the other server tests, the server runs for the whole class and the app's
 * singletons are rebuilt for each test.
 */
package com.zalvezo.android.chessvision.utils.logging

import android.app.Application
import android.content.Intent
import androidx.core.os.bundleOf
import com.zalvezo.android.chessvision.R
import com.zalvezo.android.chessvision.ui.activity.cameratrack.CameraScreens
import com.zalvezo.android.chessvision.ui.activity.cameratrack.LocalTrackActivity
import com.zalvezo.gametrack.ui.fragment.LocalGameFragment
import java.io.File
import java.util.zip.ZipFile
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GameLogTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() = ServerJobs.startServer()
        @AfterClass @JvmStatic fun stopServer() = ServerJobs.stopServer()
    }

    @Before
    fun setUp() {
        ServerJobs.uploads.deleteRecursively()
        ServerJobs.freshProcess()
    }

    @After
    fun tearDown() = ServerJobs.dropProcess()

    @Test
    fun logOfATrackedGameArrivesAsOneZipAndIsDeletedLocally() {
        // The app is started before the game, so its work thread exists to send the log.
        ServerJobs.startApp()
        // 1. e4 Ke7 2. Ke2: the tracker keeps a frame of every third move
        CameraScreens.prepare(listOf("4k3/8/8/8/8/8/4P3/4K3", "4k3/8/8/8/4P3/8/8/4K3", "8/4k3/8/8/4P3/8/8/4K3",
            "8/4k3/8/8/4P3/8/4K3/8").flatMap { List(10) { _ -> it } })
        // The starting FEN matches the first frame, with white to move.
        val intent = Intent(RuntimeEnvironment.getApplication(), LocalTrackActivity::class.java)
            .putExtra("key_fen", "4k3/8/8/8/8/8/4P3/4K3 w - - 0 1")
            .putExtra("key_local_game_args", bundleOf("key_white_name" to "White", "key_black_name" to "Black"))
        val track = Robolectric.buildActivity(LocalTrackActivity::class.java, intent).setup()
        val game = track.get().supportFragmentManager.findFragmentById(R.id.track_board_preview) as LocalGameFragment
        // The game ends at the position after Ke2 with black to move ("b").
        CameraScreens.waitFor { game.fen.startsWith("8/4k3/8/8/4P3/8/4K3/8 b") }
        // Destroying the screen finishes the game, and its log is sent after that.
        track.pause().stop().destroy()

        val logs = File(RuntimeEnvironment.getApplication().cacheDir, "played_games_log")
        val received = File(ServerJobs.uploads, "games")
        // One received file and an empty local folder show the log was uploaded and then deleted.
        CameraScreens.waitFor { received.list().orEmpty().size == 1 && logs.list().orEmpty().isEmpty() }
        val entries = ZipFile(received.listFiles()!!.single()).use { zip ->
            zip.entries().toList().associate { it.name to zip.getInputStream(it).readBytes().decodeToString() }
        }
        // The move line follows the MOVE_USED tag after a newline.
        assertTrue(entries.getValue("log.txt").contains("MOVE_USED\ne1e2"))
        assertTrue(entries.keys.any { it.endsWith(".png") })
    }
}
