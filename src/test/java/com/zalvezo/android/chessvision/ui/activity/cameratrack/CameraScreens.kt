package com.zalvezo.android.chessvision.ui.activity.cameratrack

import android.Manifest
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import com.zalvezo.android.chessvision.R
import com.zalvezo.android.chessvision.ui.activity.MainActivity
import org.robolectric.Robolectric
import androidx.work.Configuration
import androidx.work.WorkManager
import com.zalvezo.vision.tools.DrawnBoard
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executors
import org.junit.Assert.assertTrue
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.imgcodecs.Imgcodecs
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor

/** What the camera screens find on a device, set up in Robolectric. */
object CameraScreens {
    /** MainActivity after a camera scan of the prepared frames: scan button, scan tap, the result handed back. */
    fun scanFromMain(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.main_button_position).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        val scan = Robolectric.buildActivity(SingleScanActivity::class.java, request.intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        scan.findViewById<View>(R.id.scan_action).performClick()
        waitFor { scan.isFinishing }
        shadowOf(main).receiveResult(request.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        return main
    }

    /** Pieces of a FEN's board as DrawnBoard draws them: square to 'w' or 'b'. */
    fun piecesOf(fen: String) = fen.substringBefore(' ').split('/').flatMapIndexed { row, rank ->
        var col = 0
        rank.mapNotNull { c ->
            if (c.isDigit()) { col += c - '0'; null } else "${'a' + col++}${8 - row}" to if (c.isUpperCase()) 'w' else 'b'
        }
    }.toMap()

    /** [frames] (FENs) become the stand-in camera's images. */
    fun prepare(frames: List<String>) {
        DrawnBoard.loadLibraries()
        System.setProperty("chessvision.server.host", "127.0.0.1")
        val app = RuntimeEnvironment.getApplication()
        // the activities hand themselves to GameTrackWorkManager, which needs WorkManager (once per JVM)
        runCatching { WorkManager.getInstance(app) }.onFailure {
            WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
            .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        showFrames(frames)
    }

    /** Camera images from the next time the camera starts. */
    fun showFrames(frames: List<String>) {
        val dir = Files.createTempDirectory("frames").toFile().apply { deleteOnExit() }
        frames.forEachIndexed { i, fen ->
            // the camera's sensor is landscape: the app turns its frames a quarter clockwise
            val sensorFrame = Mat().also { Core.rotate(DrawnBoard.draw(piecesOf(fen)), it, Core.ROTATE_90_COUNTERCLOCKWISE) }
            Imgcodecs.imwrite(File(dir, "%03d.png".format(i)).apply { deleteOnExit() }.path, sensorFrame)
        }
        System.setProperty("chessvision.camera.dir", dir.path)
    }

    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(condition())
    }
}
