/*
 * Keeps a fixed number of UCILine slots, updated by zero-based index and turned into AnalysisLine
 * snapshots.
 */
package com.beldano.android.chessboard.engine

class UCILineList(linesCount: Int) {
    private val lines = List(linesCount) { UCILine() }

    fun update(index: Int, depth: Int, scoreType: String, score: Int, line: String) {
        // Indexes outside the slots are ignored.
        if (index in lines.indices) {
            lines[index].setLine(depth, scoreType, score, line)
        }
    }

    val analysisLines: List<AnalysisLine>
        get() = lines.map {
            AnalysisLine(it.depth, AnalysisScore(it.score, it.isMateScore), it.moves)
        }
}
