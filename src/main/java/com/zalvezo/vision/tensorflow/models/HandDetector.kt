/*
 * Finds hands with a TensorFlow Lite detection model and outlines them on the input image. detect
 * scales the image into a 300x300 three-channel byte buffer. It runs the interpreter into four
 * preallocated output arrays holding boxes, classes, scores and a count, keyed by output index. It
 * then draws a rectangle for each leading detection that scores above 0.5. It reports whether the
 * first detection passes that score. The input Mat is changed in place, and the reused buffers
 * mean one instance should not be used concurrently.
 */
package com.zalvezo.vision.tensorflow.models

import com.zalvezo.vision.tensorflow.base.BaseNeuralNetwork
import com.zalvezo.vision.tensorflow.base.IHandDetector
import com.zalvezo.vision.tensorflow.base.IModelProvider
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

class HandDetector private constructor(override val modelProvider: IModelProvider) : BaseNeuralNetwork(), IHandDetector {
    companion object {
        fun tryCreate(modelProvider: IModelProvider): HandDetector? = try {
            HandDetector(modelProvider).also { it.initializeModel() }
        } catch (e: Exception) {
            null
        }
    }
    override val numberThreads = 2
    val imageSize = 300
    override val labelsList = listOf("???", "hand")

    /**
     * 300 * 300 * 3 = 270000 bytes, one byte for each channel of each pixel.
     */
    private val buffer = ByteBuffer.allocateDirect(imageSize * imageSize * 3)
            .order(ByteOrder.nativeOrder())
    private val innerSize = Size(imageSize.toDouble(), imageSize.toDouble())
    private val bytes = ByteArray(imageSize * imageSize * 3)
    private val normalized = Mat(innerSize, CvType.CV_8UC3)
    private val resized = Mat(innerSize, CvType.CV_8UC4)
    private val noAlpha = Mat(innerSize, CvType.CV_8UC3)
    private val GBSize = Size(3.0, 3.0)

    /**
     * Room for up to 10 detections; each box holds four fractions, read below as top, left,
     * bottom, right.
     */
    private val outputLocations = Array(1) { Array(10) { FloatArray(4) } }
    private val outputClasses = Array(1) { FloatArray(10) }
    private val outputScores = Array(1) { FloatArray(10) }
    private val numDetections = FloatArray(1)

    /**
     * Keys are the model's output indices, and each run writes into these same arrays.
     */
    private val outputMap = hashMapOf<Int, Any>(
            Pair(0, outputLocations),
            Pair(1, outputClasses),
            Pair(2, outputScores),
            Pair(3, numDetections))

    /**
     * Draws the leading detections with a score above 0.5 onto the image.
     *
     * @return true if the best detection has a score above 0.5
     */

    override fun detect(image: Mat): Boolean {
        val input = prepareImage(image)

        interpreter.runForMultipleInputsOutputs(arrayOf(input), outputMap)

        (0 until numDetections[0].toInt()).takeWhile { outputScores[0][it] > 0.5f }.forEach {
            // Drawing stops at the first detection scoring 0.5 or less, even if a later one is
            // higher. Box fractions are scaled by the image size; for example, left 0.25 on a
            // 640-wide image gives x = 160. The color depends on the index: detection 0 gets (0,
            // 255, 0) and detection 1 gets (0, 132, 234). The line thickness is 15.
            Imgproc.rectangle(image,
                              Point((outputLocations[0][it][1] * image.width()).toDouble(),
                                    (outputLocations[0][it][0] * image.height()).toDouble()),
                              Point((outputLocations[0][it][3] * image.width()).toDouble(),
                                    (outputLocations[0][it][2] * image.height()).toDouble()),
                              Scalar(0.0,
                                     (255 - (it * 123) % 256).toDouble(),
                                     ((it * 234) % 256).toDouble(),
                                     255.0), 15)
        }

        // Only the first slot's score decides the result.
        return outputScores[0][0] > 0.5f
    }


    private fun prepareImage(mat: Mat): ByteBuffer {
        buffer.rewind()

        Imgproc.resize(mat, resized, innerSize)
        // Drops the alpha channel, so the input is expected to have four channels.
        Imgproc.cvtColor(resized, noAlpha, Imgproc.COLOR_BGRA2BGR)
        Imgproc.GaussianBlur(noAlpha, noAlpha, GBSize, 0.0)
        // Min-max normalization writes into a separate Mat; its bytes then fill the buffer in row
        // order.
        Core.normalize(noAlpha, normalized, 0.0, 255.0, Core.NORM_MINMAX, CvType.CV_8UC3)

        normalized.get(0, 0, bytes)

        buffer.put(bytes)

        return buffer
    }
}
