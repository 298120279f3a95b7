/*
 * Runs native detection on a Mat and returns the resulting points, or null when the native side
 * returns address 0 or the result is not continuous.
 */
package com.zalvezo.vision.tools

import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f

object VisionAdapter {
  fun detect(img: Mat): ContinuousMatOfPoint2f? {
    val resultAddr = detectJNI(img.nativeObjAddr)
    if (resultAddr == 0L) return null
    return ContinuousMatOfPoint2f.tryCreate(MatOfPoint2f.fromNativeAddr(resultAddr))
  }

  private external fun detectJNI(matAddr: Long): Long
}
