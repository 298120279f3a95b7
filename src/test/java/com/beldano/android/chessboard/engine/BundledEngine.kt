package com.beldano.android.chessboard.engine

import android.content.Context
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths

/**
 * Puts Debian's stockfish where the engine screen looks for its bundled engine, or takes it away.
 * Robolectric gives the app no native library folder, so one is named first.
 */
object BundledEngine {
    private fun file(context: Context): File {
        val info = context.applicationInfo
        info.nativeLibraryDir = info.nativeLibraryDir ?: File(context.dataDir, "lib").path
        return File(info.nativeLibraryDir, "libstockfish11.so")
    }

    fun link(context: Context) {
        remove(context)
        file(context).parentFile!!.mkdirs()
        Files.createSymbolicLink(file(context).toPath(), Paths.get("/usr/games/stockfish"))
    }

    fun remove(context: Context) {
        Files.deleteIfExists(file(context).toPath())
    }
}
