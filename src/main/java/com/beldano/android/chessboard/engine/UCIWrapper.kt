/*
 * Drives an external UCI engine process. init starts the process, starts a reader thread and sends
 * "uci", and analyze sends the search commands. The reader thread parses each output line and
 * posts Handler messages: what 0 with MultiPV support on "uciok", what 1 with error text, what 2
 * with interim results on each info line, and what 3 with the final result on "bestmove". The
 * caller thread and the reader thread share request, lines and the flags through volatile fields.
 */
package com.beldano.android.chessboard.engine

import android.os.Handler
import com.beldano.android.DebugLog
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import kotlin.math.max
import kotlin.math.min

class UCIWrapper(private val handler: Handler) {
    private var process: Process? = null
    private var reader: BufferedReader? = null
    private var errorReader: BufferedReader? = null
    private var writer: PrintWriter? = null
    /**
     * analysing is true from analyze until a bestmove is handled, and analyze reads it to decide
     * whether to skip.
     */
    @Volatile private var analysing = false
    /**
     * stopping keeps the reader thread from reporting errors when the process ends after stop.
     */
    @Volatile private var stopping = false
    @Volatile private var request: AnalysisRequest? = null
    @Volatile private var lines: UCILineList? = null
    /**
     * skipBestMove makes the reader ignore the previous search's output until that search's
     * bestmove arrives.
     */
    @Volatile private var skipBestMove = false

    var engineName = "UCI"
        private set
    /**
     * These capability fields are filled from the "option" lines the engine prints before "uciok",
     * and analyze reads them later.
     */
    private var supportMultiPV = false
    private var supportELO = false
    private var minELO = 0
    private var maxELO = 0

    fun init(sEnginePath: String) {
        try {
            DebugLog.Info("UCIWrapper", "initializing $sEnginePath")
            val p = Runtime.getRuntime().exec(arrayOf(sEnginePath))
            reader = BufferedReader(InputStreamReader(p.inputStream))
            writer = PrintWriter(OutputStreamWriter(p.outputStream))
            errorReader = BufferedReader(InputStreamReader(p.errorStream))
            process = p
            // The flag is cleared so errors from this new process are reported.
            stopping = false
            // The reader thread must be running to catch "uciok" and the option lines that answer
            // "uci".
            UCIThread().start()
            sendCommand("uci")
        } catch (e: Exception) {
            DebugLog.Error("UCIWrapper", "init error: $e")
            // The exception is logged and then rethrown to the caller.
            throw e
        }
    }

    fun analyze(request: AnalysisRequest) {
        // If a search is still running, its reply to the "stop" below is a bestmove for the old
        // position; the flag makes the reader swallow it and that search's info lines.
        skipBestMove = analysing
        // The reader thread builds results from request and lines, so both are set before the
        // search is started.
        this.request = request
        lines = UCILineList(request.linesCount)
        analysing = true
        sendCommand("stop")
        sendCommand("ucinewgame")
        if (request.isPlayMode && supportELO) {
            // The Elo is clamped to the engine's range; with min 1350 and max 2850, a request of
            // 3000 sends 2850 and one of 1000 sends 1350.
            val ELO = max(minELO, min(maxELO, request.ELO))
            sendCommand("setoption name UCI_LimitStrength value true")
            sendCommand("setoption name UCI_Elo value $ELO")
        }
        // MultiPV is set only in analysis mode when more than one line is wanted.
        if (!request.isPlayMode && request.linesCount > 1) {
            sendCommand("setoption name MultiPV value ${request.linesCount}")
        }
        sendCommand("position fen ${request.fen}")
        // An infinite search ends only on "stop"; otherwise both a time limit and a depth limit
        // are sent.
        if (request.infinite) {
            sendCommand("go infinite")
        } else {
            sendCommand("go movetime ${request.time} depth ${request.depth}")
        }
    }

    fun stop() {
        stopping = true
        sendCommand("stop")
    }

    fun quit() {
        // "quit" is sent while the process is still set, because sendCommand drops commands once
        // it is null.
        sendCommand("quit")
        if (process != null) {
            process?.destroy()
            process = null
        }
    }

    fun sendCommand(cmd: String) {
        // With no process, commands are silently dropped.
        if (process != null) {
            writer?.println(cmd)
            writer?.flush()
            DebugLog.Info("UCIWrapper", "sendCommand: $cmd")
        }
    }

