package com.beldano.android.chessboard.engine

import android.os.Bundle
import com.beldano.android.ui.StaticHandler
import com.beldano.gamer.Game

/**
 * Complete-game analysis: the positions of the main line are searched one after the other. The
 * handler gets 16 (obj: the FEN to search), 18 (progress: arg1 done of arg2), 17 (obj: the
 * AnalysisMark of a move that lost ground) and 19 when all is done.
 */
class AnalyseCore(private val handler: StaticHandler) {

    /**
     * @param analysisResult the search of the position the move was played from
     * @param evalMistake    the centipawn score after the move, for the side to move then
     * @param mark           "??", "?" or "?!" by how much the move lost
     * @param insertMoves    whether the engine's line goes into the notation as a variation
     */
    class AnalysisMark(
        val analysisResult: AnalysisResult,
        val evalMistake: Int,
        val mark: String,
        val insertMoves: Boolean
    )

    var isStarted = false
        private set
    private var fens = ArrayList<String>()
    private var index = 0
    /** The last position is checkmate: its score is known and the engine is not asked. */
    private var mated = false
    private var previous: AnalysisResult? = null

    fun start(game: Game) {
        fens = ArrayList()
        game.pushPosition()
        game.goToStart()
        for (i in 0..game.maxCounter) {
            game.goToPosition(i)
            fens.add(game.fen)
        }
        mated = game.isPlayerMate
        game.popPosition()
        index = 0
        previous = null
        isStarted = true
        next()
    }

    fun stop() {
        isStarted = false
    }

    fun onAnalysisReceived(result: AnalysisResult) {
        // results of searches started before, for other positions, are skipped
        if (!isStarted || index >= fens.size || result.request.fen != fens[index]) {
            return
        }
        previous?.let { mark(it, result.bestLine.score.getAbsoluteCPScore(true)) }
        previous = result
        index++
        next()
    }

    fun saveState(state: Bundle) {
        state.putBoolean("analyse_started", isStarted)
        state.putStringArrayList("analyse_fens", fens)
        // the position whose result is kept in previous is searched again after a restore
        state.putInt("analyse_index", if (previous != null) index - 1 else index)
        state.putBoolean("analyse_mated", mated)
    }

    fun loadState(state: Bundle) {
        isStarted = state.getBoolean("analyse_started")
        fens = state.getStringArrayList("analyse_fens") ?: ArrayList()
        index = state.getInt("analyse_index")
        mated = state.getBoolean("analyse_mated")
        previous = null
        if (isStarted) {
            next()
        }
    }

    private fun next() {
        handler.obtainMessage(18, index, fens.size).sendToTarget()
        when {
            index >= fens.size -> finish()
            index == fens.size - 1 && mated -> {
                previous?.let { mark(it, -30000) }
                finish()
            }
            else -> handler.obtainMessage(16, fens[index]).sendToTarget()
        }
    }

    private fun finish() {
        isStarted = false
        handler.sendEmptyMessage(19)
    }

    /**
     * Marks the move played after the searched position by what it lost against the best line,
     * both scores taken for the side that played it; a mistake gets the best line as a variation.
     */
    private fun mark(result: AnalysisResult, after: Int) {
        val loss = result.bestLine.score.getAbsoluteCPScore(true) + after
        val mark = when {
            loss >= 300 -> "??"
            loss >= 100 -> "?"
            loss >= 50 -> "?!"
            else -> return
        }
        handler.obtainMessage(17, AnalysisMark(result, after, mark, loss >= 100)).sendToTarget()
    }
}
