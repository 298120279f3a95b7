/*
 * Contract for scoring an OpenCV image against labels, ranked by score, plus the input side
 * length.
 */
package com.zalvezo.vision.tensorflow.base

import org.opencv.core.Mat
import java.util.PriorityQueue

interface IChessClassifier {
    fun classify(image: Mat): PriorityQueue<Map.Entry<String, Float>>

    val imageSize: Int
}
