/*
 * Contract of a move tracker that is fed frames or rotated positions. Its Callback receives found,
 * unfound and illegal moves.
 */
package com.zalvezo.android.chessvision.utils.recognition

import com.zalvezo.gametrack.utils.PositionData
import com.beldano.gamer.Move

interface IGameTracker<V> {

    fun putFrameData(frame: V)

    fun tryRotatedPosition(position: PositionData)

    fun recalibrate()

    fun reInit(fen: String)

    interface Callback {

        // Returning false makes GameTracker drop the move from the solver.
        fun trackerFoundMove(move: Move): Boolean

        fun trackerCantFindMove(fen: String)

        fun trackerDetectedIllegalMove(move: String)

    }

}
