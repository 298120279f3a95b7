/*
 * Turns engine analysis into display text by replaying moves on one shared Game from a FEN and
 * rendering its PGN main line. addResult fills the score, a short line and a full line, while
 * overrideLine replaces the short line with given text and clears the game.
 */
package com.beldano.android.chessboard.ui.widget

import com.beldano.android.chessboard.engine.AnalysisLine
import com.beldano.gamer.Game
import com.beldano.gamer.Move
import com.beldano.gamer.PlayerColor

class EngineLineData {
    val game = Game()

    var score = ""
        private set
    var line = ""
        private set
    var engineFullLine = ""
        private set

    fun overrideLine(newLine: String) {
        score = ""
        line = newLine
        game.clear()
    }

    fun addResult(fen: String, lineData: AnalysisLine, turnColor: PlayerColor) {
        score = lineData.score.getVisualScore(turnColor == PlayerColor.white)
        line = parseEngineLine(fen, lineData.shortMoves())
        // The full line is parsed after the short one, so the shared game ends up holding the full
        // variation.
        engineFullLine = "$score  ${parseEngineLine(fen, lineData.moves)}"
    }

    private fun parseEngineLine(fen: String, line: List<String>): String {
        game.loadFen(fen)
        runCatching {
            line.filter {
                it.isNotBlank()
            }.map {
                Move(it)
            }.forEach {
                game.lnAdd(it)
            }
        }.onFailure {
            // Any move that fails to parse or add clears the game, so the result is rendered from
            // the cleared game rather than from a partial line.
            game.clear()
        }
        return game.formPgnMainLine(0, true)
    }
}
