package com.beldano.android.chessboard.engine

/**
 * One search: time in milliseconds, depth in plies, the position, the number of lines, whether
 * the engine plays (so its strength is limited to ELO), and whether it searches until stopped.
 */
data class AnalysisRequest(
    val time: Int,
    val depth: Int,
    val fen: String,
    val linesCount: Int,
    val isPlayMode: Boolean,
    val ELO: Int,
    val infinite: Boolean
)
