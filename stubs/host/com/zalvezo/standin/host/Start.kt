// Stands in for Android as the app's host (README "Start"): a device starting the app, under Robolectric.
package com.zalvezo.standin.host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.beldano.android.chessboard.engine.BundledEngine
import com.zalvezo.android.chessvision.AppStartRunner
import com.zalvezo.android.chessvision.ScreenIntents
import com.zalvezo.android.chessvision.ui.activity.cameratrack.CameraScreens
import com.zalvezo.standin.StandInServer
import java.io.File
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder

/** Starts the app (ApplicationEx from the manifest, then MainActivity or the activity named by -Dstart.activity). */
@RunWith(AppStartRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-hdpi", shadows = [HostSurfaceView::class])
class Start {
    companion object {
        /** Runs before ApplicationEx is made, so its start-up messages reach the servers. */
        @BeforeClass @JvmStatic
        fun servers() {
            // the servers offer one network: a copy of the app's own model
            val models = File("target/start/models").apply { mkdirs() }
            File("src/main/assets/chess_classifier_128_quant_gray.tflite").copyTo(File(models, "stand-in.tflite"), true)
            runCatching { StandInServer.start(models, File("target/start/uploads")) }.onFailure { println("stand-in servers already running? $it") }
            System.setProperty("chessvision.server.host", "127.0.0.1")
        }
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // an accelerometer, the camera permission and camera frames of the start position drawn, unless a folder is named
        val cameraDir = System.getProperty("chessvision.camera.dir")
        CameraScreens.prepare(listOf(ScreenIntents.START_FEN))
        cameraDir?.let { System.setProperty("chessvision.camera.dir", it) }
        // the bundled engine: Debian's stockfish in the app's native library folder
        BundledEngine.link(app)

        val intent = ScreenIntents.intent(app, System.getProperty("start.activity") ?: "MainActivity")
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        val sensors = app.getSystemService(SensorManager::class.java)
        // the phone level over the board: gravity straight through the lens
        val level = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), floatArrayOf(0f, 0f, 9.81f))
        val decor = activity.window.decorView
        repeat(60) {
            shadowOf(sensors).sendSensorEventToListeners(level.setTimestamp(System.nanoTime()).build())
            // a laid-out SurfaceView gets its surface
            for (view in views(decor).filterIsInstance<SurfaceView>().filter { it.width > 0 }) {
                val surface = Shadow.extract<HostSurfaceView>(view).surface
                if (surface.frame != null) continue
                surface.frame = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                surface.callbacks.forEach { it.surfaceCreated(surface); it.surfaceChanged(surface, PixelFormat.RGBA_8888, view.width, view.height) }
            }
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }

        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        for (view in views(decor).filterIsInstance<SurfaceView>().filter { it.isShown }) {
            val at = IntArray(2).also { view.getLocationInWindow(it) }
            Shadow.extract<HostSurfaceView>(view).surface.frame?.let { canvas.drawBitmap(it, at[0].toFloat(), at[1].toFloat(), null) }
        }
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.javaClass.simpleName}: target/screen.png (${decor.width}x${decor.height})")
        views(decor).filter { it is TextView && it.isShown && it.text.isNotBlank() && it.getGlobalVisibleRect(Rect()) }
            .forEach { println((it as TextView).text) }
    }

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
}
