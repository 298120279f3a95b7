package com.zalvezo.vision.tools

import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f

object VisionAdapter {
  fun detect(img: Mat): ContinuousMatOfPoint2f? {
    val r = detectJNI(img.nativeObjAddr)
    // The native side returns 0 when nothing is found; a non-continuous result also gives null.
    if (r == 0L) return null
    return ContinuousMatOfPoint2f.tryCreate(MatOfPoint2f.fromNativeAddr(r))
  }

  private external fun detectJNI(matAddr: Long): Long
}
