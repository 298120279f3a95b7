package com.beldano.android.chessboard.engine

import com.beldano.android.chessboard.utils.ChessUtils

/**
 * An engine score from the side to move: centipawns, or with isMate the moves to mate (negative
 * when the side to move is mated).
 */
class AnalysisScore(val score: Int, val isMate: Boolean) {

    /**
     * The score for White in centipawns. A mate in n counts as 30000 - n, the value the
     * evaluation texts and the notation's "#n" stand for.
     */
    fun getAbsoluteCPScore(whiteToMove: Boolean): Int {
        val cp = when {
            !isMate -> score
            score > 0 -> 30000 - score
            else -> -30000 - score
        }
        return if (whiteToMove) cp else -cp
    }

    /**
     * The score for White as text, "+0.35" or "#3" ("-#3" when Black mates).
     */
    fun getVisualScore(whiteToMove: Boolean): String {
        val value = if (whiteToMove) score else -score
        return when {
            !isMate -> ChessUtils.getValueString(value)
            value < 0 -> "-#${-value}"
            else -> "#$value"
        }
    }
}
