/*
 * Contract for receiving each decoded MJPEG frame as an OpenCV Mat.
 */
package com.zalvezo.android.chessvision.utils.mjpegviewer

import org.opencv.core.Mat

interface MjpegCallback {
    fun onFrameReady(mat: Mat)
}
