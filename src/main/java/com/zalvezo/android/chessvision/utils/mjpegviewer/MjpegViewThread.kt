/*
 * A background thread reads frames from an MJPEG stream, hands each decoded Mat to the callback,
 * converts it to a bitmap and paints it onto the surface. setInputStream must run before start,
 * because it supplies the stream and sets the run flag; without it the loop exits at once.
 * SetViewSize may be called from another thread and shares the surface holder's lock with the
 * layout and drawing steps. The destination rectangle is recomputed only when the frame size, view
 * size or display mode differs from the values last used. Shutdown comes from stopRun or a read
 * IOException, and the stream is released in both cases.
 */
package com.zalvezo.android.chessvision.utils.mjpegviewer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.Log
import android.view.SurfaceHolder
import android.view.View
import java.io.IOException
import org.opencv.android.Utils
import org.opencv.core.Mat

class MjpegViewThread(private val mSurfaceHolder: SurfaceHolder, view: View, callback: MjpegCallback) : Thread() {
    private val mCallback: MjpegCallback
    /**
     * Loop condition: set only by setInputStream, cleared by stopRun or by an IOException while
     * reading.
     */
    private var mRun = false
    private var mInputStream: MjpegInputStream? = null
    private var destRect: Rect
    private var dispWidth: Int
    private var dispHeight: Int
    private var prevdispWidth: Int
    private var prevdispHeight: Int
    private var imgBackWidth = 0
    private var imgBackHeight = 0
    /**
     * Starting at 0 makes the first non-empty frame trigger a layout computation.
     */
    private var previmgBackWidth = 0
    private var previmgBackHeight = 0
    // 1: fit the whole frame inside the view; any other value crops the frame to fill the view
    private var displayMode = 1
    private var prevdisplayMode = 1
    /**
     * Null means the whole bitmap is the source.
     */
    private var destSrc: Rect? = null
    private val bgColor: Paint
    private var imgBack: Bitmap? = null
    /**
     * Disconnecting and closing the stream makes a blocked read in run fail, so the loop can reach
     * its exit check.
     */
    fun stopRun() {
        mRun = false
        try {
            if (mInputStream != null && mInputStream!!.conn != null) mInputStream!!.conn!!.disconnect()
        } catch (e: Exception) {
        }
        try {
            if (mInputStream != null && mInputStream!!.inputStream != null) mInputStream!!.inputStream!!.close()
        } catch (e: Exception) {
        }
        interrupt()
    }

    /**
     * The new size takes effect on the next frame, when run compares it with the previous display
     * size.
     */
    fun SetViewSize(width: Int, height: Int) {
        synchronized(mSurfaceHolder) {
            dispWidth = width
            dispHeight = height
        }
    }

    /**
     * Fit example: view 1080x1920, frame 640x480, ratio 1.333, destHeight 810 fits under 1920, so
     * destWidth is 1080, dtop 960-405 = 555, giving Rect(0, 555, 1080, 1365).
     */
    private fun UpdateDestRect(imageWidth: Int, imageHeight: Int) {
        if (displayMode == 1) {
            val image_ratio = imageWidth.toFloat() / imageHeight
            var destHeight = (dispWidth / image_ratio).toInt()
            val destWidth: Int
            if (destHeight > dispHeight) {
                destWidth = (dispHeight * image_ratio).toInt()
                destHeight = dispHeight
            } else {
                destWidth = dispWidth
            }
            val dleft = dispWidth / 2 - destWidth / 2
            val dtop = dispHeight / 2 - destHeight / 2
            destRect = Rect(
                dleft,
                dtop,
                destWidth + dleft,
                destHeight + dtop
            )
            destSrc = null
        } else {
            // Crop example: view 1080x1920 gives dispRatio 0.5625; frame 640x480 gives fitHeight
            // about 1137.8, so houtput stays 480, woutput is 270 and destSrc is Rect(0, 0, 270,
            // 480), stretched over the whole view.
            val dispRatio = dispWidth.toFloat() / dispHeight
            val imageHeightF = imageHeight.toFloat()
            val imageWidthF = imageWidth.toFloat()
            val fitHeight = imageWidthF / dispRatio
            val houtput = if (imageHeightF > fitHeight) imageHeightF / dispRatio else imageHeightF
            val woutput = dispRatio * houtput
            val sleft = if (imageHeightF > fitHeight) (imageWidthF - woutput) / 2 else 0f
            val stop = if (!(imageHeightF > fitHeight)) (imageHeightF - houtput) / 2 else 0f
            destRect = Rect(0, 0, dispWidth, dispHeight)
            destSrc = Rect(
                sleft.toInt(),
                stop.toInt(),
                woutput.toInt(),
                houtput.toInt()
            )
        }
    }

