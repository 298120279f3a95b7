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
        // startOffset for declaredLength.
        val fileDescriptor = context.assets.openFd("hands_detector.tflite")
        buffer = FileInputStream(fileDescriptor.fileDescriptor).channel.map(FileChannel.MapMode.READ_ONLY,
                                                                               fileDescriptor.startOffset,
                                                                               fileDescriptor.declaredLength)
    }

    override val model: MappedByteBuffer
        get() = buffer
}
