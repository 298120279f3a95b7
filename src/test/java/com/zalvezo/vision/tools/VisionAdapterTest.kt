package com.zalvezo.vision.tools

import android.app.Application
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
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VisionAdapterTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun load() = DrawnBoard.loadLibraries()
    }

    private fun gray(frame: Mat) = Mat().also { Imgproc.cvtColor(frame, it, Imgproc.COLOR_RGBA2GRAY) }

    @Test
    fun detectFindsInnerCornersOfDrawnBoard() {
        val found = VisionAdapter.detect(gray(DrawnBoard.draw(mapOf("e4" to 'w', "c6" to 'b'))))!!.mat.toArray()
        // inner 6x6 block: top left, bottom left, bottom right, top right
        val expected = listOf(DrawnBoard.corner(1, 1), DrawnBoard.corner(1, 7), DrawnBoard.corner(7, 7), DrawnBoard.corner(7, 1))
        assertEquals(4, found.size)
        expected.zip(found).forEach { (e, f) ->
            assertEquals(e.x, f.x, 2.0)
            assertEquals(e.y, f.y, 2.0)
        }
    }

    @Test
    fun detectGivesNullForBlankImage() {
        assertNull(VisionAdapter.detect(gray(Mat(960, 720, CvType.CV_8UC4, Scalar(128.0, 128.0, 128.0, 255.0)))))
    }
}
