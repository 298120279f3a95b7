package com.zalvezo.android.chessvision.ui.activity.cameratrack

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import androidx.work.Configuration
import androidx.work.WorkManager
import com.zalvezo.android.chessvision.R
import com.zalvezo.vision.tools.DrawnBoard
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.imgcodecs.Imgcodecs
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SingleScanActivityTest {
    @Test
    fun scanTapReturnsFenOfBoardInFrames() {
        DrawnBoard.loadLibraries()
        val app = RuntimeEnvironment.getApplication()
        // the activities hand themselves to GameTrackWorkManager, which needs WorkManager (once per JVM)
        runCatching { WorkManager.getInstance(app) }.onFailure {
            WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        // the camera's sensor is landscape: the app turns its frames a quarter clockwise
        val frames = Files.createTempDirectory("frames").toFile()
        val frame = Mat().also { Core.rotate(DrawnBoard.draw(mapOf("c6" to 'b', "d3" to 'w', "e4" to 'w', "f5" to 'b')), it, Core.ROTATE_90_COUNTERCLOCKWISE) }
        Imgcodecs.imwrite(File(frames, "0.png").path, frame)
        System.setProperty("chessvision.camera.dir", frames.path)

        val activity = Robolectric.buildActivity(SingleScanActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.scan_action).performClick()
        val end = System.currentTimeMillis() + 20000
        while (!activity.isFinishing && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("8/8/2p5/5p2/4P3/3P4/8/8 w - - 0 1", shadowOf(activity).resultIntent.getStringExtra("key_fen"))
    }
}
