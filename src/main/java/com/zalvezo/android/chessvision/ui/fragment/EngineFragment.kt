/*
 * Reuses the shared engine fragment unchanged and only supplies this app's fragment_engine layout.
 */
package com.zalvezo.android.chessvision.ui.fragment

import com.zalvezo.android.chessvision.R

class EngineFragment : com.beldano.android.chessboard.ui.EngineFragment() {

    //Fragment layout ID
    override val layoutResource = R.layout.fragment_engine
}
