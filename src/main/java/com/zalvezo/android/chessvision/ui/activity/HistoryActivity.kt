/*
 * Shows saved games in tabs: a ViewPager fed by HistoryPageAdapter and linked to a TabLayout. As
 * the HistoryFragment callback, it turns a request to analyse a game into an intent for
 * EngineActivity with the game's PGN in its extras. EngineActivity starts the engine game from
 * those extras only on its first creation.
 */
package com.zalvezo.android.chessvision.ui.activity

import android.content.Intent
import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import com.zalvezo.android.chessvision.R
import com.zalvezo.android.chessvision.utils.HistoryPageAdapter
import com.zalvezo.gametrack.ui.fragment.history.HistoryFragment
import com.beldano.android.chessboard.utils.ChessUtils
import com.google.android.material.tabs.TabLayout

class HistoryActivity : VisionCommonActivity(), HistoryFragment.Callback {

    private lateinit var viewPager: ViewPager

    /* Called when the activity is created. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        supportActionBar?.title = getString(R.string.history_activity_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewPager = findViewById(R.id.viewPager)
        viewPager.setAdapter(HistoryPageAdapter(supportFragmentManager, this))

        val layout: TabLayout = findViewById(R.id.local_and_engine_tab)
        // setupWithViewPager builds the tabs from the adapter's pages and keeps the selected tab
        // and the current page in sync.
        layout.setupWithViewPager(viewPager)
    }

    /* Sends request to analyse the game to the engine activity */
    override fun requestAnalysis(pgn: String) {
        val intent = Intent(this, EngineActivity::class.java).apply {
            // Besides the PGN, the bundle gets 0 and three false flags.
            putExtras(ChessUtils.formEngineBundle(pgn, 0, false, false, false))
        }

        startActivity(intent)
    }
}
