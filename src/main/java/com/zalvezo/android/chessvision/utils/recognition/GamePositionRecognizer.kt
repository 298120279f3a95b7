/*
 * Tracks a chess game from camera frames in two phases. While searching, each frame is checked for
 * the board; once corners are found, they are stored together with the gravity direction and the
 * recognizer switches to tracking. While tracking, every frame goes to the game recognizer with
 * those stored values, and the result is position data and changes, or null when nothing is
 * recognized. recalibrate() returns to searching, and the remaining overrides pass position
 * feedback on to the game recognizer.
 */
package com.zalvezo.android.chessvision.utils.recognition

import com.zalvezo.gametrack.utils.PositionData
import com.zalvezo.vision.tensorflow.base.IChessClassifier
import com.zalvezo.vision.tensorflow.base.IHandDetector
import com.zalvezo.vision.tools.ContinuousMatOfPoint2f
import com.zalvezo.vision.tools.IGravityInformer
import com.zalvezo.vision.tools.VisionAdapter
import com.zalvezo.vision.visual.BoardImagePainter
import com.zalvezo.vision.visual.GameRecognizer
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.imgproc.Imgproc

class GamePositionRecognizer(
        private val gravityInformer: IGravityInformer,
        chessClassifier: IChessClassifier,
        handDetector: IHandDetector,
        initialFen: String
) : IGameRecognizer<Mat> {
    private enum class State {
        SEARCH_FOR_BOARD,
        TRACK_GAME
    }

    private var state = State.SEARCH_FOR_BOARD
    private val gameBoardScanner = GameRecognizer<GameRecognizer.GameScannerData>(handDetector, chessClassifier, initialFen)

    private val gray = Mat()

    /**
     * Only searchForBoard() assigns these, and trackGame() reads both. TRACK_GAME is entered only
     * after a successful detection has assigned them.
     */
    private lateinit var gravity: Point
    private lateinit var transform: MatOfPoint2f

    override fun updateCurrentPosition(position: PositionData) = gameBoardScanner.setCurrentPosition(position)

    override fun discardPositionRecognized() = gameBoardScanner.positionDropped()

    override fun useLastFrame() = gameBoardScanner.useLastFrame()

    override fun recalibrate() {
        state = State.SEARCH_FOR_BOARD
    }

    override fun putFrameData(frameData: Mat, captureFrame: Boolean): IGameRecognizer.RecognitionData? =
            when (state) {
                State.SEARCH_FOR_BOARD -> searchForBoard(frameData)
                State.TRACK_GAME -> trackGame(frameData, captureFrame)
            }

    private fun searchForBoard(image: Mat): IGameRecognizer.RecognitionData? {
        // Gravity is measured only while searching, and every tracked frame reuses this value.
        gravity = gravityInformer.getGravityDeviation(image.width(), image.height())

        Imgproc.cvtColor(image, gray, Imgproc.COLOR_RGBA2GRAY)
        val result = VisionAdapter.detect(gray)
        return if (result != null) {
            // The corners are kept, not released, because every tracked frame reuses them.
            transform = result.mat
            // Recognition runs before the overlay is drawn, so it sees the unpainted frame. The
            // switch to TRACK_GAME happens even when this first pass returns null.
            trackGame(image, false).also {
                drawBoardOnImage(image, result)
                state = State.TRACK_GAME
            }
        } else {
            null
        }
    }

    private fun trackGame(image: Mat, captureFrame: Boolean): IGameRecognizer.RecognitionData? {
        val data = GameRecognizer.GameScannerData(image, gravity, transform, captureFrame)
        val result = gameBoardScanner.tryRecognize(data)
        return if (result != null) {
            IGameRecognizer.RecognitionData(result.positionData, result.positionsChanges, gravity, transform)
        } else {
            null
        }
    }

    private fun drawBoardOnImage(image: Mat, result: ContinuousMatOfPoint2f) {
        BoardImagePainter(image, gravity, result)
                .setMode(BoardImagePainter.Mode.INNER)
                .showCorners(true)
                .showCropping(true)
                .showGravity(true)
                .process()
    }
}
