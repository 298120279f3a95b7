/*
 * Builds a new GameTracker for each callback. Every tracker built here shares one logger, one
 * solver and one recognizer.
 */
package com.zalvezo.android.chessvision.utils.recognition

import com.zalvezo.android.chessvision.utils.logging.IGameLogger
import org.opencv.core.Mat

class GameTrackerProvider(
    private val logger: IGameLogger<Mat>,
    private val solverProvider: IGamePositionSolver,
    private val recognizerProvider: IGameRecognizer<Mat>
): IGameTrackerProvider<Mat> {

    override fun provide(callback: IGameTracker.Callback): IGameTracker<Mat> {
        // Each construction logs the start position and rotation again.
        return GameTracker(callback, logger, solverProvider, recognizerProvider)
    }

}
