/*
 * Reads an MJPEG stream from a network host into a FrameParser. The stream starts in the
 * constructor, so building the holder starts it. The first frame only triggers onCameraReady, and
 * later frames are forwarded. pause and resume do nothing, and destroy stops the view.
 */
package com.zalvezo.android.chessvision.utils.cameraprovider

import com.zalvezo.android.chessvision.utils.logging.IpHolder
import com.zalvezo.android.chessvision.utils.mjpegviewer.MjpegView

import org.opencv.core.Mat

class NetworkCameraHolder(data: Data): FrameStreamProvider.FrameStreamer,
    MjpegView.Callback {
    data class Data(val callback: FrameStreamProvider.FrameParser,
                    val view: MjpegView): FrameStreamProvider.RequestData()
    private val callback = data.callback
    private val view = data.view
    /**
     * Guarded by the lock in onCameraFrame, so exactly one frame is consumed as the readiness
     * signal.
     */
    private var firstFrame = true

    init {
        view.start("http://${IpHolder.host("192.168.1.72")}:2378",  this)
    }

    override fun pause() {
    }

    override fun resume() {
    }

    override fun destroy() {
        view.stop()
    }

    override fun getCameraAngles(): FloatArray {
        // A fixed pair is returned regardless of what the stream delivers.
        return floatArrayOf(62.5841f, 50.1601f)
    }


    override fun onCameraFrame(frame: Mat) {
        // Serializes frame handling on this holder so the readiness switch and parser calls never
        // overlap.
        synchronized(this){
            if(firstFrame){
                firstFrame = false
                callback.onCameraReady()
            }
            else {
                callback.onCameraFrame(frame)
            }
        }
    }
}
