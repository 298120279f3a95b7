package com.zalvezo.vision.tensorflow.modelprovider

import android.content.Context
import com.zalvezo.vision.tensorflow.base.IModelProvider
import java.io.FileInputStream
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

class AndroidHandModelProvider private constructor(context: Context) : IModelProvider {

    companion object {
        /**
         * Returns null if the asset is missing or cannot be opened as a file descriptor.
         */
        fun tryCreate(context: Context): AndroidHandModelProvider? = try {
            AndroidHandModelProvider(context)
        } catch (e: Exception) {
            null
        }
    }

    private val buffer: MappedByteBuffer

    init {
        // An asset descriptor points into the packed app file, so the model is only the slice from
        // startOffset for declaredLength. The mapping stays valid after the descriptor is closed.
        buffer = context.assets.openFd("hands_detector.tflite").use { fileDescriptor ->
            FileInputStream(fileDescriptor.fileDescriptor).use {
                it.channel.map(FileChannel.MapMode.READ_ONLY,
                               fileDescriptor.startOffset,
                               fileDescriptor.declaredLength)
            }
        }
    }

    override val model: MappedByteBuffer
        get() = buffer
}
