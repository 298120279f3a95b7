/*
 * Camera preview view that reads and adjusts the settings of the legacy Camera held by OpenCV's
 * JavaCameraView. setOptimalResolution sorts the supported preview sizes and reopens the camera
 * with the chosen one. setOptimalFPSRange applies the first frame-rate range the camera reports.
 * Every getter reads mCamera.parameters, so these calls need an open camera.
 */
package com.zalvezo.android.chessvision.ui.view

import android.content.Context
import android.hardware.Camera
import android.util.AttributeSet
import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics

import org.opencv.android.JavaCameraView

class ExtendedCameraView(context: Context, attrs: AttributeSet) : JavaCameraView(context, attrs) {

    fun getViewAngles(): FloatArray {
        return floatArrayOf(mCamera.parameters.horizontalViewAngle, mCamera.parameters.verticalViewAngle)
    }

    fun getResolution(): Camera.Size {
        return mCamera.parameters.previewSize
    }

    fun setResolution(resolution: Camera.Size) {
        // The new size is applied by reconnecting: the camera is closed, mMaxWidth and mMaxHeight
        // become the upper bounds, and connectCamera picks a preview size within them.
        disconnectCamera()
        mMaxHeight = resolution.height
        mMaxWidth = resolution.width
        connectCamera(mMaxWidth, mMaxHeight)
    }

    private fun getResolutionList(): List<Camera.Size> {
        return mCamera.parameters.supportedPreviewSizes
    }

    private fun getFPSRanges(): List<IntArray>? {
        try {
            return mCamera.parameters.supportedPreviewFpsRange
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return null
    }

    private fun setFpsRange(range: IntArray) {
        try {
            val params = mCamera.parameters
            params.setPreviewFpsRange(range[0], range[1])
            mCamera.parameters = params
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Each range is a min/max pair scaled by 1000. The first range is taken without comparing it
     * to the others. An empty list throws at ranges[0], which the catch below records, and the
     * rate stays as it was.
     */
    fun setOptimalFPSRange() {
        try {
            val ranges = getFPSRanges()
            if (ranges != null) {
                for (range in ranges) {
                    Log.d("fpsRanges", "${range[0]}x${range[1]}")
                }

                val range = ranges[0]
                setFpsRange(range)

                Log.d("fpsRange set to", "${range[0]}x${range[1]}")
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    fun setOptimalResolution() {
        // Orders by height descending, with equal heights by width ascending. For example,
        // 1280x960, 1920x1080 and 1440x1080 come out as 1440x1080, 1920x1080, 1280x960.
        val sizes = getResolutionList().sortedWith { lhs, rhs ->
            when {
                //sort sizes by height from largest to smallest, equal heights by width ascending
                lhs.height == rhs.height -> when {
                    lhs.width == rhs.width -> 0
                    lhs.width >= rhs.width -> 1
                    else -> -1
                }
                lhs.height <= rhs.height -> 1
                else -> -1
            }
        }

        for (size in sizes) {
            Log.d("sizes", "${size.width}x${size.height}")
        }

        //choose largest from 4:3 resolutions where width is not bigger than 1920
        var resolution = sizes[0]
        for (size in sizes) {
            if (size.width <= 1920) {
                if (size.height.toFloat() / size.width == 3f / 4f) {
                    resolution = size
                    break
                }
            }
        }

        setResolution(resolution)

        Log.d("resolution set to", "${resolution.width}x${resolution.height}")
    }
}
