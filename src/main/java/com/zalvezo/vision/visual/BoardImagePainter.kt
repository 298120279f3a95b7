/*
 * Draws diagnostic overlays onto a camera frame of a detected chessboard: the outer board outline,
 * the 64 per-square crop quadrilaterals, a target zone and a marker for the projected gravity
 * point. The constructor fits a perspective transform from the inner frame corners to a fixed
 * 1080-pixel square and projects the gravity point into that square. It builds the crop grid in
 * that square and maps both the outline and the grid back into image coordinates. The show* and
 * setMode setters return the painter so they can be chained. process() then draws the enabled
 * layers directly into the supplied Mat. The square's numbers (120-pixel steps, 128-pixel crops)
 * match BoardRecognizer's layout when its cell size is 128.
 */
package com.zalvezo.vision.visual

import com.zalvezo.vision.tools.ContinuousMatOfPoint2f
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * innerFrame must hold four corners in the same order as DESTINATION_MAT, because
 * getPerspectiveTransform pairs the points by index.
 */
class BoardImagePainter(
    private val image: Mat,
    private val gravity: Point,
    innerFrame: ContinuousMatOfPoint2f
) {
    /**
     * Gravity point in the rectified square, where the inner frame spans 180..900 on both axes.
     */
    private val innerGravity: Point
    /**
     * 256 image-space points, four per square, taken at (x,y), (x,y+128), (x+128,y+128), (x+128,y)
     * of the rectified grid, with the vertical index changing fastest.
     */
    private val crossPoints: List<Point>
    /**
     * Image-space corners of the 60..1020 square, in DESTINATION_MAT_BIG order; the gravity checks
     * and drawPlaces index into this list.
     */
    private val cornerPoints: List<Point>

    private var showCorners: Boolean = false
    private var showCropping: Boolean = false
    private var showPlaces: Boolean = false
    private var showGravity: Boolean = false

    fun showCorners(showCorners: Boolean): BoardImagePainter {
        this.showCorners = showCorners
        return this
    }

    fun showCropping(showCropping: Boolean): BoardImagePainter {
        this.showCropping = showCropping
        return this
    }

    fun showPlaces(showPlaces: Boolean): BoardImagePainter {
        this.showPlaces = showPlaces
        return this
    }

    fun showGravity(showGravity: Boolean): BoardImagePainter {
        this.showGravity = showGravity
        return this
    }

    private var croppingColor = BLUE
    private var cornerColor = GREEN
    private var gravityBadColor = PURPLE
    private var gravityGoodColor = cornerColor
    private var showMode = Mode.ANY
    /**
     * Distance in image pixels that is both the LEFT/RIGHT/MIDDLE acceptance limit and the radius
     * of the target circle in drawPlaces.
     */
    private var gravityError = 90

    fun setMode(mode: Mode): BoardImagePainter {
        showMode = mode
        return this
    }

    enum class Mode {
        ANY,
        INNER,
        LEFT,
        RIGHT,
        MIDDLE
    }

    init {
        val transformCorners = MatOfPoint2f()
        val transformMat = Imgproc.getPerspectiveTransform(innerFrame.mat, DESTINATION_MAT)
        // The inverse transform takes the 60..1020 square, one 120-pixel step beyond the inner
        // frame on every side, back to image coordinates.
        Core.perspectiveTransform(DESTINATION_MAT_BIG, transformCorners, transformMat.inv())
        val transformGravity = MatOfPoint2f(gravity)
        // transformGravity is reused as scratch, first for the gravity point and later for the
        // grid points.
        Core.perspectiveTransform(transformGravity, transformGravity, transformMat)
        innerGravity = transformGravity.toArray()[0]
        // The grid shift is derived from the projected gravity: x/120 - 0.5 is clamped to 0..7, so
        // the shift runs from 56 down to 0. For example, x = 540 gives 4.0, then 14 - 8 = 6, a
        // shift of 24.
        val horOffset =
            (4 * (14.0 - ((innerGravity.x / 120)).minus(0.5).coerceAtMost(7.0).coerceAtLeast(0.0) * 2)).toInt()
        val verOffset =
            (4 * (14.0 - ((innerGravity.y / 120)).minus(0.5).coerceAtMost(7.0).coerceAtLeast(0.0) * 2)).toInt()
        val points = ArrayList<Point>()
        // Each square is 128 pixels, so the grid plus a shift of up to 56 stays inside the 1080
        // square (8*128 + 56 = 1080).
        for (horIdx in 0 until 8) {
            for (verIdx in 0 until 8) {
                points
                    .add(Point((128 * horIdx + horOffset).toDouble(), (128 * verIdx + verOffset).toDouble()))
                points
                    .add(Point((128 * horIdx + horOffset).toDouble(), (128 * (verIdx + 1) + verOffset).toDouble()))
                points
                    .add(
                        Point(
                            (128 * (horIdx + 1) + horOffset).toDouble(),
                            (128 * (verIdx + 1) + verOffset).toDouble()
                        )
                    )
                points
                    .add(Point((128 * (horIdx + 1) + horOffset).toDouble(), (128 * verIdx + verOffset).toDouble()))
            }
        }
        transformGravity.fromList(points)
        Core.perspectiveTransform(transformGravity, transformGravity, transformMat.inv())
        crossPoints = transformGravity.toList()
        cornerPoints = transformCorners.toList()
    }


    /**
     * Layers are drawn in a fixed order, so the gravity marker is drawn over the others.
     */
    fun process() {
        if (showCorners) {
            drawCorners()
        }
        if (showCropping) {
            drawCropping()
        }
        if (showPlaces) {
            drawPlaces()
        }
        if (showGravity) {
            drawGravity()
        }
    }

    /**
     * Distance modes measure image pixels against cornerPoints, while INNER tests the rectified
     * point against the whole 0..1080 square.
     */
    private fun gravityIsGood(): Boolean {
        return when (showMode) {
            Mode.ANY -> true
            Mode.INNER -> innerGravity.x in 0.0..1080.0 && innerGravity.y in 0.0..1080.0
            Mode.LEFT -> gravityError >
                    sqrt((gravity.x - cornerPoints[2].x).pow(2) + (gravity.y - cornerPoints[2].y).pow(2))
            Mode.RIGHT -> gravityError >
                    sqrt((gravity.x - cornerPoints[3].x).pow(2) + (gravity.y - cornerPoints[3].y).pow(2))

            // The reference point is half the absolute difference between cornerPoints[0] and
            // cornerPoints[2], added to cornerPoints[0] on each axis.
            Mode.MIDDLE -> gravityError > sqrt(
                (gravity.x - (abs(cornerPoints[2].x - cornerPoints[0].x) / 2 + cornerPoints[0].x)).pow(
                    2
                ) +
                        (gravity.y - (abs(cornerPoints[2].y - cornerPoints[0].y) / 2 + cornerPoints[0].y)).pow(
                            2
                        )
            )
        }
    }

    /**
     * Circles the zone that gravityIsGood accepts for the current mode; ANY and INNER have no
     * zone, so nothing is drawn for them.
     */
    private fun drawPlaces() {
        when (showMode) {
            Mode.LEFT -> {
                Imgproc.circle(image, cornerPoints[2], gravityError, BLUE, 40)
            }
            Mode.RIGHT -> {
                Imgproc.circle(image, cornerPoints[3], gravityError, BLUE, 40)
            }
            Mode.MIDDLE -> {
                val middlePoint = Point(
                    (abs(cornerPoints[2].x - cornerPoints[0].x) / 2 + cornerPoints[0].x),
                    (abs(cornerPoints[2].y - cornerPoints[0].y) / 2 + cornerPoints[0].y)
                )
                Imgproc.circle(image, middlePoint, gravityError, BLUE, 40)
            }
            else -> return
        }

    }

    private fun drawGravity() {
        // The colour reports the mode check: the corner colour when gravityIsGood holds, purple
        // otherwise.
        Imgproc.circle(
            image,
            gravity,
            40,
            if (gravityIsGood()) gravityGoodColor else gravityBadColor,
            40
        )
    }

    private fun drawCropping() {
        // Draws the four edges of each square's quadrilateral; after the perspective mapping these
        // are in general not rectangles in the image.
        for (idx in 0 until 64) {
            Imgproc.line(image, crossPoints[4 * idx], crossPoints[4 * idx + 1], croppingColor, 4)
            Imgproc.line(image, crossPoints[4 * idx + 1], crossPoints[4 * idx + 2], croppingColor, 4)
            Imgproc.line(image, crossPoints[4 * idx + 2], crossPoints[4 * idx + 3], croppingColor, 4)
            Imgproc.line(image, crossPoints[4 * idx + 3], crossPoints[4 * idx], croppingColor, 4)
        }
    }

    private fun drawCorners() {
        // The modulo closes the outline by joining the last corner back to the first.
        for (idx in 0..3) {
            Imgproc.line(image, cornerPoints[idx], cornerPoints[(idx + 1) % 4], cornerColor, 10)
        }
    }

    companion object {
        /**
         * Only two channels are given, so the remaining Scalar channels are zero.
         */
        private val GREEN = Scalar(0.0, 255.0)
        private val BLUE = Scalar(0.0, 0.0, 255.0)
        private val PURPLE = Scalar(255.0, 0.0, 255.0)
        /**
         * The target for the inner frame is a 720-pixel square, six 120-pixel steps wide, starting
         * 180 pixels in.
         */
        private val DESTINATION_MAT = MatOfPoint2f(
            Point(180.0, 180.0), Point(180.0, 900.0),
            Point(900.0, 900.0), Point(900.0, 180.0)
        )
        private val DESTINATION_MAT_BIG = MatOfPoint2f(
            Point(60.0, 60.0), Point(60.0, 1020.0),
            Point(1020.0, 1020.0), Point(1020.0, 60.0)
        )
    }
}
