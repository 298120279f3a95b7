/*
 * Keeps the latest board scan (position data, camera image, gravity point and perspective
 * transform) in a process-wide singleton so that an error report can be built from it later.
 * setData must run before logError, because logError reads every stored field with !!. Any
 * exception thrown while building or sending the report is caught, recorded to Crashlytics and
 * printed, never thrown to the caller. The report combines the stored scan with the device system
 * version, the current network version, the rotation and the user's FEN.
 */
package com.zalvezo.android.chessvision.utils

import android.content.Context

import com.zalvezo.android.chessvision.utils.logging.ErrorWorker
import com.zalvezo.android.chessvision.utils.logging.ErrorWriter
import com.zalvezo.android.chessvision.utils.logging.GameTrackWorkManager
import com.zalvezo.gametrack.utils.DeviceInfo
import com.zalvezo.gametrack.utils.PositionData
import com.zalvezo.gametrack.utils.PositionDataAdapter
import com.zalvezo.vision.tools.NetworkManager
import com.beldano.android.DebugLog
import com.beldano.gamer.Game
import com.google.firebase.crashlytics.FirebaseCrashlytics

import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point

object BoardScan {

    /**
     * These fields are overwritten by each setData call, so a report always describes the most
     * recent scan only.
     */
    private var position: PositionData? = null
    private var gravity: Point? = null
    private var transform: MatOfPoint2f? = null
    private var image: Mat? = null
    private var writer: ErrorWriter? = null
    private var generatedFen: String? = null

    fun setData(position: PositionData, image: Mat, gravity: Point, transform: MatOfPoint2f): String {
        this.transform = transform
        this.position = position
        this.gravity = gravity
        this.image = image

        DebugLog.Error("BOARD_TRACK", "POSITION_DATA    \n" + position + "\n")

        generatedFen = PositionDataAdapter.generateFen(position, true)
        // The FEN is kept so that logError can report it next to the FEN the user supplies.
        return generatedFen!!
    }

    fun logError(context: Context, rotation: Int, userFen: String) {
        try {
            val info = DeviceInfo.getDeviceInfo(context, DeviceInfo.Tag.DEVICE_SYSTEM_VERSION)
            val errorInfo = ErrorWorker.ErrorInfo()
                .setGeneratedFen(generatedFen!!)
                .setRotation(rotation)
                .setError(Game.errorToString(Game.InvalidPosition.NoError))
                .setOrientation(position!!.orientation)
                .setGravity(gravity!!)
                .setTransform(transform!!)
                .setInfo(info)
                .setNetworkVersion(NetworkManager.getInstance(context).getCurrentNetworkVersion())
                .setUserFen(userFen)

            // The ErrorWriter takes the stored image along with the assembled report.
            writer = ErrorWriter(context, errorInfo, image!!)
            GameTrackWorkManager.sendMessage(context, 2, obj = writer)

            // After the writer is handed to the work manager, the singleton drops its own
            // reference to it.
            writer = null
        } catch (ex: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
            ex.printStackTrace()
        }
    }

}
