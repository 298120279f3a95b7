package com.beldano.android.chessboard.utils

import android.content.Context

import androidx.appcompat.app.AppCompatDelegate

import com.beldano.android.chessboard.ChessBoardPreferences

/**
 * Defaults of the board settings, for ChessBoardPreferences when nothing is stored, and the
 * notation styles. An app overrides what it wants otherwise and hands it to ChessSettingsManager.
 */
open class ChessSettings {
    open fun getDefaultBoardTheme(): Int = 0

    open fun getDefaultPieceTheme(): Int = 0

    open fun getDefaultMarkerType(): Int = 0

    open fun getDefaultShowCoordinates(): Boolean = false

    open fun getDefaultShowMoves(): Boolean = true

    /**
     * 0 international, 1 national, any other value figurine.
     */
    open fun getDefaultNotaNationalized(): Int = 0

    open fun getDefaultBrowseLayout(): Boolean = false

    open fun getDefaultNightMode(): Int = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM

    /**
     * CSS of the notation, with %%NOTATION_TEXT_SIZE%% standing for the text size in pixels.
     */
    open fun getRawNotationStyles(context: Context): String =
        "body { font-size: %%NOTATION_TEXT_SIZE%%px; }\n" +
        ".long_com { font-style: italic; }\n" +
        "#start { color: #888888; }\n" +
        ".level_0 { font-weight: bold; }\n" +
        ".variation, .comment, .eval, .best { font-weight: normal; }\n"

    fun getNotationStyles(context: Context): String =
        getRawNotationStyles(context).replace("%%NOTATION_TEXT_SIZE%%",
            ChessBoardPreferences.getNotationTextSize(context).toString())
}
