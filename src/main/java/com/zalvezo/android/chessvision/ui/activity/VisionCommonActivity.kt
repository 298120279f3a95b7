package com.zalvezo.android.chessvision.ui.activity

import android.os.Bundle
import android.view.MenuItem
import com.zalvezo.android.chessvision.utils.logging.GameTrackWorkManager
import com.beldano.android.chessboard.ChessBoardPreferences
import com.beldano.android.ui.AppCompatActivityEx

/**
 * Base of the app's activities. The action bar's up arrow closes the screen, the resumed activity
 * is handed to GameTrackWorkManager for its messages, and onLanguageChanged is called when the
 * language saved in the settings is no longer the one the activity was created with.
 */
abstract class VisionCommonActivity : AppCompatActivityEx() {

    private var language = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        language = ChessBoardPreferences.getLanguage(this)
    }

    override fun onResume() {
        super.onResume()
        GameTrackWorkManager.sendMessage(this, 0x08, obj = this)

        val savedLanguage = ChessBoardPreferences.getLanguage(this)
        if (savedLanguage != language) {
            language = savedLanguage
            onLanguageChanged()
        }
    }

    /* Called when language selected in the Settings changed */
    open fun onLanguageChanged() {
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
