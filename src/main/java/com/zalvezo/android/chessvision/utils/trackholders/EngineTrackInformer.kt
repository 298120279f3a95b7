/*
 * Extra UI hooks for engine mode: showing, synthesizing, hiding and confirming the engine's move.
 */
package com.zalvezo.android.chessvision.utils.trackholders

import com.beldano.gamer.Move

interface EngineTrackInformer : BaseTrackInformer {
    fun showEngineMove(move: Move)
    fun synthesizeEngineMove(move: Move)
    fun hideEngineMove()
    fun engineMoveAccepted()
}
