/*
 * Settings screen that carries out actions requested by ChessPreferenceFragment and
 * VoicePreferenceDialog. onCreate applies the saved language before the activity is built. The
 * activity supplies VisionTTS as the speech engine and applies night-mode changes to both the app
 * and itself. A language change updates the locale and speech and then recreates the screen so its
 * text reloads.
 */
package com.zalvezo.android.chessvision.ui.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatDelegate
import com.zalvezo.android.chessvision.R
import com.zalvezo.android.chessvision.sound.VisionTTS
import com.beldano.android.chessboard.ChessBoardPreferences
import com.beldano.android.chessboard.ui.preference.ChessPreferenceFragment
import com.beldano.android.sound.TTSManager
import com.beldano.android.ui.dialogs.VoicePreferenceDialog
import com.beldano.android.utils.LocaleUtils

class SettingsActivity : VisionCommonActivity(), ChessPreferenceFragment.Callback,
        VoicePreferenceDialog.Callback {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The locale is set before super.onCreate so the layout and title load in the saved
        // language.
        val language = ChessBoardPreferences.getLanguage(this)
        LocaleUtils.setLocale(this, language)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.title = getString(R.string.preference_title)
        }
    }

    override fun getTtsManager(): TTSManager {
        return VisionTTS
    }

    override fun applyNightMode(mode: Int) {
        // The global default covers activities created later, while the local mode and
        // applyDayNight update this activity at once.
        AppCompatDelegate.setDefaultNightMode(mode)
        delegate.localNightMode = mode
        delegate.applyDayNight()
    }

    override fun applyLanguage(language: String) {
        LocaleUtils.setLocale(applicationContext, language)
        VisionTTS.onLanguageChanged(applicationContext, language)
        // The screen is recreated because strings already shown keep the old language.
        restartActivity()
    }

    override fun startNotificationsFragment() {

    }

    override fun startAboutActivity() {
        startActivity(Intent(this, AboutActivity::class.java))
    }

    override fun startFaqActivity() {

    }

    /**
     * Finishes and relaunches itself with zero transitions and FLAG_ACTIVITY_NO_ANIMATION, so the
     * reload shows no animation.
     */
    private fun restartActivity() {
        finish()
        overridePendingTransition(0, 0)
        val intent = Intent(this, SettingsActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
        startActivity(intent)
        overridePendingTransition(0, 0)
    }
}
