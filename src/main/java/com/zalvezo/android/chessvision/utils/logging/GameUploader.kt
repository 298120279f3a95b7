/*
 * Posts one file as a multipart form field named "file" over HTTP to the host chosen by IpHolder
 * on its game port. The request is enqueued, so the outcome arrives on OkHttp's callback thread
 * after doInBackground has already returned 0. Failures while building the request, transport
 * errors and non-2xx responses all go through callOnError, which runs onError at most once. A
 * missing or empty file is skipped with neither callback.
 */
package com.zalvezo.android.chessvision.utils.logging

import android.os.AsyncTask
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response

class GameUploader(
        private val file: File,
        private val onSuccess: (() -> Unit)?,
        private val onError: (() -> Unit)?,
) : AsyncTask<Void, Void, Int>() {

    /**
     * Set once failure is reported, because both the catch block and the OkHttp callbacks can
     * report it.
     */
    private var onErrorCalled = false

    override fun doInBackground(vararg voids: Void): Int {
        try {
            uploadData(file)
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        // The result is always 0; success or failure is seen only through the callbacks.
        return 0
    }

    private fun uploadData(file: File) {
        // Returns with no callback when the file is missing or empty.
        if (!file.exists() || file.length() == 0L) return
        try {
            val requestBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.name, file.asRequestBody())
                    .build()

            @Suppress("HttpUrlsUsage")
            val request = Request.Builder()
                    .url(HttpUrl.Builder()
                            .host(IpHolder.host("203.0.113.10"))
                            .port(IpHolder.GAME_PORT)
                            .scheme("http")
                            .build())
                    .post(requestBody)
                    .build()

            // A new client per upload; enqueue returns immediately and the callbacks run later on
            // OkHttp's dispatcher thread.
            val call = OkHttpClient().newCall(request)
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(e)
                    callOnError()
                }

                override fun onResponse(call: Call, response: Response) {
                    // Closed at once since the body is never read; the status code stays readable.
                    response.close()
                    if (!response.isSuccessful) {
                        callOnError()
                    } else {
                        onSuccess?.invoke()
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            callOnError()
        }
    }

    /**
     * Synchronized so that failures reported from two threads still invoke onError only once.
     */
    @Synchronized
    private fun callOnError() {
        if (onErrorCalled)
            return
        onErrorCalled = true
        onError?.invoke()
    }
}
