/*
 * Tests how error reports go from the device to the test server. The server runs for the whole
 * class; before each test the uploads are cleared and the app's singletons are rebuilt, and after
 * it they are dropped. A camera-scan report sent from the position check dialog must arrive as a
 * JSON file and a PNG file and leave the cache. A gallery failure reported while the server is
 * down must stay pending and be recorded as a failed upload until the next app start. Sending
 * again must cancel the uploads still waiting.
 */
package com.zalvezo.android.chessvision.utils.logging

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.zalvezo.android.chessvision.R
import com.zalvezo.android.chessvision.ui.activity.MainActivity
import com.zalvezo.android.chessvision.ui.activity.MainActivityTest
import com.zalvezo.android.chessvision.ui.activity.PositionCheckActivity
import com.zalvezo.android.chessvision.ui.activity.cameratrack.CameraScreens
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Scalar
import org.opencv.imgcodecs.Imgcodecs
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ErrorReportTest {
    companion object {
        /**
         * The server is started once for all tests.
         */
        @BeforeClass @JvmStatic fun startServer() = ServerJobs.startServer()
        @AfterClass @JvmStatic fun stopServer() = ServerJobs.stopServer()
    }

    private val app get() = RuntimeEnvironment.getApplication()
    /** The report files waiting on the device, and those the server got. */
    private val pending get() = File(app.cacheDir, "error_fen").list()?.toList().orEmpty()
    /**
     * received is sorted, and it is empty while the uploads folder does not exist.
     */
    private val received get() = File(ServerJobs.uploads, "errors").listFiles()?.sorted().orEmpty()
    /**
     * single makes the test fail unless exactly one JSON file was received.
     */
    private fun receivedJson() = JSONObject(received.single { it.name.endsWith(".json") }.readText())
    private fun receivedImage() = received.single { it.name.endsWith(".png") }.readBytes()

    @Before
    fun setUp() {
        // Clearing the uploads makes received count only this test's files.
        ServerJobs.uploads.deleteRecursively()
        ServerJobs.freshProcess()
    }

    @After
    fun tearDown() = ServerJobs.dropProcess()

    @Test
    fun reportOfACameraScanReachesTheServerAndIsDeleted() {
        CameraScreens.prepare(listOf("8/8/2p5/5p2/4P3/3P4/8/8"))
        val main = CameraScreens.scanFromMain()
        // The position check screen is built from the intent that main started.
        val check = Robolectric.buildActivity(PositionCheckActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        check.findViewById<View>(R.id.preview_send_error).performClick()
        // Idling the main looper lets the preview dialog be shown before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = check.supportFragmentManager.findFragmentByTag("dialog_log_preview") as DialogFragment
        dialog.requireView().findViewById<View>(R.id.log_preview_send).performClick()

        // The image and the JSON must both arrive, and nothing may remain in the cache folder.
        CameraScreens.waitFor { received.size == 2 && pending.isEmpty() }
        assertEquals("8/8/2p5/5p2/4P3/3P4/8/8 w - - 0 1", receivedJson().getString("generated_fen"))
        // the board's four corners
        assertEquals(4, receivedJson().getString("transform").count { it == '{' })
        // A PNG begins with the byte 0x89 followed by "PNG", so the first four bytes end with
        // "PNG".
        assertTrue(receivedImage().copyOf(4).decodeToString().endsWith("PNG"))
    }

    @Test
    fun galleryScanFailureReportWaitsForTheServerUntilTheNextStart() {
        // No camera frames are prepared; the board must come from the gallery photo.
        CameraScreens.prepare(emptyList())
        // a photo without a board
        Imgcodecs.imwrite(MainActivityTest.photo.path, Mat(960, 720, CvType.CV_8UC4, Scalar(60.0, 60.0, 60.0, 255.0)))
        // The photos provider is registered under the media store authority, so the picked Uri is
        // answered by it.
        Robolectric.buildContentProvider(MainActivityTest.Photos::class.java).create(ProviderInfo().apply { authority = MediaStore.AUTHORITY })
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // The server is stopped, so the upload fails and its files stay pending.
        ServerJobs.stopServer()

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.main_button_gallery).performClick()
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")))
        val failed = app.getSharedPreferences(app.getString(R.string.pref_key_failed_uploads_tag_set), 0)
        // A non-empty set of failed upload tags shows the failure was recorded.
        CameraScreens.waitFor { failed.getStringSet(app.getString(R.string.pref_key_failed_uploads_tag_set), null).orEmpty().isNotEmpty() }
        // Two files wait: the image and its JSON.
        assertEquals(2, pending.size)

        ServerJobs.startServer()
        ServerJobs.freshProcess()
        // Only a fresh process and app start, with the server running again, send the pending
        // report.
        ServerJobs.startApp()
        CameraScreens.waitFor { received.size == 2 && pending.isEmpty() }
        assertEquals("Can't detect board from image", receivedJson().getString("user_fen"))
    }

    @Test
    fun sendingAllAgainCancelsTheUploadsStillWaiting() {
        // the uploads wait: their work is held, not run
        val config = Configuration.Builder().setExecutor { }.build()
        // Its executor drops every task, so enqueued upload work stays unfinished.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor)))
        // The image and the JSON share one base name.
        File(app.cacheDir, "error_fen").apply { mkdirs() }.let { dir ->
            File(dir, "1_0.0_9.8.png").writeText("png")
            File(dir, "1_0.0_9.8.json").writeText("{}")
        }
        // two starts
        repeat(2) {
            GameTrackWorkManager.sendMessage(app, 1)
            // Each send is processed by running the work thread before the next send.
            ServerJobs.idleWorkThread()
        }
        val uploads = WorkManager.getInstance(app).getWorkInfosByTag(ErrorUploader::class.java.name).get()
        // Only one unfinished upload remains, so the second send replaced the first.
        assertEquals(1, uploads.count { !it.state.isFinished })
    }
}
