package com.zalvezo.android.chessvision.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import com.zalvezo.android.chessvision.R
import com.beldano.android.chessboard.ui.EngineFragment

/**
 * Hosts EngineFragment and carries out its menu and title requests.
 */
class EngineActivity : VisionCommonActivity(), EngineFragment.EngineFragmentCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_engine)

        supportActionBar?.title = getString(R.string.engine_analyse_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // check if activity was started with a game
        val fragment = fragmentManagerEx.findFragmentById(R.id.fragment_engine_game) as EngineFragment?
        if (savedInstanceState == null && intent.extras != null && fragment != null)
            fragment.startEngineGame(intent.extras)
    }

    /* Called when language selected in the Settings changed */
    override fun onLanguageChanged() {
        // The fragment may be absent, so the language change is skipped then.
        val fragment = fragmentManagerEx.findFragmentById(R.id.fragment_engine_game) as EngineFragment?
        fragment?.onLanguageChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.engine_menu, menu)
        return true
    }

    /* Opens the settings screen when the settings item is selected */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Items other than settings fall through to the base implementation.
        return when (item.itemId) {
            R.id.action_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /* Asks activity to invalidate options menu */
    override fun invalidateMenu() {
        // Makes the system call onCreateOptionsMenu again.
        invalidateOptionsMenu()
    }

    /* Asks activity to update its title */
    override fun updateTitle(title: String?) {
        setTitle(title)
    }

}
