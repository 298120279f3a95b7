package com.zalvezo.android.chessvision.utils.mjpegviewer

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.net.HttpURLConnection
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

/**
 * Cuts the JPEG frames out of a multipart MJPEG stream by their start (FF D8) and end (FF D9)
 * markers, so part headers and boundaries are skipped whatever they hold.
 */
class MjpegInputStream(stream: InputStream, val conn: HttpURLConnection?) {
    val inputStream: InputStream? = BufferedInputStream(stream)

    /**
     * Returns the next frame as RGBA, or null when it does not decode.
     */
    fun readMjpegFrame(): Mat? {
        val jpeg = ByteArrayOutputStream()
        jpeg.write(0xFF)
        jpeg.write(0xD8)
        skipTo(0xD8, null)
        skipTo(0xD9, jpeg)

        val bgr = Imgcodecs.imdecode(MatOfByte(*jpeg.toByteArray()), Imgcodecs.IMREAD_COLOR)
        if (bgr.empty()) return null
        val rgba = Mat()
        Imgproc.cvtColor(bgr, rgba, Imgproc.COLOR_BGR2RGBA)
        bgr.release()
        return rgba
    }

    /**
     * Reads up to and including the marker FF [marker], copying the bytes to [out] if given.
     */
    private fun skipTo(marker: Int, out: ByteArrayOutputStream?) {
        var previous = -1
        while (true) {
            val b = inputStream!!.read()
            if (b < 0) throw EOFException()
            out?.write(b)
            if (previous == 0xFF && b == marker) return
            previous = b
        }
    }
}
