package com.beldano.android.chessboard.utils

import android.content.Context
import android.content.SharedPreferences

import com.beldano.android.Preferences
import com.beldano.android.chessboard.ChessBoardPreferences
import com.beldano.android.chessboardlibrary.R
import com.beldano.gamer.Game

/**
 * Holds the app's ChessSettings; plain ChessSettings until init is called.
 */
object ChessSettingsManager {
    private var settings = ChessSettings()

    /**
     * Kept here because the preferences hold their listeners weakly.
     */
    private var notationListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    /**
     * Also puts the stored notation piece names in force, and again whenever the preference
     * changes, also while no board is shown to listen.
     */
    fun init(context: Context, settings: ChessSettings) {
        this.settings = settings
        setNationalTable(context)
        val key = context.getString(R.string.pref_nota_nationalize_key)
        notationListener = SharedPreferences.OnSharedPreferenceChangeListener { _, changed ->
            if (changed == key) setNationalTable(context)
        }
        Preferences.getPreferences(context).registerOnSharedPreferenceChangeListener(notationListener)
    }

    private fun setNationalTable(context: Context) {
        Game.setNationalTable(when (ChessBoardPreferences.getNotaNationalized(context)) {
            0 -> ChessUtils.getInternationalTable(context)
            1 -> ChessUtils.getNationalTable(context)
            else -> ChessUtils.getFigurineTable(context)
        })
    }

    fun getBoardSettings(): ChessSettings = settings
}
