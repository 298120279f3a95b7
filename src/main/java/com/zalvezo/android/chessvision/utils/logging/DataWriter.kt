/*
 * Runs a Data subclass's write off the main thread with AsyncTask and reports the outcome through
 * optional callbacks. doInBackground calls writeData, then lets writeSuccessful judge the result.
 * An exception is printed, recorded to Crashlytics and mapped to ERROR. onPostExecute runs
 * onSuccess only for SUCCESS and onError for anything else, including null.
 */
package com.zalvezo.android.chessvision.utils.logging

import android.annotation.SuppressLint
import android.os.AsyncTask
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File

@SuppressLint("StaticFieldLeak")
class DataWriter(
    private val data: Data,
    private val onSuccess: (() -> Unit)? = null,
    private val onError: (() -> Unit)? = null
) : AsyncTask<Void, Void, Int>() {

    companion object {
        const val SUCCESS = 0
        const val ERROR = 1
    }

    override fun doInBackground(vararg params: Void?): Int = try {
        data.writeData()

        if (data.writeSuccessful()) {
            SUCCESS
        } else
            ERROR
    } catch (e: Exception) {
        e.printStackTrace()
        FirebaseCrashlytics.getInstance().recordException(e)
        ERROR
    }

    override fun onPostExecute(result: Int?) {
        if (result == null || result != SUCCESS) {
            onError?.invoke()
        } else {
            onSuccess?.invoke()
        }
    }

    /**
     * Subclasses get the target file and decide both how to write it and how to check that write.
     */
    abstract class Data(protected val file: File) {
        abstract fun writeData()
        abstract fun writeSuccessful(): Boolean
    }
}
