/*
 * Checks ChessClassifierQuantGray on synthetic 128 by 128 crops. An empty square must classify as
 * ee, a light disc as a white piece and a dark disc as a black one, on both a light and a dark
 * square. The dark square is also given a light strip along its top, as from the square above, and
 * the strip must not change the answer. OpenCV's native library is loaded once before the tests,
 * and the classifier is built as a field from a one-byte model file.
 */
package com.zalvezo.vision.tensorflow.models

import android.app.Application
import com.zalvezo.vision.tensorflow.base.IModelProvider
import java.io.File
import java.io.FileInputStream
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChessClassifierQuantGrayTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun loadOpenCv() = System.loadLibrary(Core.NATIVE_LIBRARY_NAME)
    }

    /**
     * tryCreate can give null, hence the !!. The model is a temp file that is mapped read-only and
     * deleted when the JVM exits.
     */
    private val classifier = ChessClassifierQuantGray.tryCreate(object : IModelProvider {
        override val model: MappedByteBuffer = File.createTempFile("model", ".tflite").let {
            it.deleteOnExit()
            it.writeBytes(ByteArray(1))
            FileInputStream(it).channel.map(FileChannel.MapMode.READ_ONLY, 0, 1)
        }
    })!!

    /**
     * The four-channel scalar matches the CV_8UC4 mats below, with alpha kept fully opaque.
     */
    private fun grey(v: Double) = Scalar(v, v, v, 255.0)

    /** A 128 px crop of a square of grey [square]; [neighbour]: the square above fills the top 28 rows. */
    private fun crop(square: Double, piece: Double?, neighbour: Double? = null): String {
        val mat = Mat(128, 128, CvType.CV_8UC4, grey(square))
        // A thickness of -1 fills the shape, so the strip covers rows 0 to 27 across the full
        // width.
        neighbour?.let { Imgproc.rectangle(mat, Point(0.0, 0.0), Point(127.0, 27.0), grey(it), -1) }
        // This is a filled disc of radius 28 at the centre, so it spans 56 of the 128 pixels
        // across.
        piece?.let { Imgproc.circle(mat, Point(64.0, 64.0), 28, grey(it), -1) }
        // Takes the head of the queue that classify returns; in the tests below the first
        // character of its key is the piece colour.
        return classifier.classify(mat).poll()!!.key
    }

    @Test
    fun classifiesEmptySquaresAndPieceColours() {
        assertEquals("ee", crop(200.0, null))
        assertEquals("ee", crop(90.0, null, neighbour = 200.0))
        assertEquals('w', crop(200.0, 235.0)[0])
        assertEquals('w', crop(90.0, 235.0, neighbour = 200.0)[0])
        assertEquals('b', crop(200.0, 40.0)[0])
        assertEquals('b', crop(90.0, 40.0, neighbour = 200.0)[0])
    }
}