    private inner class UCIThread : Thread() {
        override fun run() {
            var i = 0
            while (true) {
                try {
                    val line = reader?.readLine()
                    DebugLog.Info("UCIWrapper", i.toString() + "» " + line)
                    // A null line means the engine's output stream has ended.
                    if (line == null) {
                        handleError()
                        break
                    }
                    // The handlers are tried in order and the first match ends the chain;
                    // unmatched lines are ignored.
                    if (handleUciOk(line) || handleName(line) || handleMultiPVOption(line) ||
                        handleEloOption(line) || handleInfo(line) || handleBestMove(line)) {
                        // pass
                    }
                } catch (e: Exception) {
                    // A read failure is reported as what 1 unless a stop was requested, and the
                    // process is then destroyed.
                    if (!stopping) {
                        handler.obtainMessage(1, e.toString()).sendToTarget()
                    }
                    if (process != null) {
                        process?.destroy()
                        process = null
                    }
                    break
                }
                i++
            }
        }

        fun handleError() {
            if (stopping) {
                return
            }
            // All remaining stderr lines are joined with ", " into one message.
            val errorMessage: String = errorReader?.readLines()?.joinToString() ?: ""
            if (errorMessage.isNotEmpty()) {
                handler.obtainMessage(1, errorMessage).sendToTarget()
            } else {
                handler.obtainMessage(1, "Unable to read engine response").sendToTarget()
            }
        }

        fun handleUciOk(line: String): Boolean {
            val found = line == "uciok"
            // supportMultiPV is already known here, because the option lines come before "uciok".
            if (found) handler.obtainMessage(0, supportMultiPV).sendToTarget()
            return found
        }

        fun handleName(line: String): Boolean {
            val matcher = PATTERN_NAME.find(line) ?: return false
            engineName = matcher.groupValues[1]
            return true
        }

        fun handleMultiPVOption(line: String): Boolean {
            val found = PATTERN_OPTION_MULTIPV.matches(line)
            if (found) supportMultiPV = true
            return found
        }

        fun handleEloOption(line: String): Boolean {
            val matcher = PATTERN_OPTION_ELO.find(line) ?: return false
            supportELO = true
            // "option name UCI_Elo type spin min 1350 max 2850" sets minELO to 1350 and maxELO to
            // 2850.
            minELO = matcher.groupValues[1].toInt()
            maxELO = matcher.groupValues[2].toInt()
            return true
        }

        private fun handleInfo(s: String): Boolean {
            val matcher = PATTERN_INFO.find(s) ?: return false
            // While skipping, the old search's info lines are consumed without updating anything.
            if (skipBestMove) return true
            val multiPVMatcher = PATTERN_MULTIPV_VALUE.find(s)
            // multipv is 1-based: "multipv 2" updates slot 1, and a line without multipv updates
            // slot 0.
            val lineNumber = multiPVMatcher?.groupValues?.get(1)?.toInt()?.minus(1) ?: 0
            lines?.update(
                lineNumber,
                matcher.groupValues[1].toInt(),
                matcher.groupValues[2],
                matcher.groupValues[3].toInt(),
                matcher.groupValues[4]
            )
            // Every info line posts all slots, including ones not yet filled, which still have
            // depth 0 and no moves.
            handler.obtainMessage(2,
                AnalysisResult(requireNotNull(request), "", requireNotNull(lines).analysisLines)).sendToTarget()
            return true
        }

        private fun handleBestMove(s: String): Boolean {
            val matcher: MatchResult = PATTERN_BESTMOVE.find(s) ?: return false
            // Only the first bestmove after a restart is swallowed, and later ones are delivered.
            if (skipBestMove) {
                skipBestMove = false
                return true
            }
            // The search is marked finished before the final result is posted.
            analysing = false
            handler.obtainMessage(3,
                AnalysisResult(requireNotNull(request), matcher.groupValues[1], requireNotNull(lines).analysisLines)).sendToTarget()
            return true
        }
    }

    companion object {
        private val PATTERN_NAME = "id name (.*)".toRegex()
        private val PATTERN_OPTION_MULTIPV = "option name MultiPV.*?".toRegex()
        private val PATTERN_OPTION_ELO = "option name UCI_Elo.*? min ([\\d]*) max ([\\d]*)".toRegex()
        /**
         * "info depth 12 seldepth 18 multipv 1 score cp 34 nodes 9000 pv e2e4 e7e5" gives depth
         * 12, type cp, score 34 and the pv text "e2e4 e7e5".
         */
        private val PATTERN_INFO = "info.*? depth ([\\d-]*).*? score (cp|mate) ([\\d-]*).*? pv (.*)".toRegex()
        private val PATTERN_MULTIPV_VALUE = ".*? multipv ([\\d-]).*?".toRegex()  // multipv index
        /**
         * "bestmove e2e4 ponder e7e5" captures e2e4, and the ponder part is ignored.
         */
        private val PATTERN_BESTMOVE = "bestmove ([\\S\\d=]*)( .*)?".toRegex()
    }
}
