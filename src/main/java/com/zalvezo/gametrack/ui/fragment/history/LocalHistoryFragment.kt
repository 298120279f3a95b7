/*
 * Shows only local-mode games; its own static handler delivers dialog results to whichever
 * instance is resumed.
 */
package com.zalvezo.gametrack.ui.fragment.history

import com.zalvezo.gametrack.utils.gamehistory.GameData
import com.beldano.android.ui.StaticHandler

class LocalHistoryFragment : HistoryFragment() {
    companion object {
        private val handler = StaticHandler()
    }

    override fun getGuiHandler(): StaticHandler = handler

    override fun getMode(): GameData.Mode = GameData.Mode.Local
}
