/*
 * Wraps a MatOfPoint2f only when its data is stored as one continuous block.
 */
package com.zalvezo.vision.tools

import org.opencv.core.MatOfPoint2f

class ContinuousMatOfPoint2f private constructor(
  val mat: MatOfPoint2f
) {
  companion object {
    fun tryCreate(mat: MatOfPoint2f) = if (mat.isContinuous) ContinuousMatOfPoint2f(mat) else null
  }
}
