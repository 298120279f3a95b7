/*
 * Builds the FrameStreamer that feeds camera frames to a FrameParser. It reads the activity's view
 * with id frame_provider, picks either the network MJPEG holder or the native OpenCV camera
 * holder, and wraps the callback and view in a typed Request. frameStreamerFromRequest then
 * switches on the request's CameraType to build the matching holder. Both holders report readiness
 * and frames through the same FrameParser.
 */
package com.zalvezo.android.chessvision.utils.cameraprovider

import android.app.Activity

import com.zalvezo.android.chessvision.R
import com.zalvezo.android.chessvision.ui.view.ExtendedCameraView
import com.zalvezo.android.chessvision.utils.mjpegviewer.MjpegView

import org.opencv.core.Mat

object FrameStreamProvider {
    /**
     * Receives events from either holder: onCameraReady once the source is usable, then
     * onCameraFrame for each frame.
     */
    interface FrameParser {
        fun onCameraFrame(inputFrame: Mat): Mat
        fun onCameraReady()
    }

    interface FrameStreamer {
        fun pause()
        fun resume()
        fun destroy()

        fun getCameraAngles(): FloatArray
    }

    abstract class RequestData
    /**
     * Pairs holder-specific data with the CameraType that decides which holder is built.
     */
    abstract class Request constructor(requestData: RequestData, type: CameraType) {
        open val requestData = requestData
        val type = type
    }

    /**
     * Each subclass passes a fixed CameraType matching its data class, so the casts in
     * frameStreamerFromRequest line up.
     */
    data class NativeCameraRequest(val data: NativeCameraHolder.Data):Request(requestData = data, type = CameraType.Native)
    data class NetworkCameraRequest(val data: NetworkCameraHolder.Data):Request(requestData = data, type = CameraType.Network)

    enum class CameraType{
        Native,
        Network
    }

    private fun frameStreamerFromRequest(request: Request): FrameStreamer{
        return when (request.type){
            CameraType.Native -> {
                // The cast holds only because type and data are set together by the request
                // subclasses; a mismatched Request would throw ClassCastException.
                NativeCameraHolder(data = request.requestData as NativeCameraHolder.Data)
            }
            CameraType.Network -> {
                NetworkCameraHolder(data = request.requestData as NetworkCameraHolder.Data)
            }
        }
    }

    /**
     * The same view id is fetched as an MjpegView or an ExtendedCameraView, so the layout must
     * hold the view type that matches the chosen branch.
     */
    fun request(network: Boolean, native: Boolean, callback: FrameParser, activity: Activity):FrameStreamer {
        // The network source is chosen only when network is set and native is not; network=true
        // with native=true, or both false, falls through to the native camera.
        val request:Request = if (network && !native){
            NetworkCameraRequest(
                data = NetworkCameraHolder.Data(
                    callback = callback,
                    view = activity.findViewById<MjpegView>(R.id.frame_provider)
                )
            )
        } else{
            NativeCameraRequest(
                data = NativeCameraHolder.Data(
                    callback = callback,
                    cameraView = activity.findViewById<ExtendedCameraView>(R.id.frame_provider),
                    activity = activity
                )
            )
        }
        return frameStreamerFromRequest(request)
    }
}
