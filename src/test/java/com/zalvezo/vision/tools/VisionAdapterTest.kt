/*
 * Checks VisionAdapter and AndroidOnImageGravityPointer against frames drawn by DrawnBoard and
 * against readings sent through Robolectric's sensor shadows. Board detection must return four
 * inner lattice corners in a fixed order, each within 2 px, and must give null on a uniform image.
 * The gravity pointer must turn an accelerometer reading into a point on the image: here, the
 * middle of the top edge for a tilt of half its view angle.
 */
package com.zalvezo.vision.tools

import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VisionAdapterTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun load() = DrawnBoard.loadLibraries()
    }

    /**
     * detect is given a single-channel image, so the drawn RGBA frame is converted first.
     */
    private fun gray(frame: Mat) = Mat().also { Imgproc.cvtColor(frame, it, Imgproc.COLOR_RGBA2GRAY) }

    @Test
    fun detectFindsInnerCornersOfDrawnBoard() {
        // In pixels, corner(1,1) is (150, 270) and corner(7,7) is (570, 690), from the origin (80,
        // 200) and 70 px squares.
        val found = VisionAdapter.detect(gray(DrawnBoard.draw(mapOf("e4" to 'w', "c6" to 'b'))))!!.mat.toArray()
        // inner 6x6 block: top left, bottom left, bottom right, top right
        val expected = listOf(DrawnBoard.corner(1, 1), DrawnBoard.corner(1, 7), DrawnBoard.corner(7, 7), DrawnBoard.corner(7, 1))
        assertEquals(4, found.size)
        // zip pairs the points by position, so the corners must come back in the listed order, not
        // just as the same set.
        expected.zip(found).forEach { (e, f) ->
            assertEquals(e.x, f.x, 2.0)
            assertEquals(e.y, f.y, 2.0)
        }
    }

    @Test
    fun detectGivesNullForBlankImage() {
        // The frame is the same size as a drawn one but one flat grey, so it has no corners to
        // find.
        assertNull(VisionAdapter.detect(gray(Mat(960, 720, CvType.CV_8UC4, Scalar(128.0, 128.0, 128.0, 255.0)))))
    }

    @Test
    fun gravityPointFollowsTheTiltOfItsReading() {
        val app = RuntimeEnvironment.getApplication()
        val sensors = app.getSystemService(SensorManager::class.java)
        // The accelerometer is registered with the shadow so that getDefaultSensor finds one, both
        // for the pointer and for the event below.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val pointer = AndroidOnImageGravityPointer.tryCreate(app, floatArrayOf(60f, 60f))!!
        // tilted 30 degrees along the first axis: gravity at the image's edge for a 60 degree view
        val tilted = floatArrayOf(-4.905f, 0f, 8.4957f)
        // The pointer was created first, so its listener is already registered when this event is
        // delivered.
        shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), tilted).setTimestamp(1L).build())
        // For a 1000 by 1000 image, the point stays at the centre across (500) and moves to the
        // top edge (0), each within 1 px.
        val point = pointer.getGravityDeviation(1000, 1000)
        assertEquals(500.0, point.x, 1.0)
        assertEquals(0.0, point.y, 1.0)
    }
}
