/*
 * Reads and writes the chess board's user settings in the shared preferences returned by the
 * inherited getPreferences(context). Board, piece and marker themes, notation nationalization and
 * night mode are stored as decimal strings and parsed back to int on read. Their defaults, like
 * several boolean defaults, come from the ChessSettings held by ChessSettingsManager.INSTANCE, and
 * the remaining defaults are fixed literals. Most keys are string resources, but the engine
 * options use literal keys declared here. Every writer finishes with apply(), so a getter called
 * right after a put already sees the new value.
 */
package com.beldano.android.chessboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import com.beldano.android.Preferences;
import com.beldano.android.chessboard.utils.ChessSettings;
import com.beldano.android.chessboard.utils.ChessSettingsManager;
import com.beldano.android.chessboardlibrary.R;

public class ChessBoardPreferences extends Preferences {

    /**
     * Fixed value that does not depend on any stored preference or on the context.
     */
    public static int getMoveAnimationInterval() {
        return 25;
    }

    /**
     * The value is kept as a string, so the default is also turned into a string and the result
     * parsed. For example, a stored "3" returns 3, and a missing key returns the ChessSettings
     * default. A stored string that is not a decimal integer makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static int getBoardPreferences(Context context) {
        ChessSettings chessSettings = ChessSettingsManager.INSTANCE.getBoardSettings();
        String idStr = getPreferences(context).getString(context.getString(R.string.pref_board_board_key),
                String.valueOf(chessSettings.getDefaultBoardTheme()));
        return Integer.parseInt(idStr);
    }

    /**
     * Same string-to-int scheme as the board theme, written by putPiecePreferences.
     */
    public static int getPiecePreferences(Context context) {
        ChessSettings chessSettings = ChessSettingsManager.INSTANCE.getBoardSettings();
        String idStr = getPreferences(context).getString(context.getString(R.string.pref_board_piece_key),
                String.valueOf(chessSettings.getDefaultPieceTheme()));
        return Integer.parseInt(idStr);
    }

    /**
     * Same string-to-int scheme, written by putMarkerPreferences.
     */
    public static int getMarkerPreferences(Context context) {
        ChessSettings chessSettings = ChessSettingsManager.INSTANCE.getBoardSettings();
        String idStr = getPreferences(context).getString(context.getString(R.string.pref_board_marker_key),
                String.valueOf(chessSettings.getDefaultMarkerType()));
        return Integer.parseInt(idStr);
    }

    /**
     * The ChessSettings default applies only while the key has never been written.
     */
    public static boolean getShowCoordinates(Context context) {
        ChessSettings chessSettings = ChessSettingsManager.INSTANCE.getBoardSettings();
        return getPreferences(context).getBoolean(context.getString(R.string.pref_board_show_coordinates_key),
                chessSettings.getDefaultShowCoordinates());
    }

    /**
     * Defaults to true when the key is missing.
     */
    public static boolean getKeepScreenOn(Context context) {
        return getPreferences(context).getBoolean(context.getString(R.string.pref_game_keep_screen_on_key), true);
    }

    public static boolean getShowCapturedInsteadBalance(Context context) {
        return getPreferences(context).getBoolean(context.getString(R.string.pref_board_show_captured_key), false);
    }

    public static boolean getTwoClicksMove(Context context) {
        return getPreferences(context).getBoolean(context.getString(R.string.pref_game_two_clicks_key), true);
    }

    /**
     * The default comes from ChessSettings, not from a literal.
     */
    public static boolean getShowAvailableMoves(Context context) {
        ChessSettings chessSettings = ChessSettingsManager.INSTANCE.getBoardSettings();
        return getPreferences(context).getBoolean(context.getString(R.string.pref_board_show_available_moves_key),
                chessSettings.getDefaultShowMoves());
    }

    public static boolean getSoundEnabled(Context context) {
        return getPreferences(context).getBoolean(context.getString(R.string.pref_board_sounds_key), true);
    }

    /**
     * Parsed from the string written by putNotaNationalized, so a stored non-numeric value throws
     * here.
     */
    public static int getNotaNationalized(Context context) {
        ChessSettings chessSettings = ChessSettingsManager.INSTANCE.getBoardSettings();
        String idStr = getPreferences(context).getString(context.getString(R.string.pref_nota_nationalize_key),
                String.valueOf(chessSettings.getDefaultNotaNationalized()));
        return Integer.parseInt(idStr);
    }

