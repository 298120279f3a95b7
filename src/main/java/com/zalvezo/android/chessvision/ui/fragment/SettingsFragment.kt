/*
 * Settings screen built on the shared chess preference fragment. It supplies this app's own
 * preference XML, then removes entries it does not use: the show-captured, big, FAQ and
 * notifications keys.
 */
package com.zalvezo.android.chessvision.ui.fragment

import android.os.Bundle

import androidx.preference.Preference
import androidx.preference.PreferenceCategory

import com.zalvezo.android.chessvision.R
import com.beldano.android.chessboard.ui.preference.ChessPreferenceFragment

class SettingsFragment : ChessPreferenceFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Remove some preferences from the screen.
        val boardCat: PreferenceCategory? = findPreference(getString(R.string.pref_board_cat_key))
        // Each category lookup may return null, and then its removals are skipped. Once a category
        // is found, though, its child key must exist, or the !! throws during onCreate.
        if (boardCat != null) {
            val prefShowCaptured: Preference = boardCat.findPreference(getString(R.string.pref_board_show_captured_key))!!
            boardCat.removePreference(prefShowCaptured)
            val prefBig: Preference = boardCat.findPreference(getString(R.string.pref_board_big_key))!!
            boardCat.removePreference(prefBig)
        }

        val aboutCat: PreferenceCategory? = findPreference(getString(R.string.pref_common_cat_about_key))
        if (aboutCat != null) {
            val prefFaq: Preference = aboutCat.findPreference(getString(R.string.pref_common_faq_key))!!
            aboutCat.removePreference(prefFaq)
        }

        val commonCat: PreferenceCategory? = findPreference(getString(R.string.pref_common_cat_common_key))
        if (commonCat != null) {
            val prefNotifications: Preference = commonCat.findPreference(getString(R.string.pref_common_notifications_key))!!
            commonCat.removePreference(prefNotifications)
        }
    }

    /**
     * Hands this app's preferences_vision resource to the base fragment's loading step.
     */
    override fun loadCustomPreferences() {
        addPreferencesFromResource(R.xml.preferences_vision)
    }
}
