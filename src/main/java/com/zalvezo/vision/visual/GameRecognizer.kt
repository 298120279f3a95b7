/*
 * Tracks a chess game from successive camera frames with a two-state loop: it recognizes only once
 * the board image stops changing and the hand detector sees no hand, then waits for fresh motion
 * before trying again. Each frame enters through tryRecognize, which loads the board image and
 * dispatches on mState. A recognition either classifies the whole board through the base class or
 * reclassifies only the cells the move detector reports as changed, writing them over a copy of
 * lastPositionData.
 */
package com.zalvezo.vision.visual

import com.zalvezo.gametrack.utils.PositionData
import com.zalvezo.vision.tensorflow.base.IChessClassifier
import com.zalvezo.vision.tensorflow.base.IHandDetector
import com.zalvezo.vision.tools.ChangeDetector
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point

@Suppress("PropertyName", "MemberVisibilityCanBePrivate")
class GameRecognizer<V : GameRecognizer.GameScannerData>(
        private val mHandDetector: IHandDetector,
        chessClassifier: IChessClassifier,
        initialFen: String
) : BoardRecognizer<V>(chessClassifier) {

    /**
     * Set by whichever recognition path ran last; positionDropped rewinds the move detector only
     * when the dropped result came from the changes-only path.
     */
    private var mLastWasFull: Boolean = false

    /**
     * Watches for any change between frames and gates both states: it blocks recognition while the
     * image is changing and ends the wait once the image changes again.
     */
    private val mMotionDetector = ChangeDetector()

    /**
     * Compares board images between recognitions to find which cells changed; its sub-region
     * checks use its own image scale, hence the ratio in getPositionFromImage.
     */
    private val mMoveDetector = ChangeDetector()

    /**
     * Base that changed cells are written onto; only setCurrentPosition replaces it, so
     * getPositionFromImage works on a copy and leaves it untouched.
     */
    private var lastPositionData = PositionData(initialFen)

    private var mState = State.TryRecognize

    /**
     * True until the first changes-only recognition, which only feeds the move detector a
     * reference image and returns null.
     */
    private var mFirst = true

    /**
     * Undoes a rejected result: for a changes-only result it skips the move detector step and
     * returns straight to recognizing, without waiting for new motion.
     */
    fun positionDropped() {
        if (!mLastWasFull) {
            mMoveDetector.skipStep()
            mState = State.TryRecognize
        }
    }

    fun setCurrentPosition(position: PositionData) {
        lastPositionData = position
    }

    /**
     * Feeds the current gray image to the move detector and ignores whether it saw a change.
     */
    fun useLastFrame() {
        mMoveDetector.detect(newGrayTransformedImg)
    }

    override fun tryRecognize(data: V): GameScannerResult? {
        // Runs on every frame, whatever the state.
        loadBoardImage(data)
        return when (mState) {
            State.TryRecognize -> checkMotion(data)
            State.WaitNewMotion -> waitNewMotion()
        }
    }

    /**
     * Always returns null; a detected change only rearms recognition for the next frame.
     */
    private fun waitNewMotion(): GameScannerResult? {
        if (mMotionDetector.detect(newGrayTransformedImg)) {
            mState = State.TryRecognize
        }

        return null
    }

    private fun checkMotion(data: V): GameScannerResult? {
        return if (!mMotionDetector.detect(newGrayTransformedImg)) {
            noMovementsCheckHand(data)
        } else {
            null
        }
    }

    private fun noMovementsCheckHand(data: V): GameScannerResult? {
        // A visible hand means the board may be mid-move, so the loop waits for the next motion
        // instead of classifying.
        return if (!mHandDetector.detect(transformedImg)) {
            tryRecognizePosition(data)
        } else {
            mState = State.WaitNewMotion
            null
        }
    }

    private fun tryRecognizePosition(data: V): GameScannerResult? {
        return if (data.fullScan) {
            fullScanRecognize()
        } else {
            onlyChangesRecognize()
        }
    }

    private fun fullScanRecognize(): GameScannerResult? {
        mLastWasFull = true
        mState = State.WaitNewMotion
        // The wait state is set before the base recognition runs, so the next attempt needs new
        // motion even when this returns null; a non-null result carries the default all-cells
        // change list.
        return super.recognize()?.positionData?.let(::GameScannerResult)
    }

    private fun onlyChangesRecognize(): GameScannerResult? {
        mLastWasFull = false

        // detect runs even on the first call because it is evaluated before the mFirst check, so
        // that call seeds the detector.
        if (mMoveDetector.detect(newGrayTransformedImg) && !mFirst) {
            mState = State.WaitNewMotion
            return getPositionFromImage()
        } else if (!mFirst) {
            mMoveDetector.skipStep()
        }

        mFirst = false
        return null
    }

    private fun getPositionFromImage(): GameScannerResult {
        val positionData = lastPositionData.copy()
        val positionsChanges = ArrayList<Pair<Int, Int>>()
        // Scales board coordinates into the move detector's image; for example, innerSize 270 and
        // width 540 give a ratio of 0.5.
        val ratio = mMoveDetector.innerSize() / innerImgSize.width

        for (x in 0 until 8) {
            for (y in 0 until 8) {
                if (checkDifferenceInCell(x, y, ratio)) {
                    positionData.put(x, y, classifyCell(x, y))
                    positionsChanges.add(Pair(x, y))
                }
            }
        }

        return GameScannerResult(positionData, positionsChanges)
    }

    /**
     * Cell bounds grow with x from verOffset and with y from horOffset, and each is truncated
     * after scaling; for example, cellSize 60, verOffset 10, ratio 0.5 and x 1 give 35 to 65.
     */
    private fun checkDifferenceInCell(x: Int, y: Int, ratio: Double): Boolean {
        return mMoveDetector.wereDiffSubmat(
                ((verOffset + cellSize * x) * ratio).toInt(),
                ((verOffset + cellSize * (x + 1)) * ratio).toInt(),
                ((horOffset + cellSize * y) * ratio).toInt(),
                ((horOffset + cellSize * (y + 1)) * ratio).toInt()
        )
    }

    /**
     * fullScan selects whole-board classification over reclassifying only the changed cells.
     */
    open class GameScannerData(
            frame: Mat,
            gravityProjection: Point,
            innerBoardCorners: MatOfPoint2f,
            val fullScan: Boolean
    ) : BoardRecognizer.BoardScannerData(frame, gravityProjection, innerBoardCorners)

    class GameScannerResult(positionData: PositionData,
                            val positionsChanges: ArrayList<Pair<Int, Int>> =  allChanged
    ) : BoardRecognizer.BoardScannerResult(positionData) {

        companion object {
            /**
             * Built once on first use and shared as the same instance by every result created
             * without an explicit change list; it holds all 64 cells as (x, y) pairs.
             */
            private val allChanged: ArrayList<Pair<Int, Int>> by lazy {
                ArrayList<Pair<Int, Int>>().also {
                    for (x in 0 until 8) {
                        for (y in 0 until 8) {
                            it.add(Pair(x, y))
                        }
                    }
                }
            }
        }

    }

    enum class State {
        WaitNewMotion, TryRecognize
    }

}
