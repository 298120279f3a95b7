/*
 * Stateless helpers for a chess board app. They turn engine evaluations into numbers or
 * resource-based text, split marker strings, and build piece-name tables for notation. They also
 * pack engine and game options into a Bundle and read them back, and they apply night mode and
 * language from stored preferences. EngineParams and formEngineBundle use the same Bundle keys and
 * defaults, so a Bundle written by one can be read by the other, and a renamed key must change in
 * both places.
 */
package com.beldano.android.chessboard.utils

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle

import androidx.appcompat.app.AppCompatDelegate

import com.beldano.android.chessboard.ChessBoardPreferences
import com.beldano.android.chessboardlibrary.R
import com.beldano.android.utils.LocaleUtils
import com.beldano.gamer.Game
import com.beldano.gamer.PlayerColor

import java.util.Locale

/**
 * Utilities class for shared code
 */
object ChessUtils {

    private val emptyBoardGame = Game().apply { loadFen("8/8/8/8/8/8/8/8 w") }

    /**
     * Returns the AppCompatDelegate night mode constants as decimal strings, in the order follow
     * system, yes, no.
     */
    fun getNightModePreferenceValues(): Array<String> =
        intArrayOf(
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
            AppCompatDelegate.MODE_NIGHT_YES,
            AppCompatDelegate.MODE_NIGHT_NO
        ).map { it.toString() }.toTypedArray()

    /**
     * Formats an evaluation given in centipawns, with a leading '+' for positive values.
     */
    fun getValueString(value: Int): String =
        if (Math.abs(value) >= 29900) {
            "${if (value > 0) "+" else ""}${String.format(Locale.US, "%.2f", value / 100.0)}"
        } else {
            "${if (value > 0) "+" else ""}${String.format(Locale.US, "%.1f", value / 10 / 10.0)}"
        }

    /**
     * Picks the evaluation text for the first upper bound the value stays below.
     */
    fun getValueDescription(context: Context, value: Int, description: Boolean): String {
        // The bound arrays are scanned in order and assumed to be ascending. For example, with
        // bounds 50, 150, 300, 900: a value of 1000 gives titles[0]; 200 stops the scan at index 2
        // and formats 300 - 200 = 100; 100 stops at index 1 and formats the side text.
        val bounds = context.resources.getIntArray(R.array.eval_value_upper_bounds)
        var v = value
        val side: String
        val titles: Array<String>
        // Non-negative values use the first side name and the positive sign array. Negative values
        // use the second side name and the negative sign array, and are negated so that the bound
        // comparisons work on the magnitude.
        if (v >= 0) {
            side = context.resources.getStringArray(R.array.eval_value_sides)[0]
            titles = context.resources.getStringArray(
                if (description) R.array.eval_value_descriptions else R.array.eval_value_signs
            )
        } else {
            side = context.resources.getStringArray(R.array.eval_value_sides)[1]
            titles = context.resources.getStringArray(
                if (description) R.array.eval_value_descriptions else R.array.eval_value_signs_negative
            )
            v = -v
        }
        // Values at or past the last bound get titles[0]. This also guarantees that the loop below
        // stops before the last index, because v is then below the last bound.
        if (v >= bounds[bounds.size - 1]) {
            return titles[0]
        }
        var i = 0
        while (v >= bounds[i]) {
            i++
        }
        // Only the second-to-last slot gets a number, which is the distance left to that bound;
        // every other slot is formatted with the side name.
        return if (i == bounds.size - 2) {
            String.format(titles[i], bounds[bounds.size - 2] - v)
        } else {
            String.format(titles[i], side)
        }
    }

    /**
     * Splits a marker string starting with "X " into space-separated items.
     * Spaces inside single quotes do not split; a doubled quote is kept as a literal quote.
     */
    fun splitMarkers(markers: String): ArrayList<String> {
        // Input without the "X " prefix, including input shorter than two characters, gives an
        // empty list. Example: "X a 'b c' d" gives "a", "'b c'" and "d"; the quote characters stay
        // inside the item.
        val result = ArrayList<String>()
        if (markers.length >= 2 && markers[0] == 'X' && markers[1] == ' ') {
            var quoted = false
            var lastIndex = 2
            val len = markers.length
            var i = 2
            while (i < len) {
                val chr = markers[i]
                when (chr) {
                    ' ' -> {
                        if (!quoted) {
                            result.add(markers.substring(lastIndex, i))
                            // Consecutive unquoted spaces are skipped so that no empty items
                            // appear between them. A space directly after the prefix still
                            // produces an empty first item, because lastIndex starts at 2.
                            while (i + 1 < len && markers[i + 1] == ' ') {
                                i++
                            }
                            lastIndex = i + 1
                        }
                    }
                    '\'' -> {
                        // A quote as the last character ends the scan, and the text still pending
                        // is added after the loop.
                        if (i + 1 >= len) {
                            break
                        }
                        // A doubled quote skips its second character without toggling quoting, and
                        // both characters remain in the item.
                        if (markers[i + 1] == '\'') {
                            i++
                        } else {
                            quoted = !quoted
                        }
                    }
                }
                i++
            }
            // Adds the trailing item that has no space after it; nothing is added when the string
            // ends with an unquoted space.
            if (lastIndex < len) {
                result.add(markers.substring(lastIndex))
            }
        }
        return result
    }

    /**
     * Returns national piece names for notation
     * @param context Context
     * @return concatenated string, each name followed by '|'
     */
    fun getNationalTable(context: Context): String {
        val national = context.resources.getStringArray(R.array.nota_nationalization_national)
        return buildTable(national)
    }

    /**
     * Returns international piece names for notation
     * @param context Context
     * @return concatenated string, each name followed by '|'
     */
    fun getInternationalTable(context: Context): String {
        val international = context.resources.getStringArray(R.array.nota_nationalization_international)
        return buildTable(international)
    }

