/*
 * Reads a static chessboard position from a single frame. The four inner board corners are warped
 * by a perspective transform onto fixed points of a square image, and that image is cut into an
 * eight by eight grid of classifier-sized cells, each of which is classified. The grid start is
 * shifted by offsets derived from how unequal the opposite board sides look in the frame. Any
 * exception while classifying yields a result with no position.
 */
package com.zalvezo.vision.visual

import com.zalvezo.gametrack.utils.PositionData
import com.zalvezo.vision.tensorflow.base.IChessClassifier
import com.zalvezo.vision.tools.ContinuousMatOfPoint2f
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * An image classifier for static chessboard position.
 */
@Suppress("unused", "MemberVisibilityCanBePrivate")
class ImageRecognizer<V : ImageRecognizer.ImageScannerData>(private val mClassifier: IChessClassifier) {

    private val CELL_SIZE = mClassifier.imageSize

    /**
     * Integer division. For example, imageSize 64 gives 60, so halfRealCellSize is 30 and corner is 449.
     */
    private val REAL_CELL_SIZE = (CELL_SIZE * 15) / 16

    private val halfRealCellSize = REAL_CELL_SIZE / 2

    private val corner = (REAL_CELL_SIZE * 15 / 2) - 1

    /**
     * Each source corner maps to the destination corner at the same index; with imageSize 64 these
     * are (90, 90), (90, 449), (449, 449) and (449, 90).
     */
    private val destinationCorners = MatOfPoint2f(
        Point(3.0 * halfRealCellSize, 3.0 * halfRealCellSize),
        Point(3.0 * halfRealCellSize, corner.toDouble()),
        Point(corner.toDouble(), corner.toDouble()),
        Point(corner.toDouble(), 3.0 * halfRealCellSize)
    )

    private val mInnerImgSize = Size(
        (REAL_CELL_SIZE * 9).toDouble(),
        (REAL_CELL_SIZE * 9).toDouble()
    )

    fun tryRecognize(data: V): IPositionRecognizer.Result {

        val points = data.innerBoardCorners.mat.toArray()

        // Both ratios compare opposite sides: d1 is side 0-1 over side 2-3 and d2 is side 0-3 over
        // side 1-2, so equal sides give 1.0.
        val d1 = computeAspectRatio(points[0], points[1], points[2], points[3])
        val d2 = computeAspectRatio(points[0], points[3], points[1], points[2])

        // The factor is clamped to 0..7, so the offset is 0..14*(halfRealCellSize/15). With 30 that is
        // 0..28, and 7*64+64+28 ends exactly at 540.
        val dx: Int = ((halfRealCellSize / 15) * (2 * Math.max(Math.min(28*(d1-0.875), 7.0), 0.0))).toInt()
        val dy: Int = ((halfRealCellSize / 15) * (2 * Math.max(Math.min(28*(d2-0.875), 7.0), 0.0))).toInt()

        // perspective transformation onto the destination corners
        val transform = Imgproc.getPerspectiveTransform(data.innerBoardCorners.mat, destinationCorners)

        // The warp writes back into data.frame, so after this call the caller's frame holds the
        // square board image instead of the camera frame.
        Imgproc.warpPerspective(data.frame, data.frame, transform, mInnerImgSize)
        // Frees the native matrix behind the transform once the warp has used it.
        transform.release()

        return try {
            ImageScannerResult(process(data.frame, dy, dx))
        } catch (e: Exception) {
            e.printStackTrace()
            ImageScannerResult()
        }

    }

    private fun process(mat: Mat, rowOffset: Int, columnOffset: Int): PositionData {

        val result = PositionData()

        // Image row j becomes index 7 - j, so the top row of the warped image fills index 7. Cells
        // step by CELL_SIZE from the offsets, with dy shifting rows and dx shifting columns, and
        // each cell takes the key of the first element polled from the classifier output.
        for (j in 0 until 8) for (i in 0 until 8) {
            result.put(i, 7 - j, mClassifier.classify(
                mat.submat(
                    j * CELL_SIZE + rowOffset, (j + 1) * CELL_SIZE + rowOffset,
                    i * CELL_SIZE + columnOffset, (i + 1) * CELL_SIZE + columnOffset
                )
            ).poll()!!.key)
        }

        return result

    }

    open class ImageScannerData(
            val frame: Mat,
            val innerBoardCorners: ContinuousMatOfPoint2f
    ) : IPositionRecognizer.Data()

    open class ImageScannerResult(
        override val positionData: PositionData? = null
    ) : IPositionRecognizer.Result()

    companion object {

        /**
         * Returns the length of segment p1-p2 divided by the length of p3-p4, taking the square
         * root of the ratio of squared lengths.
         */
        private fun computeAspectRatio(
            p1: Point, p2: Point,
            p3: Point, p4: Point
        ): Double {
            return sqrt(
                ((p1.x - p2.x).pow(2.0) +
                        (p1.y - p2.y).pow(2.0)) /
                ((p3.x - p4.x).pow(2.0) +
                        (p3.y - p4.y).pow(2.0))
            )
        }

    }

}
