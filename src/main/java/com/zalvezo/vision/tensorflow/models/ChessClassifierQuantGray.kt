/*
 * Classifies an image against the chess labels with a quantized grayscale TensorFlow Lite model.
 * classify turns the image into a 128x128 single-channel byte buffer by resizing, gray conversion,
 * a 3x3 Gaussian blur and min-max normalization. It then runs the interpreter and returns every
 * label with its score in a queue that yields the highest score first. The working Mats, array and
 * buffer are allocated once and reused on each call, so one instance should not serve several
 * threads at once.
 */
package com.zalvezo.vision.tensorflow.models

import com.zalvezo.vision.tensorflow.base.BaseChessClassifier
import com.zalvezo.vision.tensorflow.base.IModelProvider
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.AbstractMap
import java.util.PriorityQueue
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

@Suppress("SpellCheckingInspection")
class ChessClassifierQuantGray private constructor(override val modelProvider: IModelProvider) : BaseChessClassifier() {

    companion object {
        /**
         * The interpreter is initialized here, so a returned instance is ready to classify; any
         * failure gives null.
         */
        fun tryCreate(modelProvider: IModelProvider): ChessClassifierQuantGray? = try {
            val classifier = ChessClassifierQuantGray(modelProvider)
            classifier.initializeModel()
            classifier
        } catch (e: Exception) {
            null
        }
    }
    override val numberThreads: Int = 2
    override val imageSize: Int = 128

    /**
     * One byte per pixel: 128 * 128 = 16384 bytes, the same size as the gray Mat and the direct
     * buffer.
     */
    private val bytes = ByteArray(imageSize * imageSize)
    private val innerSize: Size
    private val GBSize: Size
    private val resized: Mat
    private val gray: Mat
    private val buffer: ByteBuffer


    init {
        innerSize = Size(imageSize.toDouble(), imageSize.toDouble())
        GBSize = Size(3.0, 3.0)
        resized = Mat(innerSize, CvType.CV_8UC4)
        gray = Mat(innerSize, CvType.CV_8UC1)
        buffer = ByteBuffer.allocateDirect(imageSize * imageSize)
                           .order(ByteOrder.nativeOrder())
    }

    override fun classify(image: Mat): PriorityQueue<Map.Entry<String, Float>> {
        val outputArray = Array(1) { ByteArray(numLabels) }
        // The comparator reverses float order, so poll and peek give the highest score first,
        // though iterating the queue is not sorted; 3 is only the initial capacity, and all 13
        // labels are added.
        val sorted = PriorityQueue<Map.Entry<String, Float>>(3,
                                                             Comparator { a, b -> java.lang.Float.compare(b.value, a.value) })

        val tImage = prepareImage(image)

        interpreter.run(tImage, outputArray)

        // Quantized outputs are unsigned bytes scaled to [0, 1]
        labelsList.indices.forEach { sorted.add(AbstractMap.SimpleEntry(labelsList[it], (outputArray[0][it].toInt() and 0xFF) / 255.0f)) }
        return sorted
    }

    private fun prepareImage(mat: Mat): ByteBuffer {
        // Resets the position to 0 so put fills the buffer from the start on every call.
        buffer.rewind()

        Imgproc.resize(mat, resized, innerSize)
        // The conversion expects a four-channel RGBA input.
        Imgproc.cvtColor(resized, gray, Imgproc.COLOR_RGBA2GRAY)
        Imgproc.GaussianBlur(gray, gray, GBSize, 0.0)
        // Stretches the range so the darkest pixel becomes 0 and the brightest 255; for example,
        // values spanning 40 to 200 map 40 to 0 and 200 to 255.
        Core.normalize(gray, gray, 0.0, 255.0, Core.NORM_MINMAX, CvType.CV_8UC1)

        gray.get(0, 0, bytes)

        buffer.put(bytes)

        return buffer
    }
}
