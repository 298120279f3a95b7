/*
 * Runs one background thread that takes message codes in order and does the logging and upload
 * work for error reports and game logs. The companion creates and starts a single instance on
 * first use, then posts each request to its handler. Error reports are grouped by tag and sent as
 * WorkManager uploads. The enqueued work IDs and the tags whose upload failed are kept in
 * SharedPreferences, so later runs can cancel the uploads or clean up the files. Result codes show
 * toasts on a weakly held activity and delete files, and other codes zip and upload game folders
 * or download engine network files.
 */
package com.zalvezo.android.chessvision.utils.logging

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.WorkManager
import androidx.work.WorkRequest
import com.zalvezo.android.chessvision.R
import com.zalvezo.android.chessvision.utils.VisionUtils
import com.zalvezo.gametrack.utils.VisionNotificationManager
import com.zalvezo.vision.tools.NetworkManager
import com.beldano.android.DebugLog
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.lang.ref.WeakReference
import java.nio.charset.Charset
import java.util.UUID
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Every handler method runs on this thread's looper, so failedTagSet and idSet are changed from
 * that one thread only, after being loaded during construction.
 */
class GameTrackWorkManager private constructor(override val context: Context) : HandlerThread("vision_work_manager"), ErrorWorker {
    private val workManager: WorkManager = WorkManager.getInstance(context)

    /**
     * A weak reference, so the manager does not keep an Activity alive; once it is cleared, toasts
     * and Callback calls are skipped.
     */
    private var activityRef: WeakReference<Activity>? = null
    private val currentActivity: Activity?
        get() = activityRef?.get()

    /**
     * Loaded once at construction; changes reach storage only through flushFailedTagSet.
     */
    private val failedTagSet = getFailedTagSet()
    private val idSet = getIdSet()
    /**
     * Assigned in start(), so a Message built before start() would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var handler: Handler

    companion object {
        /**
         * Created by the first sendMessage call; the context passed to any later call is ignored.
         */
        private var manager: GameTrackWorkManager? = null
        
        private val lock = Object()

