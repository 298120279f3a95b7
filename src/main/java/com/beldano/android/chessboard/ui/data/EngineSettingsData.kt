package com.beldano.android.chessboard.ui.data

/**
 * Engine search limits chosen in EngineSettingsDialog: depth in plies, time in milliseconds.
 */
data class EngineSettingsData(val depth: Int, val time: Int, val infinite: Boolean)
