package com.zalvezo.vision.tensorflow.base

/*
    Implementation of chess classifier using Tensorflow Lite API
 */

abstract class BaseChessClassifier : BaseNeuralNetwork(), IChessClassifier {
    /**
     * Order must match the model's output indices; its 13 entries also size the output array.
     */
    protected final override val labelsList: List<String> = listOf("bb", "bk", "bn", "bp", "bq", "br", "ee", "wb", "wk", "wn", "wp", "wq", "wr")
}
