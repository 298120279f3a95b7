/*
 * UI hooks through which track holders report tracker problems, recognized user moves and the end
 * of the game.
 */
package com.zalvezo.android.chessvision.utils.trackholders

import com.zalvezo.gametrack.ui.fragment.IChessGame
import com.beldano.gamer.Move

interface BaseTrackInformer {
    fun showIllegalInfo(info: String)
    fun showTextCantFind(generatedFen: String)
    fun userMove(move: Move, game: IChessGame)
    fun informThatGameFinished(stopCase: String)
}
