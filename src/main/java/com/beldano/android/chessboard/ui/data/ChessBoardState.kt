package com.beldano.android.chessboard.ui.data

import android.os.Handler

/**
 * Delivers what a board's dialogs send to the board's current view (what 1001: the Move to make,
 * 1002: refresh the board). Messages posted while no view is loaded wait for the next one.
 */
class ChessBoardState {
    private var handler: Handler? = null
    private val pending = ArrayList<Pair<Int, Any?>>()

    fun onChessBoardLoaded(handler: Handler) {
        this.handler = handler
        pending.forEach { handler.obtainMessage(it.first, it.second).sendToTarget() }
        pending.clear()
    }

    fun onChessBoardDestroyed() {
        handler = null
    }

    fun post(what: Int, obj: Any?) {
        handler?.obtainMessage(what, obj)?.sendToTarget() ?: pending.add(what to obj)
    }
}