    /**
     * Returns piece names for figurine notation
     * @param context Context
     * @return concatenated string, each name followed by '|'
     */
    fun getFigurineTable(context: Context): String {
        val figurine = context.resources.getStringArray(R.array.nota_nationalization_figurine)
        return buildTable(figurine)
    }

    /**
     * The separator follows every name, including the last one, so an empty array yields an empty
     * string.
     */
    private fun buildTable(table: Array<String>): String {
        val sb = StringBuilder()
        for (piece in table) {
            sb.append(piece).append("|")
        }
        return sb.toString()
    }

    /**
     * Holds the same nine values, under the same defaults, that formEngineBundle writes, so
     * toBundle and the Bundle constructor round-trip through identical keys.
     */
    data class EngineParams(
        var pgn: String = "",
        private var startMoveId: Int = 0,
        private var playMode: Boolean = false,
        private var playSide: PlayerColor = PlayerColor.white,
        private var strictPlay: Boolean = false,
        private var analyzeGame: Boolean = false,
        private var engineDepth: Int = 10,
        private var engineTime: Int = 2000,
        private var engineElo: Int = 1800
    ) {
        /**
         * The call to this() sets the defaults first, and each read passes the current value as
         * its fallback, so any key missing from the Bundle keeps its default.
         */
        constructor(bundle: Bundle) : this() {
            pgn = bundle.getString("game_pgn", pgn)
            startMoveId = bundle.getInt("game_current_move", startMoveId)
            playMode = bundle.getBoolean("key_play_mode", playMode)
            // The side is stored as the enum ordinal and converted back with PlayerColor.parseInt.
            playSide = PlayerColor.parseInt(bundle.getInt("key_play_side", playSide.ordinal))
            strictPlay = bundle.getBoolean("key_strict_play", strictPlay)
            analyzeGame = bundle.getBoolean("key_analyse_game", analyzeGame)
            engineDepth = bundle.getInt("key_an_depth", engineDepth)
            engineTime = bundle.getInt("key_an_time", engineTime)
            engineElo = bundle.getInt("key_an_elo", engineElo)
        }

        fun toBundle(): Bundle =
            formEngineBundle(pgn,
                startMoveId, playMode,
                playSide, strictPlay, analyzeGame,
                engineDepth, engineTime, engineElo)
    }

    /**
     * Writes each value under a fixed key; the player colour is written as its ordinal.
     */
    fun formEngineBundle(
        pgn: String = "",
        startMoveId: Int = 0,
        playMode: Boolean = false,
        playSide: PlayerColor = PlayerColor.white,
        strictPlay: Boolean = false,
        analyzeGame: Boolean = false,
        engineDepth: Int = 10,
        engineTime: Int = 2000,
        engineElo: Int = 1800
    ): Bundle {
        val bundle = Bundle()
        bundle.putString("game_pgn", pgn)
        bundle.putInt("game_current_move", startMoveId)
        bundle.putBoolean("key_play_mode", playMode)
        bundle.putInt("key_play_side", playSide.ordinal)
        bundle.putBoolean("key_strict_play", strictPlay)
        bundle.putBoolean("key_analyse_game", analyzeGame)
        bundle.putInt("key_an_depth", engineDepth)
        bundle.putInt("key_an_time", engineTime)
        bundle.putInt("key_an_elo", engineElo)
        return bundle
    }

    /**
     * An analysis request always starts at move 0 outside play mode with analyzeGame set, and
     * depth, time and Elo keep the defaults of 10, 2000 and 1800.
     */
    fun formEngineAnalysisBundle(pgn: String, blackSide: Boolean): Bundle =
        formEngineBundle(pgn = pgn,
            startMoveId = 0,
            playMode = false,
            playSide = if (blackSide) PlayerColor.black else PlayerColor.white,
            strictPlay = false,
            analyzeGame = true)

    /**
     * Sets the stored preference as the process-wide default night mode, which AppCompatDelegate
     * applies to activities.
     */
    fun applyNightMode(context: Context) {
        AppCompatDelegate.setDefaultNightMode(ChessBoardPreferences.getNightModeStatus(context))
    }

    fun getNightModePreferenceTitles(context: Context): Array<String> =
        context.resources.getStringArray(R.array.night_mode_entries)

    /**
     * Reads the night bits of the current configuration, so it reflects the mode actually in
     * effect rather than the stored preference.
     */
    fun isNightModeOn(context: Context): Boolean =
        (context.resources.configuration.uiMode
                and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    /**
     * Here true means black; analyzeGame and the engine depth, time and Elo take their defaults.
     */
    fun formEngineBundle(pgn: String, startMoveId: Int, playMode: Boolean, playSide: Boolean, strictPlay: Boolean): Bundle =
        formEngineBundle(pgn, startMoveId, playMode, if (playSide) PlayerColor.black else PlayerColor.white, strictPlay)

    /**
     * Returns app language. If no language set in app settings, detects appropriate language
     * using current system configuration.
     * @param context Context
     * @param availableCodes available language codes
     * @return app language
     */
    fun detectLanguage(context: Context, availableCodes: Array<String>): String {
        var appLanguage = ChessBoardPreferences.getLanguage(context)

        // An empty stored value triggers detection from the default locale against the available
        // codes, with "en" passed to LocaleUtils as well.
        if (appLanguage.isEmpty()) {
            val appLocale = Locale.getDefault()
            appLanguage = LocaleUtils.getAvailableLanguageCode(availableCodes, appLocale, "en")

            // Saves the detected code, so later calls that read a non-empty preference skip
            // detection.
            ChessBoardPreferences.putLanguage(context, appLanguage)
        }
        return appLanguage
    }
}
