/*
 * Uploads one saved error report, the PNG and JSON files that share a tag, as a multipart form
 * POST, and reports outcomes through GameTrackWorkManager.sendMessage. createRequest stores the
 * tag in the worker's input data, and doWork reads it back and calls uploadImage. The request is
 * enqueued, so doWork finishes while the network call is still running, and the final result
 * arrives later in the OkHttp callbacks on another thread. Failures from doWork's catch block,
 * uploadImage's catch block and those callbacks all go through callOnError, which lets only the
 * first one through.
 */
package com.zalvezo.android.chessvision.utils.logging

import android.content.Context
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response

class ErrorUploader(
    override val context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams), ErrorWorker {

    companion object {
        const val KEY_TAG = "key_tag"
        const val KEY_ERROR = "key_uploader_error"

        fun createRequest(tag: String): WorkRequest =
            OneTimeWorkRequestBuilder<ErrorUploader>()
                .setInputData(workDataOf(KEY_TAG to tag))
                .build()
    }

    /**
     * Read and set only inside the synchronized callOnError; once true, later failures on either
     * thread are not reported.
     */
    private var onErrorCalled: Boolean = false

    override fun doWork(): Result = try {
        // doWork returns success once the upload is enqueued or skipped; network results come back
        // through messages, not through this Result.
        uploadImage(inputData.getString(KEY_TAG)!!)

        Result.success()
    } catch (e: Exception) {
        e.printStackTrace()
        FirebaseCrashlytics.getInstance().recordException(e)

        GameTrackWorkManager.sendMessage(
            context, 7, obj = UploadResult(
                inputData.getString(KEY_TAG)!!, e.message ?: ""))

        // The exception message is passed out under KEY_ERROR in the failure output data.
        Result.failure(Data.Builder().putString(KEY_ERROR, e.message).build())
    }

    private fun uploadImage(tag: String) {
        // getFile creates a missing file empty, so an absent file also shows up as length 0 in the
        // check below.
        val imageFile = getFile("$tag.png")
        val jsonFile = getFile("$tag.json")

        // Nothing to upload if either file is empty
        if (imageFile.length() == 0L || jsonFile.length() == 0L) {
            GameTrackWorkManager.sendMessage(context, 9, obj = tag)
            return
        }

        try {
            val multipartBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("image", imageFile.name, imageFile.asRequestBody())
                .addFormDataPart("txt", jsonFile.name, jsonFile.asRequestBody())
                .build()

            val request = Request.Builder()
                .url(
                    HttpUrl.Builder()
                        .scheme("http")
                        .host(IpHolder.host("203.0.113.1"))
                        .port(IpHolder.ERROR_PORT)
                        .build()
                )
                .post(multipartBody)
                .build()

            val client = OkHttpClient()

            // The callbacks below run on OkHttp's dispatcher thread after uploadImage has
            // returned, so they report through messages rather than by throwing.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                    callOnError(UploadResult(tag, "connection failure"))
                }

                override fun onResponse(call: Call, response: Response) {
                    // The response text is taken before close so that it can still be sent as the
                    // result.
                    val result = UploadResult(tag, response.toString())
                    response.close()

                    // A non-2xx code goes through callOnError, and a 2xx code sends message 6 with
                    // the same result.
                    if (!response.isSuccessful) {
                        callOnError(result)
                    } else
                        GameTrackWorkManager.sendMessage(context, 6, obj = result)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            callOnError(UploadResult(tag, e.toString()))
        }
    }

    // Reports the error only once per worker
    @Synchronized
    private fun callOnError(result: UploadResult) {
        // @Synchronized makes this check-and-set atomic between the worker thread and the OkHttp
        // callback thread.
        if (!onErrorCalled) {
            onErrorCalled = true
            GameTrackWorkManager.sendMessage(context, 7, obj = result)
        }
    }

    /**
     * Pairs a report tag with the text that describes its outcome, and is sent as the message
     * object.
     */
    data class UploadResult(val tag: String, val result: String)
}
