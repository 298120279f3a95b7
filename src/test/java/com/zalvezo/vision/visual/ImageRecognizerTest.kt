package com.zalvezo.vision.visual

import android.app.Application
import com.zalvezo.android.chessvision.utils.VisionUtils
import com.zalvezo.gametrack.utils.PositionDataAdapter
import com.zalvezo.vision.tensorflow.base.IModelProvider
import com.zalvezo.vision.tensorflow.models.ChessClassifierQuantGray
import com.zalvezo.vision.tools.DrawnBoard
import com.zalvezo.vision.tools.VisionAdapter
import java.io.File
import java.io.FileInputStream
import java.nio.channels.FileChannel
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Mat
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ImageRecognizerTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun load() = DrawnBoard.loadLibraries()
    }

    private val classifier = ChessClassifierQuantGray.tryCreate(object : IModelProvider {
        override val model = File.createTempFile("model", ".tflite").let {
            it.deleteOnExit()
            it.writeBytes(ByteArray(1))
            FileInputStream(it).channel.map(FileChannel.MapMode.READ_ONLY, 0, 1)
        }
    })!!

    @Test
    fun galleryPhotoGivesFenOfPieces() {
        // a photo with alpha, read and recognized the way MainActivity reads a gallery pick
        val photo = File.createTempFile("board", ".png").apply { deleteOnExit() }
        Imgcodecs.imwrite(photo.path, DrawnBoard.draw(mapOf("c6" to 'b', "d3" to 'w', "e4" to 'w', "f5" to 'b')))
        val image = VisionUtils.getImage(photo.path)
        val gray = Mat().also { Imgproc.cvtColor(image, it, Imgproc.COLOR_RGBA2GRAY) }
        val result = ImageRecognizer<ImageRecognizer.ImageScannerData>(classifier).tryRecognize(ImageRecognizer.ImageScannerData(image, VisionAdapter.detect(gray)!!))
        assertEquals("8/8/2p5/5p2/4P3/3P4/8/8 w - - 0 1", PositionDataAdapter.generateFen(result.positionData, true))
    }
}
