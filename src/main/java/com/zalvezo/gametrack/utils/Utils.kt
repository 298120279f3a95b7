/*
 * Turns a FEN placement field into piece and square byte arrays, draws that position onto a new
 * bitmap with the ChessBoard view, and formats epoch milliseconds as a date-time string.
 */
package com.zalvezo.gametrack.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.beldano.android.chessboard.ChessBoard
import com.beldano.android.chessboard.structures.BoardOptions
import com.beldano.android.chessboard.structures.BoardViewOptions
import com.beldano.gamer.Pieces
import java.text.DateFormat
import java.util.Calendar

object Utils {
    fun fenToArrays(fen: String): Pair<ByteArray, ByteArray> {
        val pieces = ByteArray(64) { 0.toByte() }
        val positions = ByteArray(64) { 0.toByte() }

        var rank = 0
        var file = 0
        var positionIndex = 0
        // positionIndex counts only pieces, so both arrays are packed from slot 0 and unused slots
        // stay 0. Ranks count from the top, so a piece at the start of the last FEN row is passed
        // as column 0, row 0.
        fen.substringBefore(' ').forEach { piece ->
            if (piece == '/') {
                ++rank
                file = 0
            } else if (piece in '1'..'8') {
                file += piece.toString().toInt()
            } else {
                pieces[positionIndex] = Pieces.decodeFromFen(piece)
                positions[positionIndex] = com.beldano.gamer.utils.Utils.colRowToByte(file, 7 - rank)
                ++file
                ++positionIndex
            }
        }

        return Pair(pieces, positions)
    }

    fun createBitmap(size: Int, fen: String, context: Context): Bitmap {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val opt = BoardOptions().apply {
            isInverted = false
        }
        val viewOpt = BoardViewOptions().apply {
            borderWidth = 0
            borderColor = Color.WHITE
        }
        val board = ChessBoard(context, opt, viewOpt, null)

        val (pieces, positions) = fenToArrays(fen)
        // The position is loaded before the surface size is set, and render draws straight onto
        // the bitmap's canvas.
        board.loadPosition(pieces, positions)
        board.setSurfaceSize(size, size)
        board.render(canvas)

        return bitmap
    }

    fun millisecondsToDate(milliseconds: Long): String =
        DateFormat.getDateTimeInstance().format(
            Calendar.getInstance().run {
                timeInMillis = milliseconds
                time
            }
        )
}
