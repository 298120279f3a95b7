/*
 * Drives the device camera through an OpenCV camera bridge view. resume checks the camera
 * permission, loads OpenCV, and enables the view through loaderCallback. Once the view starts,
 * onCameraViewStarted records the view angles, tunes resolution and frame rate, and signals
 * readiness. Each frame is then rotated and passed to the FrameParser, and the Mat it returns goes
 * back to the bridge view. getCameraAngles works only after the view has started.
 */
package com.zalvezo.android.chessvision.utils.cameraprovider

import android.app.Activity
import android.content.pm.PackageManager
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.zalvezo.android.chessvision.ui.view.ExtendedCameraView

import org.opencv.android.BaseLoaderCallback
import org.opencv.android.CameraBridgeViewBase
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.core.Core
import org.opencv.core.Mat

class NativeCameraHolder(data: Data) : CameraBridgeViewBase.CvCameraViewListener2,
    FrameStreamProvider.FrameStreamer {
    companion object{
        private val REQUIRED_PERMISSIONS = arrayOf("android.permission.CAMERA")
    }

    data class Data(val callback: FrameStreamProvider.FrameParser,
                    val cameraView: ExtendedCameraView,
                    val activity: Activity): FrameStreamProvider.RequestData()
    /**
     * Set only in onCameraViewStarted; reading it earlier through getCameraAngles throws
     * UninitializedPropertyAccessException.
     */
    lateinit var cameraViewAngles:FloatArray
    private val callback = data.callback
    private val cameraView = data.cameraView
    private val activity = data.activity

    override fun pause() {
        cameraView.disableView()
    }

    override fun resume() {
        // Without permission, a request is issued and nothing starts, so the camera comes up only
        // on a later resume once permission is granted.
        if(checkPermissions()){
            if (!OpenCVLoader.initDebug()) {
                Log.d(
                    "CameraProvider",
                    "Internal OpenCV library not found. Using OpenCV Manager for initialization"
                )
                // Asynchronous loading reports back through loaderCallback, so the view is enabled
                // later, when the manager connects.
                OpenCVLoader.initAsync(
                    "4.3.0",
                    activity, loaderCallback
                )
            } else {
                Log.d(
                    "CameraProvider",
                    "OpenCV library found inside package. Using it!"
                )
                // Calls the callback directly with SUCCESS so the bundled-library path shares the
                // enable logic with the async path.
                loaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
            }
        }
    }

    override fun destroy() {
        cameraView.disableView()
    }

    /**
     * Declared after activity, so the activity passed to BaseLoaderCallback is already
     * initialized.
     */
    private val loaderCallback: BaseLoaderCallback = object : BaseLoaderCallback(activity) {
        override fun onManagerConnected(status: Int) {
            when (status) {
                LoaderCallbackInterface.SUCCESS -> {
                    // Other statuses fall to the base class handling and leave the view disabled.
                    cameraView.setCameraPermissionGranted()
                    cameraView.enableView()
                }
                else -> super.onManagerConnected(status)
            }
        }
    }

    init {
        // Registered at construction, so start and frame events reach this holder as soon as the
        // view is enabled.
        cameraView.setCvCameraViewListener(this)
    }

    override fun getCameraAngles(): FloatArray {
        return cameraViewAngles
    }

    private fun checkPermissions(): Boolean {
        val permissionGranted: Boolean
        if (!allPermissionsGranted()) {
            // no permission, ask for it
            ActivityCompat.requestPermissions(
                activity,
                REQUIRED_PERMISSIONS,
                1001
            )
            permissionGranted = false
        }
        else {
            // have permission, do the thing
            permissionGranted = true
        }
        return permissionGranted
    }

    private fun allPermissionsGranted(): Boolean {
        // True only if every listed permission is granted; with one entry this is just the camera
        // check.
        return REQUIRED_PERMISSIONS.all {
            ContextCompat.checkSelfPermission(activity,
                it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * The width and height given here are not used; the view's own settings are adjusted instead.
     */
    override fun onCameraViewStarted(width: Int, height: Int) {
        cameraViewAngles = cameraView.getViewAngles()
        cameraView.setOptimalResolution()
        cameraView.setOptimalFPSRange()
        callback.onCameraReady()
    }

    override fun onCameraViewStopped() {
    }

    override fun onCameraFrame(inputFrame: CameraBridgeViewBase.CvCameraViewFrame): Mat {
        //Manual rotation of the image
        val mat = inputFrame.rgba()
        // The transpose goes into a new Mat, released after the flip around the y-axis (code 1)
        // writes back into mat; together they turn the frame 90 degrees clockwise.
        val transposed = mat.t()
        Core.flip(transposed,mat,1)
        transposed.release()
        // The bridge view receives whatever Mat the parser returns.
        return callback.onCameraFrame(mat)
    }
}
