/*
 * Base for TensorFlow Lite models: subclasses supply the model buffer, thread count and labels,
 * and initializeModel builds the interpreter from them.
 */
package com.zalvezo.vision.tensorflow.base

import org.tensorflow.lite.Interpreter

abstract class BaseNeuralNetwork {
    lateinit var interpreter: Interpreter

    protected abstract val modelProvider: IModelProvider
    protected abstract val numberThreads: Int
    protected abstract val labelsList: List<String>

    protected val numLabels
        get() = labelsList.size

    /**
     * Must run before interpreter is used, since it is lateinit; any construction failure is
     * rethrown as a RuntimeException whose message includes the cause.
     */
    fun initializeModel() {
        interpreter = try {
                             Interpreter(modelProvider.model,
                                         Interpreter.Options().setNumThreads(numberThreads))
                         } catch (e: Exception) {
                             throw RuntimeException("Something went wrong with model loading: $e")
                         }
    }
}
