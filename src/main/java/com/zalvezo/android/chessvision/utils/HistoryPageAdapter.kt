/*
 * Feeds a two-page pager with the local game history and the games-against-computer history, using
 * titles from string resources.
 */
package com.zalvezo.android.chessvision.utils

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.zalvezo.android.chessvision.R
import com.zalvezo.gametrack.ui.fragment.history.EngineHistoryFragment
import com.zalvezo.gametrack.ui.fragment.history.HistoryFragment
import com.zalvezo.gametrack.ui.fragment.history.LocalHistoryFragment

class HistoryPageAdapter(fragmentManager: FragmentManager, context: Context) : FragmentPagerAdapter(fragmentManager) {

    private val tabTitles = arrayOf(
        context.getString(R.string.tab_local),
        context.getString(R.string.tab_with_computer)
    )
    /**
     * Each adapter creates one instance of each fragment and returns it by index, so a fragment is
     * matched to its title by position.
     */
    private val tabFragments = arrayOf<HistoryFragment>(
        LocalHistoryFragment(),
        EngineHistoryFragment()
    )

    /**
     * The page count comes from the titles, so both arrays must keep the same length and order.
     */
    override fun getCount() = tabTitles.size

    override fun getItem(position: Int): Fragment = tabFragments[position]

    override fun getPageTitle(position: Int): CharSequence = tabTitles[position]
}
