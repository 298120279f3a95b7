/*
 * Gives the image point toward which gravity points, for the given image dimensions.
 */
package com.zalvezo.vision.tools

import org.opencv.core.Point

interface IGravityInformer {
  fun getGravityDeviation(width: Int, height: Int): Point
}
