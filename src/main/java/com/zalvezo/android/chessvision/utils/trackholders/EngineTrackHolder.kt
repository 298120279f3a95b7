/*
 * Engine mode: every move the tracker finds is either the user's own move or must confirm the
 * engine move pending on screen. putEngineMove stores the engine move as pending and asks the UI
 * to synthesize it; while a move is pending, each detected move is compared against it, a match
 * clears it and a mismatch triggers synthesis again. Dropping a move clears any pending engine
 * move.
 */
package com.zalvezo.android.chessvision.utils.trackholders

import com.zalvezo.android.chessvision.utils.logging.IGameLogger
import com.zalvezo.android.chessvision.utils.recognition.IGameTracker
import com.zalvezo.android.chessvision.utils.recognition.IGameTrackerProvider
import com.zalvezo.gametrack.ui.fragment.IChessGame
import com.zalvezo.gametrack.utils.gamehistory.GameData
import com.beldano.gamer.Move

import java.util.concurrent.atomic.AtomicInteger

class EngineTrackHolder<V>(private val uiInformer: EngineTrackInformer,
                           private val game: IChessGame,
                           logger: IGameLogger<V>,
                           gameTrackerProvider: IGameTrackerProvider<V>
) : BaseTrackHolder<V>(uiInformer, game, logger) {
    override val gameMode = GameData.Mode.Engine
    override val gameTracker: IGameTracker<V> = gameTrackerProvider.provide(this)
    override val logCounter = AtomicInteger(0)
    /**
     * Counts engine moves when they arrive and user moves when they are found; logGame saves the
     * game only when this is above zero.
     */
    override var gameMovesCounter: Int = 0

    // Engine move awaiting confirmation on the board
    private var waitingForMove: Move? = null
    /**
     * Remembers the last mismatching move so the same wrong detection repeated frame after frame
     * triggers synthesis only once; cleared whenever the pending move changes.
     */
    private var lastWrongMoveString: String? = null

    fun putEngineMove(move: Move) {
        gameMovesCounter++
        uiInformer.showEngineMove(move)
        updateWaitingMove(move)
        synthesizeEngineMoveAndResume(waitingForMove!!)
    }

    override fun dropLastMove() {
        super.dropLastMove()

        // Runs after the base drop, so the tracker is already reset before the pending move and
        // its display are cleared.
        if (waitingForMove != null) {
            waitingForMove = null
            uiInformer.hideEngineMove()
        }
    }

    // Recognizer callbacks implementation
    override fun trackerFoundMove(move: Move): Boolean {
        // Returns false only for a detection that does not match the pending engine move; user
        // moves are always accepted.
        return if (waitingForMove != null) validateEngineMove(move) else userMoveFound(move).let { true }
    }

    private fun validateEngineMove(move: Move): Boolean {
        return if (waitingForMove!!.toFlashString() == move.toFlashString()) rightEngineMoveFound().let { true }
        else {
            val moveString = move.toFlashString()
            // With wrong detections X, X, Y, X, synthesis runs for the first X, for Y and for the
            // last X, but not for the second X.
            if (lastWrongMoveString != moveString) {
                lastWrongMoveString = moveString
                wrongEngineMoveFound()
            }
            false
        }
    }

    private fun rightEngineMoveFound() {
        updateWaitingMove(null)
        uiInformer.engineMoveAccepted()
    }

    private fun wrongEngineMoveFound() {
        synthesizeEngineMoveAndResume(waitingForMove!!)
    }

    private fun userMoveFound(move: Move) {
        gameMovesCounter++
        uiInformer.userMove(move, game)
    }

    // Private methods
    private fun synthesizeEngineMoveAndResume(move: Move) {
        uiInformer.synthesizeEngineMove(move)
    }

    private fun updateWaitingMove(waitingForMove: Move?) {
        this.waitingForMove = waitingForMove
        lastWrongMoveString = null
    }
}