    fun setInputStream(mis: MjpegInputStream?) {
        mInputStream = mis
        mRun = true
    }

    override fun run() {
        var c: Canvas?
        while (mRun) {
            try {
                // A null frame skips the callback, layout and drawing for this pass.
                val frame = mInputStream!!.readMjpegFrame()?: continue
                // Runs on this reading thread, before the bitmap conversion.
                mCallback.onFrameReady(frame)
                val bm = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888)
                Utils.matToBitmap(frame, bm)
                imgBack = bm
                imgBackWidth = imgBack!!.width
                imgBackHeight = imgBack!!.height
                if (imgBack != null) synchronized(mSurfaceHolder) {
                    // Only one branch runs per frame: if the frame and view sizes both change,
                    // prevdispWidth stays old, so the next frame recomputes again.
                    if (imgBackWidth != previmgBackWidth || imgBackHeight != previmgBackHeight) {
                        UpdateDestRect(imgBack!!.width, imgBack!!.height)
                        previmgBackHeight = imgBackHeight
                        previmgBackWidth = imgBackWidth
                    } else if (dispWidth != prevdispWidth || dispHeight != prevdispHeight) {
                        UpdateDestRect(imgBack!!.width, imgBack!!.height)
                        prevdispWidth = dispWidth
                        prevdispHeight = dispHeight
                    } else if (displayMode != prevdisplayMode) {
                        UpdateDestRect(imgBack!!.width, imgBack!!.height)
                        prevdisplayMode = displayMode
                    }
                }
            } catch (e: IOException) {
                // The stream ended or the network dropped: the loop ends after this pass.
                mRun = false
            } catch (e: Exception) { }
            // Drawing also follows a failed read, so the last good bitmap is redrawn; before any
            // frame arrives, imgBack is null and nothing is drawn.
            c = null
            try {
                // lockCanvas may return null when the surface is not ready; that pass then draws
                // nothing.
                c = mSurfaceHolder.lockCanvas()
                synchronized(mSurfaceHolder) {
                    if (c != null && imgBack != null) {
                        // The black fill covers the bars that fit mode leaves around the image.
                        c!!.drawRect(
                            0f,
                            0f,
                            c!!.width.toFloat(),
                            c!!.height.toFloat(),
                            bgColor
                        )
                        c!!.drawBitmap(imgBack!!, destSrc, destRect, null)
                        Log.d("MJPEGviewThread", "DrawBitmap")
                    }
                }
            } finally {
                // In finally so the canvas is posted even if drawing throws.
                if (c != null) mSurfaceHolder.unlockCanvasAndPost(c)
            }
        }
        // Repeats stopRun's cleanup so the stream is also released when the loop ends through an
        // IOException.
        try {
            if (mInputStream != null && mInputStream!!.conn != null) mInputStream!!.conn!!.disconnect()
        } catch (e: Exception) {
        }
        try {
            if (mInputStream != null && mInputStream!!.inputStream != null) mInputStream!!.inputStream!!.close()
        } catch (e: Exception) {
        }
    }

    init {
        mCallback = callback
        // View size is 0 before layout; surface callbacks later supply the real size.
        dispWidth = view.width
        dispHeight = view.height
        prevdispWidth = dispWidth
        prevdispHeight = dispHeight
        destRect = Rect(0, 0, dispWidth, dispHeight)
        bgColor = Paint()
        bgColor.style = Paint.Style.FILL
        bgColor.setARGB(255, 0, 0, 0)
    }
}
