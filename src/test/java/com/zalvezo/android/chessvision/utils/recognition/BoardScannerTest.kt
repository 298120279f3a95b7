package com.zalvezo.android.chessvision.utils.recognition

import android.app.Application
import com.zalvezo.vision.tensorflow.base.IModelProvider
import com.zalvezo.vision.tensorflow.models.ChessClassifierQuantGray
import com.zalvezo.vision.tools.DrawnBoard
import com.zalvezo.vision.tools.IGravityInformer
import java.io.File
import java.io.FileInputStream
import java.nio.channels.FileChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BoardScannerTest {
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
    fun scanTurnsCapturedFrameIntoFen() {
        var fen: String? = null
        // gravity straight down onto the middle of the board
        val gravity = object : IGravityInformer {
            override fun getGravityDeviation(width: Int, height: Int) = Point(DrawnBoard.corner(4, 4).x, DrawnBoard.corner(4, 4).y)
        }
        val scanner = BoardScanner(gravity, object : BoardScanner.Callback {
            override fun onBoardSuccessfulScan(boardData: String) {
                fen = boardData
            }
        }, classifier)
        val pieces = mapOf("c6" to 'b', "d3" to 'w', "e4" to 'w', "f5" to 'b')

        scanner.putFrame(DrawnBoard.draw(pieces), false)
        assertNull(fen)
        scanner.putFrame(DrawnBoard.draw(pieces), true)
        assertEquals("8/8/2p5/5p2/4P3/3P4/8/8 w - - 0 1", fen)
    }
}
