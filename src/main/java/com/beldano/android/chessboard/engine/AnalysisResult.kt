package com.beldano.android.chessboard.engine

/**
 * The lines an engine gave for a request, best first; bestMove is empty while the search runs.
 */
class AnalysisResult(val request: AnalysisRequest, val bestMove: String, val lines: List<AnalysisLine>) {

    val bestLine: AnalysisLine
        get() = lines[0]

    val linesCount: Int
        get() = lines.size

    operator fun get(index: Int): AnalysisLine = lines[index]
}
