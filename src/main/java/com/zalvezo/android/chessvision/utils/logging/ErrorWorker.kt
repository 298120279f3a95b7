/*
 * Shared helpers for classes that write and upload error reports. Each report is a pair of files,
 * <tag>.png and <tag>.json, in an error_fen folder under the app cache. Implementers supply only a
 * Context, and the directory, tag and file helpers are default members built on it. ErrorInfo is a
 * builder that collects recognition details and turns them into the JSON text stored in the
 * report.
 */
package com.zalvezo.android.chessvision.utils.logging

import android.content.Context
import java.io.File
import org.json.JSONObject
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point

interface ErrorWorker {

    val context: Context

    val currentTime
        get() = System.currentTimeMillis()

    /**
     * This is worked out again on every access: a plain file in the way is deleted and the
     * directory is created if it is missing.
     */
    val errorDir: File
        get() = File(context.cacheDir, "error_fen").apply {
            if (isFile) {
                delete()
            }

            if (!exists()) {
                mkdirs()
            }
        }

    /**
     * For example, time 5000 and pair "1.0_2.0" give the tag "5000_1.0_2.0".
     */
    fun getTag(gravityPair: String) = "${currentTime}_$gravityPair"

    /**
     * Creates the file empty if it is missing, so each lookup leaves a file on disk.
     */
    fun getFile(name: String): File = File(
        "${errorDir.absolutePath}${File.separator}$name"
    ).apply {
        if (!exists()) {
            createNewFile()
        }
    }

    /**
     * getFile creates the file if it is missing, so the file exists at the check, and a failed
     * delete falls back to deleteOnExit.
     */
    fun deleteFile(name: String) {
        val file = getFile(name)

        if (file.exists() && !file.delete()) {
            file.deleteOnExit()
        }
    }

    fun deleteTagFiles(tag: String) = sequenceOf("$tag.png", "$tag.json").forEach { deleteFile(it) }

    // Drops the last four characters of the file name (e.g. ".png")
    fun getErrorTag(file: File) = file.name.dropLast(4)

    class ErrorInfo {

        private var generatedFen: String? = null
        private var userFen: String? = null
        private var fixedFen: String? = null

        private var previousFen: String? = null

        private var error: String? = null

        private var orientation: Boolean? = null

        private var rotation: Int? = null
        private var gravity: Point? = null
        private var transform: MatOfPoint2f? = null

        private var info: String? = null

        private var networkVersion: String? = null

        fun setGeneratedFen(fen: String): ErrorInfo {
            generatedFen = fen

            return this
        }

        fun setUserFen(fen: String): ErrorInfo {
            userFen = fen

            return this
        }

        fun setError(error: String): ErrorInfo {
            this.error = error

            return this
        }

        fun setOrientation(orientation: Boolean): ErrorInfo {
            this.orientation = orientation

            return this
        }

        fun setRotation(rotation: Int): ErrorInfo {
            this.rotation = rotation

            return this
        }

        fun setGravity(gravity: Point): ErrorInfo {
            this.gravity = gravity

            return this
        }

        fun setTransform(transform: MatOfPoint2f): ErrorInfo {
            this.transform = transform

            return this
        }

        fun setInfo(info: String): ErrorInfo {
            this.info = info

            return this
        }

        fun setNetworkVersion(version: String): ErrorInfo {
            networkVersion = version

            return this
        }

        // generated_fen is required, and build throws without it; every other key is written only
        // when it has been set. The replace undoes JSONObject's escaping of slashes, so FEN ranks
        // read "a/b" rather than "a\/b".
        fun build(): String =
            JSONObject().apply {
                put("generated_fen", generatedFen ?: throw Exception("ErrorInfo generated_fen wasn't set before build"))

                previousFen?.let { put("previous_fen", it) }

                userFen?.let { put("user_fen", it) }
                fixedFen?.let { put("fixed_fen", it) }

                error?.let { put("error", it) }

                info?.let { put("info", it) }
                networkVersion?.let { put("network_version", it) }

                orientation?.let { put("orientation", it) }
                rotation?.let { put("rotation", it) }
                gravity?.let { put("gravity", it) }

                // The points are stored as one string, each point's toString joined in list form,
                // rather than as a JSON array.
                transform?.let { put("transform", it.toArray().map { it.toString() }.toString()) }
            }.toString().replace("\\/", "/")

        // Throws when gravity was never set; for example, Point(1.0, 2.0) gives "1.0_2.0".
        fun getGravityPair() = gravity!!.run { "${x}_$y" }
    }
}
