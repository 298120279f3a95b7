/*
 * Contract for supplying a model as a memory-mapped buffer that can be handed to an interpreter.
 */
package com.zalvezo.vision.tensorflow.base

import java.nio.MappedByteBuffer

interface IModelProvider {
    val model: MappedByteBuffer
}
