/*
 * Tests the download of recognition networks. Each network is served as a "<version>.tflite" file
 * whose modification time is its release date, together with a "<version>.txt" file holding its
 * "improved" text. After an app start and an idle work thread, the download screen must list the
 * versions newest first and then Preinstalled, and clicking a row must select the model used. A
 * malformed list, or a network the server has no file for, must install nothing.
 */
package com.zalvezo.android.chessvision.utils.logging

import android.app.Application
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalvezo.android.chessvision.R
import com.zalvezo.android.chessvision.ui.activity.NetworkDownloadActivity
import com.zalvezo.vision.tensorflow.modelprovider.AndroidChessModelProvider
import com.zalvezo.vision.tools.NetworkManager
import java.io.File
import java.text.SimpleDateFormat
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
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
class NetworkUpdateTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() = ServerJobs.startServer()
        @AfterClass @JvmStatic fun stopServer() = ServerJobs.stopServer()
    }

    /** A network on the server, released on [date] (dd.MM.yyyy), its "improved" text [improved]. */
    private fun serve(version: String, date: String, improved: String = "stand-in model") {
        File(ServerJobs.models, "$version.tflite").apply {
            // The content names the version, so the loaded model shows which one was chosen.
            writeText("model $version")
            // The release date is stored as the file's modification time.
            setLastModified(SimpleDateFormat("dd.MM.yyyy").parse(date)!!.time)
        }
        File(ServerJobs.models, "$version.txt").writeText(improved)
    }

    @Before
    fun setUp() {
        // Emptying the models folder makes each test serve only the networks it adds.
        ServerJobs.models.listFiles()!!.forEach { it.delete() }
        ServerJobs.freshProcess()
    }

    @After
    fun tearDown() = ServerJobs.dropProcess()

    @Test
    fun networksOfTheServerAreInstalledAtStartListedNewestFirstAndTheChosenOneIsUsed() {
        serve("v1", "01.03.2022")
        serve("v2", "01.05.2023")
        ServerJobs.startApp()
        val app = RuntimeEnvironment.getApplication()
        // Running the work thread carries out the downloads queued by the start.
        ServerJobs.idleWorkThread()

        val activity = Robolectric.buildActivity(NetworkDownloadActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.engine_download_available_list)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        // v2 (2023) comes before v1 (2022), and the preinstalled network comes last.
        assertEquals(listOf("Version v2", "Version v1", "Preinstalled"),
            rows.map { it.findViewById<TextView>(R.id.item_version_text).text.toString() })
        // rows[1] is v1, the older network.
        rows[1].performClick()
        val model = AndroidChessModelProvider.tryCreate(app)!!.model
        // The model buffer holds "model v1", so the clicked network is the one in use.
        assertEquals("model v1", ByteArray(model.remaining()).also { model.get(it) }.decodeToString())
    }

    @Test
    fun malformedListInstallsNothing() {
        serve("v1", "01.03.2022")
        // the improved text breaks its line: a size that is no number
        serve("v2", "01.05.2023", improved = "faster||size > many")
        ServerJobs.startApp()
        val app = RuntimeEnvironment.getApplication()
        ServerJobs.idleWorkThread()
        // Only "default" remains: v1 is not installed either, although its own entry is well
        // formed.
        assertEquals(listOf("default"), NetworkManager.getInstance(app).getAvailableNetworks().map { it.version })
        assertEquals(null, NetworkManager.getInstance(app).findNetworkFile("v1"))
    }

    @Test
    fun networkTheServerDoesNotServeIsNotInstalled() {
        ServerJobs.startApp()
        val app = RuntimeEnvironment.getApplication()
        // listed, but its download answered 404
        GameTrackWorkManager.sendMessage(app, 0x14, obj = NetworkManager.NetworkInfo("v3", "01.05.2023", "stand-in model", 9, false))
        ServerJobs.idleWorkThread()
        assertEquals(listOf("default"), NetworkManager.getInstance(app).getAvailableNetworks().map { it.version })
        // No file is kept for the version that failed to download.
        assertEquals(null, NetworkManager.getInstance(app).findNetworkFile("v3"))
    }
}
