/*
 * Flags which parts of a grayscale frame changed since the previously processed frame. Each detect
 * call shrinks the frame to 135 by 135 and fills one of two alternating buffer slots with a
 * high-pass image and the Scharr gradient magnitude and angle. It then compares those with the
 * other slot. The three per-pixel differences are each thresholded to a 0 or 1 mask and
 * multiplied, so a pixel counts only where all three changed. The result replaces newGrayImage as
 * a 0 or 255 mask that wereDiff and wereDiffSubmat inspect.
 */
package com.zalvezo.vision.tools

import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.sqrt

class ChangeDetector {
  companion object

  private val ksize = Size(3.0, 3.0)
  private val innerSize = Size(135.0, 135.0)
  private val mean = Scalar(180.0)
  private val newGrayImage = Mat(innerSize, CvType.CV_8U)
  private val fRelativeCorrelation = arrayOf(
    Mat(innerSize, CvType.CV_32F),
    Mat(innerSize, CvType.CV_32F)
  )
  private val scharrMagnitude = arrayOf(
    Mat(innerSize, CvType.CV_32F),
    Mat(innerSize, CvType.CV_32F)
  )
  private val scharrAngle = arrayOf(
    Mat(innerSize, CvType.CV_32F),
    Mat(innerSize, CvType.CV_32F)
  )
  private val relativeCorrelation = Mat(innerSize, CvType.CV_32F)
  private val magnitudeDifference = Mat(innerSize, CvType.CV_32F)
  private val angleDifference = Mat(innerSize, CvType.CV_32F)
  private val temp1 = Mat(innerSize, CvType.CV_32F)
  private val temp2 = Mat(innerSize, CvType.CV_32F)

  fun innerSize() = innerSize.width.toInt()

  private var previous = 0
  private var current = 0
  private var steps = 0

  /**
   * Advancing steps without detecting flips the parity, so the next detect overwrites the slot
   * filled last time and compares against the older slot.
   */
  fun skipStep(): Int = steps++

  fun wereDiff() = Core.sumElems(newGrayImage).`val`[0] > 1

  fun wereDiffSubmat(i1: Int, i2: Int, j1: Int, j2: Int) =
    Core.sumElems(newGrayImage.submat(i1, i2, j1, j2)).`val`[0] > 1

  fun detect(grayImg: Mat): Boolean {
    // Slots alternate by parity: steps 1 gives current 1 and previous 0, and steps 2 gives current
    // 0 and previous 1.
    previous = (++steps + 1) and 1
    current = steps and 1
    Imgproc.resize(grayImg, newGrayImage, innerSize, 0.0, 0.0, Imgproc.INTER_LINEAR)
    val changes = detectChanges()
    changes.convertTo(newGrayImage, CvType.CV_8U, 255.0)
    return wereDiff()
  }

  /**
   * The threshold is the blurred mean times cost, clamped to [l, h]; a mean of 0.005 with l at
   * 0.01 uses 0.01.
   */
  private fun denoise(image: Mat, cost: Double, l: Double, h: Double) {
    Imgproc.medianBlur(image, image, 5)
    val threshold = Core.mean(image).`val`[0] * cost
    Imgproc.threshold(
      image,
      image,
      when {
        threshold < l -> l
        threshold > h -> h
        else -> threshold
      },
      1.0,
      Imgproc.THRESH_BINARY
    )
    Imgproc.medianBlur(image, image, 5)
  }

  private fun preprocessing() {
    // Перевод в float с диапазоном [0, 1]
    newGrayImage.convertTo(temp2, CvType.CV_32F, 1 / 255.0)
    // Обработка теней
    Imgproc.blur(temp2, temp1, ksize)
    Core.subtract(temp2, temp1, fRelativeCorrelation[current])
    // Градиенты Шарра
    Imgproc.Scharr(temp2, temp1, CvType.CV_32F, 1, 0, 1 / (16 * sqrt(2.0)))
    Imgproc.Scharr(temp2, temp2, CvType.CV_32F, 0, 1, 1 / (16 * sqrt(2.0)))
    Core.cartToPolar(temp1, temp2, scharrMagnitude[current], scharrAngle[current], true)
  }

  private fun detectChanges(): Mat {
    preprocessing()
    Core.absdiff(fRelativeCorrelation[current], fRelativeCorrelation[previous], relativeCorrelation)
    denoise(relativeCorrelation, 1.0, 0.01, 0.017)
    Core.absdiff(scharrMagnitude[current], scharrMagnitude[previous], magnitudeDifference)
    denoise(magnitudeDifference, 1.0, 0.01, 0.017)
    Core.absdiff(scharrAngle[current], scharrAngle[previous], angleDifference)
    // Applying |x - 180| twice yields the wrapped angle distance min(d, 360 - d): a difference of
    // 350 becomes 170, then 10.
    Core.absdiff(angleDifference, mean, angleDifference)
    Core.absdiff(angleDifference, mean, angleDifference)
    denoise(angleDifference, 1.5, 15.0, 50.0)
    Core.multiply(angleDifference, magnitudeDifference, temp1)
    Core.multiply(temp1, relativeCorrelation, relativeCorrelation)
    Imgproc.medianBlur(relativeCorrelation, relativeCorrelation, 5)
    return relativeCorrelation
  }
}
