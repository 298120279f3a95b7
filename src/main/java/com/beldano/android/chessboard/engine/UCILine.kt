/*
 * Holds one engine line: its depth, its score with the "cp" or "mate" type, and its
 * principal-variation text split into moves.
 */
package com.beldano.android.chessboard.engine

class UCILine {
    var depth: Int = 0
        private set
    var score: Int = 0
        private set
    private var scoreType: String = "cp"
    private var line: String = ""

    fun setLine(depth: Int, scoreType: String, score: Int, line: String) {
        this.depth = depth
        this.score = score
        this.scoreType = scoreType
        this.line = line
    }

    val isMateScore: Boolean
        get() = scoreType != "cp"

    val moves: List<String>
        get() {
            // "e2e4  e7e5" gives [e2e4, e7e5]; the empty piece between the two spaces is dropped.
            return line.split(" ")
                .filter { !it.isBlank() }
        }
}
