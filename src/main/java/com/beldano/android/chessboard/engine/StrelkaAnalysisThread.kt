/*
 * Runs analysis on a native engine reached through StrelkaAPI, on one background thread. start,
 * stop and requestAnalysis only queue tasks on a single-thread pool, so the tasks run one at a
 * time in the order they were submitted. Results go back through the Handler given to start: what
 * 0 with true once the engine is ready, and what 3 with an AnalysisResult for each request.
 * strelkaLock guards engineLoaded and every engine call.
 */
package com.beldano.android.chessboard.engine

import android.os.Handler
import com.beldano.strelka.StrelkaAPI
import java.util.concurrent.Executors

object StrelkaAnalysisThread {
    private val strelkaLock = Any()
    private var engineLoaded = false
    /**
     * With one worker, a request queued right after start runs only after initEngine has finished.
     */
    private val threadPool = Executors.newFixedThreadPool(1)
    private var handler: Handler? = null

    fun start(handler: Handler) {
        threadPool.submit {
            // The handler is assigned inside the queued task, so later tasks on the same worker
            // see it.
            StrelkaAnalysisThread.handler = handler
            initEngine()
        }
    }

    fun stop() {
        threadPool.submit { deInitEngine() }
    }

    fun requestAnalysis(request: AnalysisRequest) {
        threadPool.submit { analyseData(request) }
    }

    private fun initEngine() {
        synchronized(strelkaLock) {
            // A repeated start does not reload the engine.
            if (!engineLoaded) {
                StrelkaAPI.initEngine()
                engineLoaded = true
            }
        }
        // The ready message is sent even when the engine was already loaded.
        handler?.obtainMessage(0, true)?.sendToTarget()
    }

    private fun deInitEngine() {
        synchronized(strelkaLock) {
            if (engineLoaded) {
                StrelkaAPI.deInitEngine()
                engineLoaded = false
            }
        }
    }

    private fun analyseData(request: AnalysisRequest) {
        synchronized(strelkaLock) {
            StrelkaAPI.setupPosition(request.fen)
            StrelkaAPI.runAnalysis(request.depth, request.time, "", request.linesCount)
            // The result is built and posted while the lock is still held, so it reads this
            // request's analysis.
            handler?.obtainMessage(3, getAnalysisResult(request))?.sendToTarget()
        }
    }

    private fun getAnalysisResult(request: AnalysisRequest): AnalysisResult {
        val lines = ArrayList<AnalysisLine>()
        for (lineIndex in 0 until request.linesCount) {
            val moves = ArrayList<String>()
            val mate = StrelkaAPI.getMate(lineIndex)
            // A non-zero mate value wins, and 0 falls back to the centipawn score.
            val score = if (mate != 0) {
                AnalysisScore(mate, true)
            } else {
                AnalysisScore(StrelkaAPI.getCP(lineIndex), false)
            }
            val movesCount: Int = StrelkaAPI.getMovesCount(lineIndex)
            for (moveIndex in 0 until movesCount) {
                val move: String? = StrelkaAPI.getMove(lineIndex, moveIndex)
                // Null moves are dropped, so a line can hold fewer moves than movesCount.
                if (move != null) {
                    moves.add(move)
                }
            }
            lines.add(AnalysisLine(request.depth, score, moves))
        }
        return AnalysisResult(
            request.copy(),
            StrelkaAPI.getMove(0, 0) ?: "",
            lines
        )
    }
}
