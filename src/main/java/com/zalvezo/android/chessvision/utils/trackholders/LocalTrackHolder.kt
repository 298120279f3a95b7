/*
 * Local mode, where every move the tracker finds is taken as a player's move: it is counted so
 * logGame can save the game, forwarded to the UI, and always accepted.
 */
package com.zalvezo.android.chessvision.utils.trackholders

import com.zalvezo.android.chessvision.utils.logging.IGameLogger
import com.zalvezo.android.chessvision.utils.recognition.IGameTracker
import com.zalvezo.android.chessvision.utils.recognition.IGameTrackerProvider
import com.zalvezo.gametrack.ui.fragment.IChessGame
import com.zalvezo.gametrack.utils.gamehistory.GameData
import com.beldano.gamer.Move

import java.util.concurrent.atomic.AtomicInteger

class LocalTrackHolder<V>(private val uiInformer: BaseTrackInformer,
                          private val game: IChessGame,
                          logger: IGameLogger<V>,
                          gameTrackerProvider: IGameTrackerProvider<V>
) : BaseTrackHolder<V>(uiInformer, game, logger) {
    override val gameMode = GameData.Mode.Local
    override val gameTracker: IGameTracker<V> = gameTrackerProvider.provide(this)
    override val logCounter = AtomicInteger(0)
    override var gameMovesCounter: Int = 0

    // Recognizer callbacks implementation
    override fun trackerFoundMove(move: Move): Boolean {
        // Increments before the UI call, so a game saved from that callback already counts this
        // move.
        gameMovesCounter++
        uiInformer.userMove(move, game)
        return true
    }
}
