package com.zalvezo.android.chessvision.utils.mjpegviewer

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.net.HttpURLConnection
import java.net.URL
import org.opencv.core.Mat

/**
 * A subclass of a regular Android [SurfaceView] that implements
 * the [SurfaceHolder.Callback] interface to act as an
 * MJPEG client.
 */
class MjpegView(context: Context?, attrs: AttributeSet?) : SurfaceView(context, attrs), SurfaceHolder.Callback {
    private var readingThread: MjpegViewThread? = null
    private lateinit var callback: Callback

    /**
     * Only valid after start(); readingThread is null otherwise and the !! throws.
     */
    fun stop() {
        readingThread!!.stopRun()
        readingThread = null
    }

    /**
     * Open a connection to the given URL in a new thread and start
     * reading MJPEG frames from it.
     * @param url The URL of the MJPEG stream.
     * @param cb Receives every decoded frame.
     */
    fun start(url: String, cb: Callback) {
        callback = cb
        val frameCallback = object : MjpegCallback {
            override fun onFrameReady(mat: Mat) {
                callback.onCameraFrame(mat)
            }
        }
        // Created before the connection opens so surface size callbacks have a thread to forward
        // to while connecting.
        readingThread = MjpegViewThread(holder, this, frameCallback)
        // Network I/O is not allowed on the Android main thread, so the connection is opened here.
        val t = Thread(Runnable {
            var conn: HttpURLConnection? = null
            try {
                conn = URL(url).openConnection() as HttpURLConnection
                // Connect and each read give up after 5 s.
                conn.setConnectTimeout(5000)
                conn.setReadTimeout(5000)
                val mis = MjpegInputStream(conn.getInputStream(), conn)
                readingThread!!.setInputStream(mis)
                // Reading starts only once the stream is open; any failure is swallowed and no
                // frames ever arrive, and a connection already opened is closed.
                readingThread!!.start()
            } catch (e: Exception) {
                conn?.disconnect()
            }
        })
        t.start()
    }

    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int
    ) {
        readingThread!!.SetViewSize(width, height)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // These are the view's own width and height, not holder parameters.
        readingThread!!.SetViewSize(width, height)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
    }

    interface Callback {
        fun onCameraFrame(mat: Mat)
    }

    // constructor
    init {
        // register our interest in hearing about changes to our surface
        val holder = getHolder()
        holder.addCallback(this)
        keepScreenOn = true
    }
}
