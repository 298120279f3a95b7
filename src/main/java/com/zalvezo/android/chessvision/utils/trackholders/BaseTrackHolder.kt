/*
 * Feeds camera frames to a recognition tracker at a limited rate, and turns user corrections and
 * the end of a game into tracker resets and a saved history entry. Subclasses supply the tracker,
 * game mode and counters, and they receive the tracker's callbacks because the holder is passed to
 * the tracker as its callback. Every tracker call shown here runs under one lock, so frame
 * processing never overlaps a reinit, rotation or recalibration. The allowFrames and
 * gameWasFinished flags decide whether a frame reaches the tracker at all.
 */
package com.zalvezo.android.chessvision.utils.trackholders

import android.content.Context

import com.zalvezo.android.chessvision.utils.logging.IGameLogger
import com.zalvezo.android.chessvision.utils.recognition.IGameTracker
import com.zalvezo.gametrack.ui.fragment.IChessGame
import com.zalvezo.gametrack.utils.PositionData
import com.zalvezo.gametrack.utils.gamehistory.GameData
import com.zalvezo.gametrack.utils.gamehistory.GamesDb
import com.zalvezo.gametrack.utils.gamehistory.GamesHistory
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

abstract class BaseTrackHolder<V>(private val uiInformer: BaseTrackInformer,
                                  private val game: IChessGame,
                                  private val logger: IGameLogger<V>) : IGameTracker.Callback {
    protected abstract val gameTracker: IGameTracker<V>
    protected abstract val gameMode: GameData.Mode
    protected abstract val logCounter: AtomicInteger
    protected abstract val gameMovesCounter: Int

    /**
     * Set only by gameFinished and never cleared, so once a game ends no later frame reaches the
     * tracker.
     */
    private var gameWasFinished = false

    /**
     * Time of the last frame accepted by inFrameRate, in milliseconds, written only there.
     */
    private var lastFrameTime: Long = 0

    // Flag to skip a frame while the tracker is being updated
    private val allowFrames = AtomicBoolean(true)

    /**
     * Guards every gameTracker call so frame data and tracker resets from different threads do not
     * interleave.
     */
    private val lock = Any()


    // Recognizer callbacks implementation
    override fun trackerDetectedIllegalMove(info: String) {
        uiInformer.showIllegalInfo(info)
    }

    override fun trackerCantFindMove(generatedFen: String) {
        uiInformer.showTextCantFind(generatedFen)
    }

    // Public methods
    open fun dropLastMove() {
        // The game drops the move first, so reInit receives the position after the drop and the
        // tracker's baseline matches the board; any exception is reported to Crashlytics and
        // swallowed.
        try {
            game.dropLastMove()
            synchronized(lock) {
                gameTracker.reInit(game.fen)
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    fun userFixesPosition(fen: String) {
        // While this is false, onCameraFrame passes frames through without queuing them behind the
        // lock held below.
        allowFrames.set(false)   // Will skip one frame
        synchronized(lock) {
            gameTracker.tryRotatedPosition(PositionData(fen))
        }
        allowFrames.set(true)
    }

    fun recalibrate() {
        allowFrames.set(false) // Will skip one frame
        synchronized(lock) {
            gameTracker.recalibrate()
        }
        allowFrames.set(true)
    }

    fun onCameraFrame(inputFrame: V): V {
        // inFrameRate is checked first, so it advances lastFrameTime even when the frame is then
        // rejected by the other two conditions.
        if (inFrameRate() && !gameWasFinished && allowFrames.get()) {
            synchronized(lock) {
                gameTracker.putFrameData(inputFrame)
            }
        }
        // The frame is always returned unchanged, whether or not the tracker saw it.
        return inputFrame
    }

    fun gameFinished(context: Context, stopCase: String) {
        gameWasFinished = true
        logGame(context)
        uiInformer.informThatGameFinished(stopCase)
    }

    val fen: String
        get() = game.fen

    // Saves the game to history only once and only if moves were made
    fun logGame(context: Context) {
        // Only the first call sees the counter reach 1, so the game is saved at most once; a first
        // call made with zero moves still uses up that single chance.
        if (logCounter.incrementAndGet() == 1 && gameMovesCounter > 0) {
            GamesHistory.getInstance(GamesDb(context)).addGame(GameData(
                    logger.getGameStartTime(),
                    game.pgn,
                    gameMode
            ))
            logger.gameFinished()
        }
    }

    // Private methods
    private fun inFrameRate(): Boolean {
        // A frame is accepted only if at least 66 ms have passed: with lastFrameTime 1000, now
        // 1050 gives 50 and is rejected, while now 1070 passes and becomes the new lastFrameTime,
        // capping the rate at about 15 frames per second.
        val now = System.currentTimeMillis()

        return if (now - lastFrameTime < 66) false else {
            lastFrameTime = now
            true
        }
    }

    companion object
}