    public static boolean getAutoPromote(Context context) {
        return getPreferences(context).getBoolean(context.getString(R.string.pref_game_auto_promote_key), false);
    }

    public static boolean getBrowseLayout(Context context) {
        ChessSettings chessSettings = ChessSettingsManager.INSTANCE.getBoardSettings();
        return getPreferences(context).getBoolean(context.getString(R.string.pref_board_big_key),
                chessSettings.getDefaultBrowseLayout());
    }

    /**
     * 0 means unset here: both a missing key and a stored 0 fall back to the density-based
     * default, so 0 can never be returned as a real size.
     */
    public static int getNotationTextSize(Context context) {
        int textSize = getPreferences(context).getInt(context.getString(R.string.pref_nota_text_size_key), 0);
        return (textSize == 0) ? getDefaultNotationTextSize(context) : textSize;
    }

    /**
     * Density picks the default. For example, densityDpi 480 is above DENSITY_XHIGH (320) and
     * gives 14, 120 is below DENSITY_MEDIUM (160) and gives 19, and anything from 160 to 320
     * inclusive gives 16.
     */
    public static int getDefaultNotationTextSize(Context context) {
        int density = context.getResources().getDisplayMetrics().densityDpi;
        if (density > DisplayMetrics.DENSITY_XHIGH) return 14;
        else if (density < DisplayMetrics.DENSITY_MEDIUM) return 19;
        else return 16;
    }

    /**
     * Stored as a string like the theme ids, and parsed the same way.
     */
    public static int getNightModeStatus(Context context) {
        ChessSettings chessSettings = ChessSettingsManager.INSTANCE.getBoardSettings();
        String statusStr = getPreferences(context).getString(context.getString(R.string.pref_common_night_mode_key),
                String.valueOf(chessSettings.getDefaultNightMode()));
        return Integer.parseInt(statusStr);
    }

    /**
     * Returns an empty string when no language was ever stored.
     */
    public static String getLanguage(Context context) {
        return getPreferences(context).getString(context.getString(R.string.pref_common_language_key), "");
    }

    /**
     * 800 is used until a duration is stored under the resource key.
     */
    public static int getMoveAnimationDuration(Context context) {
        return getPreferences(context).getInt(context.getString(R.string.pref_board_animation_duration_key), 800);
    }

    /**
     * Multiplying before dividing keeps integer precision: 800 gives 240. Because both pauses
     * truncate, they can add up to less than the duration, for example 801 gives 240 and 560.
     */
    public static int getAnimationPrePremovePause(Context context) {
        return getMoveAnimationDuration(context) * 30 / 100;
    }

    /**
     * 70% of the duration, truncated: 800 gives 560.
     */
    public static int getAnimationPostPremovePause(Context context) {
        return getMoveAnimationDuration(context) * 70 / 100;
    }

    //Accessors for preferences managing

    public static void putBoardPreferences(Context context, int boardId) {
        SharedPreferences.Editor sp = getPreferences(context).edit();
        // Written as a string so that getBoardPreferences can read it with getString. Storing an
        // int under this key would make that getString throw ClassCastException.
        sp.putString(context.getString(R.string.pref_board_board_key), String.valueOf(boardId));
        // apply() updates the in-memory map at once and writes to disk in the background, so the
        // result of the write is not reported.
        sp.apply();
    }

    public static void putPiecePreferences(Context context, int pieceId) {
        SharedPreferences.Editor sp = getPreferences(context).edit();
        sp.putString(context.getString(R.string.pref_board_piece_key), String.valueOf(pieceId));
        sp.apply();
    }

    public static void putMarkerPreferences(Context context, int markerId) {
        SharedPreferences.Editor sp = getPreferences(context).edit();
        sp.putString(context.getString(R.string.pref_board_marker_key), String.valueOf(markerId));
        sp.apply();
    }

    public static void putAutoPromote(Context context, boolean status) {
        SharedPreferences.Editor sp = getPreferences(context).edit();
        sp.putBoolean(context.getString(R.string.pref_game_auto_promote_key), status);
        sp.apply();
    }

    public static void putNotaNationalized(Context context, int nation) {
        SharedPreferences.Editor sp = getPreferences(context).edit();
        // Written as a string to match the getString and parseInt read in getNotaNationalized.
        sp.putString(context.getString(R.string.pref_nota_nationalize_key), String.valueOf(nation));
        sp.apply();
    }

