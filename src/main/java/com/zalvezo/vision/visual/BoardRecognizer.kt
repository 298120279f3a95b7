/*
 * Turns a camera frame into a chess position. loadBoardImage rectifies the board with a
 * perspective transform from the inner frame corners and makes a grayscale copy. recognize then
 * reads the orientation from the gray image and classifies each of the 64 squares with the
 * supplied classifier. Both steps work on the same reusable Mats and offsets held by the instance,
 * so loadBoardImage must run first; tryRecognize calls them in that order.
 */
package com.zalvezo.vision.visual

import com.zalvezo.gametrack.utils.PositionData
import com.zalvezo.vision.tensorflow.base.IChessClassifier
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

open class BoardRecognizer<V: BoardRecognizer.BoardScannerData> internal constructor(private val chessClassifier: IChessClassifier) {

    /** Размер входного изображения классификатора. */
    protected val cellSize: Int = chessClassifier.imageSize

    /** Размер клетки на выпрямленном изображении (15/16 от 'cellSize'). */
    private val realCellSize: Int = cellSize * 15/16

    /** Половина клетки на выпрямленном изображении. */
    private val halfRealCellSize: Int = realCellSize / 2

    /** Координата дальних углов внутренней рамки на выпрямленном изображении. */
    private val corner: Int = realCellSize * 15 /2 - 1

    /**
     * Nine steps per side: the eight squares plus half a step of margin on each edge, so
     * classifier windows of cellSize, which is larger than a step, still fit. With cellSize 128
     * this is 1080 pixels.
     */
    protected val innerImgSize = Size(realCellSize * 9.0, realCellSize * 9.0)

    protected val newGrayTransformedImg = Mat(innerImgSize, CvType.CV_8U)
    protected val transformedImg = Mat(innerImgSize, CvType.CV_8UC4)

    /**
     * The inner frame lands between 1.5 and 7.5 steps, which puts the board's outer edge at 0.5
     * and 8.5 steps, inside the 9-step image.
     */
    private val destinationCorners = MatOfPoint2f(
        Point((3 * halfRealCellSize).toDouble(), (3 * halfRealCellSize).toDouble()),
        Point((3 * halfRealCellSize).toDouble(), corner.toDouble()),
        Point(corner.toDouble(), corner.toDouble()),
        Point(corner.toDouble(), (3 * halfRealCellSize).toDouble())
    )

    /**
     * -1 marks that no image has been loaded yet, and classifyBoard rejects it; computed offsets
     * are never negative.
     */
    protected var horOffset = -1
        private set
    protected var verOffset = -1
        private set

    open class BoardScannerData(
        val frame: Mat,
        val gravityProjection: Point,
        val innerBoardCorners: MatOfPoint2f
    ): IPositionRecognizer.Data()

    open class BoardScannerResult(
        override val positionData: PositionData
    ): IPositionRecognizer.Result()

    open fun tryRecognize(data: V): BoardScannerResult? {
        loadBoardImage(data)
        return recognize()
    }

    /**
     * A fresh PositionData is built on each call. Any failure in classifyBoard, including the
     * missing-load check, is printed and turned into null.
     */
    protected fun recognize(): BoardScannerResult? {
        val data = PositionData()
        try {
            classifyBoard(data)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        return BoardScannerResult(data)
    }

    protected fun loadBoardImage(data: BoardScannerData) {
        //get transform matrix
        val tMatrix = Imgproc.getPerspectiveTransform(data.innerBoardCorners, destinationCorners)
        //calculate offsets
        val gravityProject = MatOfPoint2f(data.gravityProjection)
        Core.perspectiveTransform(gravityProject, gravityProject, tMatrix)

        // halfRealCellSize / 15 is integer division. With cellSize 128 it is 4, so x = 540 gives
        // 540/120 - 0.5 = 4.0, then 14 - 8 = 6, an offset of 24.
        horOffset = (halfRealCellSize / 15 *
                (14.0 - ((gravityProject.get(0, 0)[0] / realCellSize).minus(0.5).coerceAtMost(7.0).coerceAtLeast(0.0) * 2)))
            .toInt()
        verOffset = (halfRealCellSize / 15 *
                (14.0 - ((gravityProject.get(0, 0)[1] / realCellSize).minus(0.5).coerceAtMost(7.0).coerceAtLeast(0.0) * 2)))
            .toInt()

        // The output is sized innerImgSize, so everything outside the 9-step square is cut off.
        Imgproc.warpPerspective(data.frame, transformedImg, tMatrix, innerImgSize)
        Imgproc.cvtColor(transformedImg, newGrayTransformedImg, Imgproc.COLOR_RGBA2GRAY)
    }

    /**
     * Cuts a cellSize window at the square's position on a cellSize grid plus the gravity offsets;
     * with cellSize 128 the last window ends at 8*128 + 56 = 1080, the image edge. The label is
     * the key of the entry polled first from the classifier result.
     */
    protected fun classifyCell(verIdx: Int, horIdx: Int): String {
        return chessClassifier.classify(transformedImg
                .submat(verIdx * cellSize + verOffset, (verIdx + 1) * cellSize + verOffset,
                    horIdx * cellSize + horOffset, (horIdx + 1) * cellSize + horOffset))
                .poll()!!.key
    }

    private fun classifyBoard(data: PositionData) {
        if (horOffset == -1 || verOffset == -1) {
            throw RuntimeException("Trying to call 'classifyBoard' without 'loadBoardImage' first!")
        }
        // The orientation is set before the squares, and each label is stored by row and column
        // index.
        data.orientation = getOrientFromImg(newGrayTransformedImg)
        for (verIdx in 0..7)
            for (horIdx in 0..7)
            {
                data.put(verIdx, horIdx, classifyCell(verIdx, horIdx))
            }

    }

    /**
     * Sums the truncated mean gray level of each square on a grid shifted half a step from the
     * image edge, so it lines up with the board squares, split by the parity of row plus column.
     * Returns true when the parity-0 squares are darker in total.
     */
    private fun getOrientFromImg(image: Mat): Boolean {
        val count = intArrayOf(0, 0)
        for (horIdx in 0..7) {
            for (verIdx in 0..7) {
                count[(verIdx + horIdx) % 2] += Core.mean(image.submat(
                    horIdx * realCellSize + halfRealCellSize, (horIdx + 1) * realCellSize + halfRealCellSize,
                    verIdx * realCellSize + halfRealCellSize, (verIdx + 1) * realCellSize + halfRealCellSize
                )).`val`[0].toInt()
            }
        }
        return count[0] < count[1]
    }
}
