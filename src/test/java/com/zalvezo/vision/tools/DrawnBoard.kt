package com.zalvezo.vision.tools

import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

/**
 * Test frames: a board seen from above, rank 8 at the top. The edge squares reach 40 px further out
 * (a frame in their colours), so the crops the recognizer takes past the board edge see the square.
 */
object DrawnBoard {
    const val SQUARE = 70.0
    val ORIGIN = Point(80.0, 200.0)

    fun loadLibraries() {
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME)
        System.loadLibrary("GameTrack")
    }

    private fun grey(v: Double) = Scalar(v, v, v, 255.0)

    /** RGBA frame; [pieces] maps squares such as "e4" to 'w' or 'b' (drawn as white or black discs). */
    fun draw(pieces: Map<String, Char> = emptyMap()): Mat {
        val frame = Mat(960, 720, CvType.CV_8UC4, grey(60.0))
        for (row in 0..7) for (col in 0..7) {
            val x = ORIGIN.x + col * SQUARE
            val y = ORIGIN.y + row * SQUARE
            Imgproc.rectangle(frame, Point(x - if (col == 0) 40 else 0, y - if (row == 0) 40 else 0),
                Point(x + SQUARE - 1 + if (col == 7) 40 else 0, y + SQUARE - 1 + if (row == 7) 40 else 0),
                grey(if ((row + col) % 2 == 0) 170.0 else 90.0), -1)
        }
        pieces.forEach { (square, colour) ->
            val centre = Point(ORIGIN.x + (square[0] - 'a' + 0.5) * SQUARE, ORIGIN.y + ('8' - square[1] + 0.5) * SQUARE)
            Imgproc.circle(frame, centre, (SQUARE / 3).toInt(), grey(if (colour == 'w') 255.0 else 0.0), -1)
        }
        return frame
    }

    /** Image point of lattice corner (col, row), 0..8 from the top left of the board. */
    fun corner(col: Int, row: Int) = Point(ORIGIN.x + col * SQUARE, ORIGIN.y + row * SQUARE)
}
