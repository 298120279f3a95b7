/*
 * Contract for checking an OpenCV image for a hand, giving a yes or no answer.
 */
package com.zalvezo.vision.tensorflow.base

import org.opencv.core.Mat

interface IHandDetector {
    fun detect(image: Mat): Boolean
}
