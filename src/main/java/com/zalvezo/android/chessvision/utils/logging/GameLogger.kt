/*
 * Records a game's diagnostic trail in its own cache subdirectory: text entries build up in
 * memory, while each Mat frame is cloned and handed straight to a DataWriter to be saved as a
 * numbered PNG. Construction creates the directory under played_games_log, named from the start
 * time and device UUID, and logs the UUID as the first entry. gameFinished writes the whole
 * in-memory list to log.txt once, through a DataWriter given two callbacks that each send a
 * GameTrackWorkManager message carrying the directory.
 */
package com.zalvezo.android.chessvision.utils.logging

import android.content.Context
import com.zalvezo.android.chessvision.utils.VisionUtils
import com.zalvezo.gametrack.utils.DeviceInfo
import com.beldano.android.DebugLog
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicInteger
import org.opencv.core.Mat

/**
 *  Logger that stores game frames as images and text messages in a per-game directory inside the cache
 */

class GameLogger<V>(private val context: Context, private val gameStartTime: Long) : IGameLogger<V> {

    /**
     * Entries in call order; nothing reaches log.txt until gameFinished runs.
     */
    private val logList = ArrayList<String>()
    /**
     * Counts gameFinished calls so that only the first one writes the log file.
     */
    private val finishCounter = AtomicInteger(0)
    private lateinit var gameDir: File
    /**
     * Shared by each frame's filename and its NEW_FRAME entry; it advances only for Mat frames.
     */
    private var imageCounter: Int = 0
    /**
     * Holds the last entry echoed to DebugLog so identical consecutive echoes are suppressed,
     * while logList still keeps every duplicate.
     */
    private var lastLog: String? = null
    private var initialized = false

    companion object {

        @Synchronized
        fun getRootDir(context: Context): File {
            val rootDir = File(context.cacheDir, "played_games_log")
            // A plain file with this name is deleted so mkdirs can create the directory; an
            // existing directory is reused.
            if (rootDir.isFile)
                rootDir.delete()
            if (!rootDir.exists())
                rootDir.mkdirs()
            return rootDir
        }

        @Synchronized
        private fun createGameDir(rootDir: File, context: Context, gameStartTime: Long): File {
            // With start time 1000 the name is "1000_" followed by the device UUID, so a second
            // logger with that start time on the same device shares the directory.
            val dir = File(rootDir, gameStartTime.toString() + "_" + DeviceInfo.getDeviceInfo(context, DeviceInfo.Tag.DEVICE_UUID))
            if (!dir.exists())
                dir.mkdirs()
            return dir
        }
    }

    /**
     * Any exception is recorded to Crashlytics and swallowed, leaving initialized false and
     * gameDir unset.
     */
    init {
        try {
            gameDir = createGameDir(getRootDir(context), context, getGameStartTime())
            initialized = true
            log("DEVICE_UUID", DeviceInfo.getDeviceInfo(context, DeviceInfo.Tag.DEVICE_UUID))
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    override fun getGameStartTime() = gameStartTime

    override fun gameFinished() {
        // incrementAndGet lets exactly one caller see 1, even when calls overlap.
        val num = finishCounter.incrementAndGet()
        if (num == 1) {
            DataWriter(LogFile(logFile, logList), {
                GameTrackWorkManager.sendMessage(context, 16, 0, 0, gameDir)
            }, {
                GameTrackWorkManager.sendMessage(context, 17, 0, 0, gameDir)
            }).execute()
        }
    }

    override fun log(tag: String, msg: Any) {
        if (tag == "NULL_RECOGNIZE") {
            // Consecutive NULL_RECOGNIZE entries are collapsed into a single counter line
            if (logList.lastOrNull()?.startsWith(tag) == true) {
                // Three consecutive calls store "NULL_RECOGNIZE 0", then "1", then "2", so the
                // number counts repeats after the first.
                val value = logList.last().substringAfter(" ").toInt() + 1
                logList.removeLast()
                logList.add("$tag $value")
            } else {
                logList.add("$tag 0")
            }
        } else {
            val toLog = "$tag\n$msg"
            logList.add(toLog)
            if (lastLog != toLog) {
                lastLog = toLog
                DebugLog.Error("GAME_TRACK", toLog)
            }
        }
    }

    override fun log(frame: V, label: String) {
        if (frame is Mat) {
            // The clone lets the caller reuse its Mat; ImageFile releases the clone after writing
            // it.
            val toSave = frame.clone()
            // Spaces become '#' and both slash kinds become '%', keeping the label one path
            // segment; counter 3 with label "a b/c" gives "3_a#b%c.png".
            val filename = "${imageCounter}_${label.replace(" ", "#").replace("/", "%").replace("\\", "%")}.png"
            val imgFile = ImageFile(File(gameDir, filename), toSave)
            // Captured before the increment so the callback reports this frame's number.
            val imageNumber = imageCounter
            DataWriter(imgFile,
                    {
                        DebugLog.Error("WRITER", "Image $imageNumber written")
                    }).execute()
            log("NEW_FRAME", imageCounter.toString())
            imageCounter++
        }
    }

    private val logFile: File
        get() = File(gameDir, "log.txt")


    class ImageFile(file: File, private val image: Mat) : DataWriter.Data(file) {

        override fun writeData() {
            val out = BufferedOutputStream(FileOutputStream(file))
            VisionUtils.flushBitmap(VisionUtils.matToBitmap(image), out)
            out.close()
            image.release()
        }

        // A non-empty file counts as a successful write.
        override fun writeSuccessful(): Boolean = file.length() != 0L
    }

    class LogFile(file: File, private val logList: ArrayList<String>) : DataWriter.Data(file) {

        override fun writeData() {
            val out = BufferedOutputStream(FileOutputStream(file))
            logList.forEach {
                // An entry can span several lines, so a "#####" line follows each one as a
                // separator.
                out.write("$it\n#####\n".toByteArray())
            }
            out.close()
        }

        override fun writeSuccessful(): Boolean = file.length() != 0L
    }
}
