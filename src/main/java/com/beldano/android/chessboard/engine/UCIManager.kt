/*
 * Installs UCI engines in two ways. The first offers the engines found by ChessEngineResolver in a
 * dialog and sends the chosen path to the callback as what 768. The second copies a content Uri
 * into the app's files directory, marks the copy executable and returns its path, or "" on any
 * failure. runConsole runs a command, drains its standard output and waits for it to finish.
 */
package com.beldano.android.chessboard.engine

import android.content.Context
import android.net.Uri
import android.os.Message
import com.beldano.android.chessboardlibrary.R
import com.beldano.android.ui.FragmentEx
import com.beldano.android.ui.StaticHandler
import com.beldano.android.ui.dialogs.AlertDialogFragment
import com.kalab.chess.enginesupport.ChessEngineResolver
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader

object UCIManager {
    fun installOpenExchangeEngine(fragment: FragmentEx, callback: StaticHandler) {
        val engines = ChessEngineResolver(fragment.requireContext()).resolveEngines()
        // When no engine is found, only a message is shown and the callback gets nothing.
        if (engines.isEmpty()) {
            fragment.showMessage(R.string.engine_no_uci_found)
        } else {
            // The dialog items keep the resolver's order, so index i maps back to engines[i].
            val dialog = AlertDialogFragment().setItems(engines.map { it.name }.toTypedArray()) { dialog, i ->
                val engine = engines[i]
                Message.obtain(callback, 768, engine.enginePath).sendToTarget()
                dialog.dismiss()
            }
            fragment.showExternalDialogEx(dialog, "choose_uci_engine")
        }
    }

    fun installCompleteManual(context: Context, uri: Uri): String {
        try {
            // The Uri's last segment is parsed again as a Uri, and the last segment of that
            // becomes the file name.
            val engineUri = Uri.parse(uri.lastPathSegment)
            val engineFile = engineUri.lastPathSegment
            val enginePath = context.filesDir.toString() + File.separator + engineFile
            // A name whose canonical path does not sit directly inside filesDir, for example one
            // with ".." segments, yields "" and nothing is written.
            if (File(enginePath).canonicalFile.parentFile != context.filesDir.canonicalFile) {
                return ""
            }
            // A null stream from the resolver also yields "".
            val input = context.contentResolver.openInputStream(uri) ?: return ""
            val output = FileOutputStream(context.filesDir.toString() + File.separator + engineFile)
            val buffer = ByteArray(1024)
            var byteReaded: Int

            // The copy runs in 1024-byte chunks until read returns 0 or -1.
            while ((input.read(buffer).also { byteReaded = it }) > 0) {
                output.write(buffer, 0, byteReaded)
            }

            output.close()
            input.close()
            // Mode 744 gives the owner execute rights, which UCIWrapper.init needs to exec the
            // returned path.
            runConsole(arrayOf("chmod", "744", context.filesDir.toString() + File.separator + engineFile))
            return context.filesDir.toString() + File.separator + engineFile
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }

    private fun runConsole(command: Array<String>) {
        try {
            val process = Runtime.getRuntime().exec(command)
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            val buffer = CharArray(4096)
            val output: StringBuilder = StringBuilder()
            var read: Int
            // Standard output is read to its end before waitFor, so a full pipe cannot block the
            // command.
            while ((reader.read(buffer).also { read = it }) > 0) {
                output.append(buffer, 0, read)
            }
            reader.close()
            // Waits for the command to finish.
            process.waitFor()

        } catch (e: Exception) {
            // Failures are only printed, and the caller is not told.
            e.printStackTrace()
        }
    }}
