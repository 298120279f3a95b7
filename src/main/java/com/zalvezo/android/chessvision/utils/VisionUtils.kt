/*
 * Offers stateless helpers around board images. They load an image file into an OpenCV Mat that is
 * rotated and converted to RGBA, turn Mats into bitmaps and write them out as PNG, and zip the
 * files of a folder. They also resolve a content URI to a file path, draw a text grid of changed
 * squares, read the native camera mode flag and open a support email whose subject carries an id.
 */
package com.zalvezo.android.chessvision.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore

import androidx.loader.content.CursorLoader

import com.zalvezo.android.chessvision.R
import com.beldano.android.utils.ShareUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

object VisionUtils {

    fun sendMessageToSupport(context: Context, uuid: String) {
        ShareUtils.shareTextToEmail(context, arrayOf("support@company.example"), "ChessVision $uuid", "")
    }

    fun getImage(path: String): Mat {
        // IMREAD_UNCHANGED keeps the alpha channel, which the BGRA-to-RGBA conversion below
        // requires.
        val image = Imgcodecs.imread(path, Imgcodecs.IMREAD_UNCHANGED)
        // The image is rotated in place, so its width and height swap.
        Core.rotate(image, image, Core.ROTATE_90_COUNTERCLOCKWISE)
        Imgproc.cvtColor(image, image, Imgproc.COLOR_BGRA2RGBA)
        return image
    }

    fun matToBitmap(mat: Mat): Bitmap {
        // The bitmap takes its width from the Mat's columns and its height from its rows, so its
        // size matches what Utils.matToBitmap expects.
        val bmp = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(mat, bmp)
        return bmp
    }

    @Throws(Exception::class)
    fun flushBitmap(bitmap: Bitmap, outputStream: OutputStream) {
        // PNG is lossless, so Android ignores the quality value; the stream is flushed but left
        // open for the caller to close.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
        outputStream.flush()
    }

    @Throws(Exception::class)
    fun zipFolder(folder: File, zipFile: File) {
        val fos = FileOutputStream(zipFile)
        val zipOut = ZipOutputStream(fos)
        // Only the folder's direct children are added, each under its bare file name; if listFiles
        // returns null, the result is an empty zip.
        folder.listFiles()?.forEach { file ->
            val fis = FileInputStream(file)
            val zipEntry = ZipEntry(file.name)
            zipOut.putNextEntry(zipEntry)
            val bytes = ByteArray(1024)
            while (true) {
                val length: Int = fis.read(bytes)
                // read returns -1 at the end of the file, which ends the copy of that entry.
                if (length <= 0) break

                zipOut.write(bytes, 0, length)
            }
            zipOut.closeEntry()
            fis.close()
        }
        zipOut.close()
        fos.close()
    }

    @Throws(Exception::class)
    fun uriToPath(context: Context, uri: Uri): String? {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        val loader = CursorLoader(context, uri, proj, null, null, null)
        val cursor = loader.loadInBackground()
        // use closes the cursor after the path is read from the first row.
        return if (cursor != null) cursor.use {
            val column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            cursor.getString(column_index)
        } else {
            null
        }
    }

    fun formatChanges(changes: ArrayList<Pair<Int, Int>>): String {
        // An 8×8 grid where each (row, column) pair marks '*'; an index outside 0..7 throws.
        val result = Array(8) { Array(8) { '.' } }
        // The capacity allows 17 characters per row: 8 symbols, 8 spaces and a newline.
        val builder = StringBuilder(17 * 8)
        changes.forEach {
            result[it.first][it.second] = '*'
        }

        for (i in 0..7) {
            for (j in 0..7) {
                builder.append(result[i][j])
                builder.append(' ')
            }
            builder.append("\n")
        }
        // trimEnd drops the last space and newline; for the single change (0,1), the first row
        // reads ". * . . . . . .".
        return builder.trimEnd().toString()
    }

    fun isNativeCameraMode(context: Context): Boolean {
        return try {
            context.resources.getBoolean(R.bool.native_mode)
        } catch (ex: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
            ex.printStackTrace()
            // If the resource cannot be read, native camera mode is assumed.
            true
        }
    }
}
