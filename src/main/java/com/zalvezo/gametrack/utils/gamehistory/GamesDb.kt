/*
 * Keeps game history in the preferences file named by a string resource, rebuilding each entry
 * from its JSON value alone.
 */
package com.zalvezo.gametrack.utils.gamehistory

import android.content.Context
import com.zalvezo.gametrack.R

class GamesDb(context: Context) : PreferencesDb<GameData> (context) {
    override fun getPreferencesKey(): String {
        return context.getString(R.string.pref_key_game_history_v2)
    }

    override fun convert(key: String, value: String): GameData {
        return GameData.fromValue(value)
    }
}
