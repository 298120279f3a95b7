package com.beldano.android.chessboard.utils

import android.content.Context

import com.beldano.android.chessboard.ChessBoardPreferences
import com.beldano.gamer.Game

/**
 * Holds the app's ChessSettings; plain ChessSettings until init is called.
 */
object ChessSettingsManager {
    private var settings = ChessSettings()

    /**
     * Also puts the stored notation piece names in force, as changing the preference does.
     */
    fun init(context: Context, settings: ChessSettings) {
        this.settings = settings
        Game.setNationalTable(when (ChessBoardPreferences.getNotaNationalized(context)) {
            0 -> ChessUtils.getInternationalTable(context)
            1 -> ChessUtils.getNationalTable(context)
            else -> ChessUtils.getFigurineTable(context)
        })
    }

    fun getBoardSettings(): ChessSettings = settings
}
