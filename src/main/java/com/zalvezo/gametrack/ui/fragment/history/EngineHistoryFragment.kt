package com.zalvezo.gametrack.ui.fragment.history

import com.zalvezo.gametrack.utils.gamehistory.GameData
import com.beldano.android.ui.StaticHandler

/**
 * Specialized fragment for history of games with the engine.
 */
class EngineHistoryFragment : HistoryFragment() {
    companion object {
        /**
         * Shared by every instance of this class. Results reach whichever instance is resumed.
         */
        private val handler = StaticHandler()
    }

    override fun getGuiHandler(): StaticHandler = handler

    override fun getMode(): GameData.Mode = GameData.Mode.Engine
}
