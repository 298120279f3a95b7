package com.beldano.android.chessboard.engine

/**
 * One line of an engine search: its depth, score and moves in UCI form ("e2e4", "e7e8q").
 */
class AnalysisLine(val depth: Int, val score: AnalysisScore, val moves: List<String>) {

    /**
     * The head of the line, shown in the engine panel and inserted as a variation.
     */
    fun shortMoves(): List<String> = moves.take(SHORT_MOVES)

    /**
     * The moves drawn as arrows: the best move, the reply and the next move.
     */
    fun suggestedMoves(): List<String> = moves.take(3)

    companion object {
        private const val SHORT_MOVES = 8
    }
}
