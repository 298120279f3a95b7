/*
 * Saves one error report in the background: the image as a PNG and the ErrorInfo JSON go into the
 * error directory, and then both files are checked to be non-empty. The tag is fixed at
 * construction from the current time and the info's gravity, so gravity must be set before an
 * ErrorWriter is created. On the main thread, onPostExecute sends message 5 on failure. On success
 * it sends message 4 and then message 3, which carries an ErrorUploader request for the same tag.
 */
package com.zalvezo.android.chessvision.utils.logging

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import com.zalvezo.android.chessvision.utils.VisionUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import org.opencv.core.Mat

@SuppressLint("StaticFieldLeak")
class ErrorWriter(
    override val context: Context,
    private val errorInfo: ErrorWorker.ErrorInfo,
    private val image: Mat
) : AsyncTask<Void, Void, Int>(), ErrorWorker {

    companion object {
        private const val SUCCESS = 1
    }

    private val tag = getTag(errorInfo.getGravityPair())

    override fun doInBackground(vararg params: Void?): Int = try {
        saveImage(tag, image)
        saveInfo(tag, errorInfo)

        // 2 is the failure code, and onPostExecute treats any value other than SUCCESS as failure.
        if (writeSuccessful()) SUCCESS else 2
    } catch (e: Exception) {
        e.printStackTrace()
        FirebaseCrashlytics.getInstance().recordException(e)

        2
    }

    override fun onPostExecute(result: Int?) {
        if (result == null || result != SUCCESS) {
            GameTrackWorkManager.sendMessage(context, 5, obj = tag)
        } else {
            GameTrackWorkManager.sendMessage(context, 4, obj = tag)
            GameTrackWorkManager.sendMessage(context, 3, obj = ErrorUploader.createRequest(tag))
        }
    }

    private fun saveImage(tag: String, image: Mat) {
        BufferedOutputStream(
            FileOutputStream(
                getFile("$tag.png")
            )
        ).apply {
            VisionUtils.flushBitmap(
                VisionUtils.matToBitmap(image),
                this
            )
            close()
        }
    }

    private fun saveInfo(tag: String, info: ErrorWorker.ErrorInfo) {
        BufferedOutputStream(
            FileOutputStream(
                getFile("$tag.json")
            )
        ).apply {
            // build throws when generated_fen is unset, and doInBackground turns that into code 2
            // after the PNG has already been written.
            write(info.build().toByteArray())
            close()
        }
    }

    /**
     * The files are looked up directly rather than through getFile, so this check does not create
     * them.
     */
    private fun writeSuccessful(): Boolean =
        arrayOf("$tag.png", "$tag.json").all { File(errorDir, it).length() != 0L }
}
