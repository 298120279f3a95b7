/*
 * Host access to a running game: read its PGN and FEN, and apply or drop moves.
 */
package com.zalvezo.gametrack.ui.fragment

import com.beldano.gamer.Move

interface IChessGame {
    val pgn: String
    val fen: String

    fun dropLastMove()

    fun applyMove(move: Move)
}
