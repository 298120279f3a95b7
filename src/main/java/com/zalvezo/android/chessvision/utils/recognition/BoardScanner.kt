/*
 * Scans camera frames for a chessboard and paints the detected corners, cropping and gravity
 * direction onto each frame. On frames flagged for capture, it runs piece recognition on an
 * unpainted copy. After one successful recognition it reports the result through the callback and
 * ignores all frames until reset() is called.
 */
package com.zalvezo.android.chessvision.utils.recognition

import com.zalvezo.android.chessvision.utils.BoardScan
import com.zalvezo.vision.tensorflow.base.IChessClassifier
import com.zalvezo.vision.tools.IGravityInformer
import com.zalvezo.vision.tools.VisionAdapter
import com.zalvezo.vision.visual.BoardImagePainter
import com.zalvezo.vision.visual.BoardRecognizer
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.imgproc.Imgproc

class BoardScanner(
        private val gravityInformer: IGravityInformer,
        private val callback: Callback,
        chessClassifier: IChessClassifier
) {
    interface Callback {
        fun onBoardSuccessfulScan(boardData: String)
    }

    companion object {
        enum class State {
            HIGHLIGHT,
            IGNORE
        }
    }

    private var state = State.HIGHLIGHT
    private val boardRecognizer: BoardRecognizer<BoardRecognizer.BoardScannerData> = BoardRecognizer(chessClassifier)

    /**
     * Grayscale buffer reused for every frame, so no new Mat is allocated per frame.
     */
    private val gray = Mat()

    fun reset() {
        state = State.HIGHLIGHT
    }

    @Throws(Exception::class)
    fun putFrame(image: Mat, captureFrame: Boolean) {
        // In IGNORE every frame is dropped, so nothing is painted or recognized after a successful
        // scan.
        when (state) {
            State.HIGHLIGHT -> highlight(image, captureFrame)
            else -> Unit
        }
    }

    private fun highlight(image: Mat, captureFrame: Boolean) {
        val gravityAngle = gravityInformer.getGravityDeviation(image.width(), image.height())

        // Copy taken before the overlay is painted onto the frame
        val clonedFrame = if (captureFrame) image.clone() else null

        Imgproc.cvtColor(image, gray, Imgproc.COLOR_RGBA2GRAY)
        val result = VisionAdapter.detect(gray)
        if (result != null) {
            BoardImagePainter(image, gravityAngle, result)
                    .setMode(BoardImagePainter.Mode.INNER)
                    .showCorners(true)
                    .showCropping(true)
                    .showGravity(true)
                    .process()

            if (captureFrame) {
                // The clone is non-null here because captureFrame is true, and it is released
                // right after recognition.
                process(clonedFrame!!, result.mat, gravityAngle)
                clonedFrame.release()
            }

            // The corners are released even on capture, because process() keeps only its own copy
            // of them.
            result.mat.release()
        } else clonedFrame?.release()
    }

    private fun process(
            image: Mat,
            boardCorners: MatOfPoint2f,
            gravity: Point
    ) {
        val data = BoardRecognizer.BoardScannerData(image, gravity, boardCorners)
        val result = boardRecognizer.tryRecognize(data)
        if (result != null) {
            // The frame and the corners are copied because both are released as soon as process()
            // returns.
            val scan = BoardScan.setData(result.positionData, image.clone(), gravity, MatOfPoint2f(*boardCorners.toArray()))
            // The state changes before the callback runs, so a reset() made from inside the
            // callback is not overwritten.
            state = State.IGNORE
            callback.onBoardSuccessfulScan(scan)
        } else {
            // A failed recognition is logged and the scanner stays in HIGHLIGHT, so the next
            // captured frame tries again.
            FirebaseCrashlytics.getInstance().recordException(Exception("Couldn't recognize"))
            state = State.HIGHLIGHT
        }
    }
}