        /**
         * Example: sendMessage(ctx, 0x13) creates and starts the thread if it does not exist yet,
         * then queues onUpdateNetworkFiles to run on it.
         */
        @Synchronized
        fun sendMessage(context: Context, what: Int, arg1: Int = 0, arg2: Int = 0, obj: Any? = null) {
            synchronized(lock) {
                if (manager == null) {
                    manager = GameTrackWorkManager(context)
                    manager!!.start()
                }
                Message.obtain(manager!!.handler, what, arg1, arg2, obj).sendToTarget()
            }
        }
    }

    /**
     * super.start() must come first, because the looper getter waits until the new thread has
     * prepared its looper.
     */
    override fun start() {
        super.start()
        handler = object : Handler(looper) {
            override fun handleMessage(msg: Message) {
                // The codes are hex, so 0x10 is 16, not 10; an unknown code falls through to the
                // default Handler.handleMessage.
                when (msg.what) {
                    0x1 -> trySendAll()
                    0x2 -> onWriter(msg.obj as ErrorWriter)
                    0x3 -> onUploader(msg.obj as WorkRequest)
                    0x4 -> onWriterSuccess(msg.obj as String)
                    0x5 -> onWriterFail(msg.obj as String)
                    0x6 -> onUploaderSuccess(msg.obj as ErrorUploader.UploadResult)
                    0x7 -> onUploaderFailed(msg.obj as ErrorUploader.UploadResult)
                    0x08 -> setActivity(msg.obj as Activity)
                    0x09 -> onEmptyFile(msg.obj as String)
                    0x10 -> onSendGameDir(msg.obj as File)
                    0x11 -> onDeleteGameDir(msg.obj as File)
                    0x12 -> onDeleteZipFile(msg.obj as File)
                    0x13 -> onUpdateNetworkFiles()
                    0x14 -> onDownloadNetwork(msg.obj as NetworkManager.NetworkInfo)
                    else -> super.handleMessage(msg)
                }
            }
        }
    }

    /**
     * Only a successful response with a body passes its bytes to addNewNetwork; any exception is
     * logged and reported rather than thrown, so the handler thread keeps running.
     */
    private fun onDownloadNetwork(info: NetworkManager.NetworkInfo) {
        try {
            val url = HttpUrl.Builder()
                    .scheme("http")
                    .host(IpHolder.host("203.0.113.10"))
                    .port(2379)
                    .addPathSegment("engine_${info.version}")
                    .build()
            val request = Request.Builder().url(url).get().build()
            // use closes the response once the body has been read.
            OkHttpClient().newCall(request).execute().use { response ->
                if (response.isSuccessful) response.body?.bytes()?.let {
                    NetworkManager.getInstance(context)
                            .addNewNetwork(info, it)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * The body holds one engine entry per line, so a body of "a\nb" gives two NetworkInfo values.
     */
    private fun onUpdateNetworkFiles() {
        try {

            val url = HttpUrl.Builder()
                    .scheme("http")
                    .host(IpHolder.host("203.0.113.10"))
                    .port(2379)
                    .addPathSegment("engines_list")
                    .build()

            val request = Request.Builder().url(url).get().build()

            OkHttpClient().newCall(request).execute().body?.byteString()
                    ?.string(Charset.defaultCharset())
                    ?.split("\n")?.map { NetworkManager.NetworkInfo.fromString(it) }
                    ?.forEach {
                        if (!NetworkManager.getInstance(context).isDownloaded(it))
                            // Each missing engine is queued as its own 0x14 message, so downloads
                            // run one by one after this method returns.
                            sendMessage(context, 0x14, obj = it)
                    }
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    private fun onDeleteZipFile(zipFile: File) {
        try {
            // If deletion fails, deleteOnExit registers the file to be removed when the VM exits.
            if (!zipFile.delete()) {
                zipFile.deleteOnExit()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Only direct children are deleted first, because File.delete fails on a non-empty directory;
     * a child that is itself a non-empty directory falls back to deleteOnExit.
     */
    private fun onDeleteGameDir(gameDir: File) {
        gameDir.listFiles()?.forEach {
            try {
                if (!it.delete()) {
                    it.deleteOnExit()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        try {
            if (!gameDir.delete()) {
                gameDir.deleteOnExit()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * The folder is zipped next to itself, so /x/game42 becomes /x/game42.zip.
     */
    private fun onSendGameDir(gameDir: File) {
        try {
            val notificationBuilder = NotificationCompat.Builder(context, "game_log").apply {
                setContentTitle(context.getString(R.string.notification_game_upload))
                setContentText(context.getString(R.string.notification_upload_in_progress))
                setSmallIcon(R.drawable.ic_baseline_error_outline)
                priority = NotificationCompat.PRIORITY_LOW
            }
            val notificationId = VisionNotificationManager.getNewId()
            val notificationManagerCompat = NotificationManagerCompat.from(context)
            val zipFile = File(gameDir.parentFile, gameDir.name + ".zip")
            var zipped = true
            try {
                VisionUtils.zipFolder(gameDir, zipFile)
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
                zipped = false
                DebugLog.Error("WRITER", "Can't create zip file " + zipFile.name)
            }
            if (zipped) {
                DebugLog.Error("WRITER", "Zip file " + zipFile.name + " created")
                // The folder deletion is queued and runs after this method returns; by then the
                // zip already holds its contents.
                sendMessage(context, 0x11, obj = gameDir)
                notificationManagerCompat.notify(notificationId, notificationBuilder.build())
                // Both callbacks cancel the notification and queue removal of the zip, so the
                // archive is deleted whether the upload succeeds or fails.
                val uploader = GameUploader(zipFile, {
                    DebugLog.Error("UPLOADER", "Success")
                    notificationManagerCompat.cancel(notificationId)
                    sendMessage(context, 0x12, obj = zipFile)
                }, {
                    DebugLog.Error("UPLOADER", "Failure")
                    notificationManagerCompat.cancel(notificationId)
                    sendMessage(context, 0x12, obj = zipFile)
                })
                uploader.execute()
            } else {
                // When zipping fails, the folder and any partial zip are removed right away on
                // this thread instead of through messages.
                onDeleteGameDir(gameDir)
                onDeleteZipFile(zipFile)
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    private fun onEmptyFile(tag: String) {
        DebugLog.Error("UPLOADER", "EMPTY FILE " + tag)
        // runOnUiThread is needed because a Toast must be shown from the UI thread, not from this
        // handler thread.
        currentActivity?.runOnUiThread {
            Toast.makeText(context, R.string.dialog_log_preview_upload_error, Toast.LENGTH_SHORT).show()
        }
        try {
            deleteTagFiles(tag)
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    private fun setActivity(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    private fun onWriterSuccess(tag: String) {
        DebugLog.Error("WRITER", "SUCCESS " + tag)
    }

    private fun onWriterFail(tag: String) {
        DebugLog.Error("WRITER", "ERROR " + tag)
        currentActivity?.runOnUiThread {
            Toast.makeText(context, R.string.dialog_log_preview_write_error, Toast.LENGTH_SHORT).show()
        }
        (currentActivity as? Callback)?.onLogError()
        try {
            deleteTagFiles(tag)
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * Each stored ID is parsed back to a UUID and cancelled, and the emptied set is then
     * persisted.
     */
    private fun cancelAllUploads(){
        idSet.forEach {
            workManager.cancelWorkById(UUID.fromString(it))
        }
        idSet.clear()
        flushIdSet()
    }

    /**
     * The tag's files are deleted after a successful upload.
     */
    private fun onUploaderSuccess(result: ErrorUploader.UploadResult) {
        DebugLog.Error("UPLOADER", "SUCCESS  " + result.tag + " " + result.result)
        currentActivity?.runOnUiThread {
            Toast.makeText(context, R.string.dialog_log_preview_thanks, Toast.LENGTH_SHORT).show()
        }
        try {
            deleteTagFiles(result.tag)
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * The tag's files are kept and the tag is recorded; because this is a set, a repeated tag does
     * not grow it.
     */
    private fun onUploaderFailed(result: ErrorUploader.UploadResult) {
        DebugLog.Error("UPLOADER", "ERROR  " + result.tag + " " + result.result)
        currentActivity?.runOnUiThread {
            Toast.makeText(context, R.string.dialog_log_preview_upload_error, Toast.LENGTH_SHORT).show()
        }
        (currentActivity as? Callback)?.onLogError()
        failedTagSet.add(result.tag)

        // The 33rd distinct failed tag makes the size 33, so every failed tag's files are deleted
        // and the set is emptied instead of saved.
        if (failedTagSet.size > 32) {
            clearFailed()
            return
        }
        flushFailedTagSet()
    }

    /**
     * Each deletion error is caught separately, so one bad tag does not stop the others from being
     * removed.
     */
    private fun clearFailed() {
        for (tag in failedTagSet) {
            try {
                deleteTagFiles(tag)
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        failedTagSet.clear()
        flushFailedTagSet()
    }

    /**
     * Rebuilds the upload queue from disk: it cancels earlier work, then groups the files in
     * errorDir by tag and enqueues one upload per complete tag.
     */
    private fun trySendAll() {
        val errorDir = this.errorDir

        // A set, so several files that share a tag give only one entry.
        val tagSet = HashSet<String>()

        cancelAllUploads()

        errorDir.listFiles()
                ?.forEach {
                    tagSet.add(getErrorTag(it))
                }

        // The failed set is reset here because every remaining tag is about to be retried.
        failedTagSet.clear()
        flushFailedTagSet()

        tagSet.map {
            getFilesByTag(it)
        }.forEach {
            // A tag whose image or JSON is missing or empty cannot be uploaded, so its files are
            // removed.
            if (it.imageFile == null || it.textFile == null) {
                try {
                    deleteTagFiles(it.tag)
                } catch (e: Exception) {
                    e.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            } else {
                onUploader(ErrorUploader.createRequest(it.tag))
            }
        }
    }

    private fun onUploader(request: WorkRequest) {
        // The ID is saved before the work is enqueued, so a later cancelAllUploads can cancel it
        // even after the process restarts.
        idSet.add(request.id.toString())
        flushIdSet()
        workManager.enqueue(request)
    }

    private fun onWriter(writer: ErrorWriter) {
        // The writer runs synchronously on this thread, so other messages wait until it finishes.
        writer.execute()
    }

    private fun getFailedTagSet(): HashSet<String> {
        val pref = context.getSharedPreferences(context.getString(R.string.pref_key_failed_uploads_tag_set), Context.MODE_PRIVATE)

        // The result is copied with toHashSet, so later changes do not touch the set instance
        // returned by SharedPreferences.
        return pref
                .getStringSet(context.getString(R.string.pref_key_failed_uploads_tag_set), HashSet())!!
                .toHashSet()
    }

    private fun flushFailedTagSet() {
        val edit = context.getSharedPreferences(context.getString(R.string.pref_key_failed_uploads_tag_set), Context.MODE_PRIVATE).edit()
        edit.putStringSet(context.getString(R.string.pref_key_failed_uploads_tag_set), failedTagSet)
        // apply writes to disk asynchronously and does not block the handler thread.
        edit.apply()
    }

    private fun getIdSet(): HashSet<String> {
        val pref = context.getSharedPreferences(context.getString(R.string.pref_key_uploader_id_set), Context.MODE_PRIVATE)

        return pref
                .getStringSet(context.getString(R.string.pref_key_uploader_id_set), HashSet())!!
                .toHashSet()
    }

    private fun flushIdSet() {
        val edit = context.getSharedPreferences(context.getString(R.string.pref_key_uploader_id_set), Context.MODE_PRIVATE).edit()
        edit.putStringSet(context.getString(R.string.pref_key_uploader_id_set), idSet)
        edit.apply()
    }

    private fun getFilesByTag(tag: String): TagFiles {
        val imageFileTmp = File(errorDir, "$tag.png")
        val textFileTmp = File(errorDir, "$tag.json")


        // A zero-length file is treated as missing, the same as a file that does not exist.
        val imageFile: File? = if (!imageFileTmp.exists() || imageFileTmp.length() == 0L) null else imageFileTmp
        val textFile: File? = if (!textFileTmp.exists() || textFileTmp.length() == 0L) null else textFileTmp
        return TagFiles(imageFile, textFile, tag)
    }

    /**
     * Holds the tag's image and JSON files, with null standing for missing or empty.
     */
    private data class TagFiles(val imageFile: File?, val textFile: File?, val tag: String)


    /**
     * Implemented by an activity that wants to know when a log write or upload fails.
     */
    interface Callback {
        fun onLogError()
    }
}