    /**
     * Overrides the ChessSettings default that getBrowseLayout falls back to.
     */
    public static void putBrowseLayout(Context context, boolean status) {
        SharedPreferences.Editor sp = getPreferences(context).edit();
        sp.putBoolean(context.getString(R.string.pref_board_big_key), status);
        sp.apply();
    }

    public static void putNightModeStatus(Context context, int status) {
        SharedPreferences.Editor sp = getPreferences(context).edit();
        // Written as a string to match getNightModeStatus.
        sp.putString(context.getString(R.string.pref_common_night_mode_key), String.valueOf(status));
        sp.apply();
    }

    public static void putLanguage(Context context, String language) {
        SharedPreferences.Editor sp = getPreferences(context).edit();
        // Passing null removes the key, after which getLanguage returns an empty string.
        sp.putString(context.getString(R.string.pref_common_language_key), language);
        sp.apply();
    }

    /**
     * A literal key, unlike the resource-based keys above. It is shared by putExternalEnginePath
     * and getExternalEnginePath.
     */
    private static final String ENGINE_PATH = "engine_path";

    //Specific preferences for engines
    public static void putExternalEnginePath(Context context, String engine) {
        SharedPreferences.Editor sp = getPreferences(context).edit();
        // No check is made on the path, so any string, including an empty one, is stored as given.
        sp.putString(ENGINE_PATH, engine);
        sp.apply();
    }

    public static String getExternalEnginePath(Context context) {
        return getPreferences(context).getString(ENGINE_PATH, "");
    }

    //Engine search limits - # of plies
    public static final String ANALYSIS_DEPTH = "analysis_depth";
    /**
     * Stored as an int with no range check, so zero or negative depths are kept as passed.
     */
    public static void putEngineMaxDepth(Context context, int depth) {
        SharedPreferences.Editor sp = getPreferences(context).edit();
        sp.putInt(ANALYSIS_DEPTH, depth);
        sp.apply();
    }
    public static int getEngineMaxDepth(Context context) {
        // Defaults to 10 plies when unset.
        return getPreferences(context).getInt(ANALYSIS_DEPTH, 10);
    }

    //Engine search limits - milliseconds
    public static final String ANALYSIS_TIME = "analysis_time";
    /**
     * Kept apart from ANALYSIS_TIME: the time limit and the infinite flag are stored separately,
     * and no method here decides between them.
     */
    public static final String ANALYSIS_INFINITE = "analysis_infinite";
    public static void putEngineMaxTime(Context context, int timeInMillis) {
        SharedPreferences.Editor sp = getPreferences(context).edit();
        sp.putInt(ANALYSIS_TIME, timeInMillis);
        sp.apply();
    }
    public static void putEngineMaxInfinite(Context context, boolean infinite) {
        SharedPreferences.Editor sp = getPreferences(context).edit();
        sp.putBoolean(ANALYSIS_INFINITE, infinite);
        sp.apply();
    }
    public static int getEngineMaxTime(Context context) {
        // Defaults to 2000 ms when no time has been stored.
        return getPreferences(context).getInt(ANALYSIS_TIME, 2000);
    }
    public static boolean getEngineMaxInfinite(Context context) {
        // Defaults to true, so analysis counts as unlimited until the flag is explicitly written.
        return getPreferences(context).getBoolean(ANALYSIS_INFINITE, true);
    }

    public static final String ENGINE_ARROWS = "engine_arrows";
    public static void putEngineArrows(Context context, boolean enable) {
        SharedPreferences.Editor sp = getPreferences(context).edit();
        sp.putBoolean(ENGINE_ARROWS, enable);
        sp.apply();
    }
    public static boolean getEngineArrows(Context context) {
        // Arrows are off until enabled.
        return getPreferences(context).getBoolean(ENGINE_ARROWS, false);
    }

    public static final String ENGINE_LINES_COUNT = "engine_lines_count";
    public static void putEngineLines(Context context, int lines) {
        SharedPreferences.Editor sp = getPreferences(context).edit();
        sp.putInt(ENGINE_LINES_COUNT, lines);
        sp.apply();
    }
    public static int getEngineLines(Context context) {
        // Defaults to a single line when unset.
        return getPreferences(context).getInt(ENGINE_LINES_COUNT, 1);
    }
}
