package com.zalvezo.vision.tensorflow.modelprovider

import android.content.Context
import com.zalvezo.vision.tensorflow.base.IModelProvider
import com.zalvezo.vision.tools.NetworkManager
import java.io.FileInputStream
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

class AndroidChessModelProvider private constructor(context: Context) : IModelProvider {

    companion object {
        /**
         * Returns null instead of throwing when no model file can be mapped.
         */
        fun tryCreate(context: Context): AndroidChessModelProvider? = try {
            AndroidChessModelProvider(context)
        } catch (e: Exception) {
            null
        }
    }

    private val buffer: MappedByteBuffer

    init {
        val networkManager = NetworkManager.getInstance(context)

        val modelPath = networkManager.findNetworkFile(networkManager.getCurrentNetworkVersion())

        // With no file for the current version, falls back to the default network and marks
        // "default" as current.
        buffer = if (modelPath != null) {
                     FileInputStream(modelPath).channel.map(FileChannel.MapMode.READ_ONLY,
                                                            0,
                                                            modelPath.length())
                 }
                 else {
                     networkManager.setCurrent("default")
                     val defaultNetwork = networkManager.getDefaultNetwork()
                     // Maps only the declared slice from the start offset, since the descriptor
                     // can cover a larger file.
                     FileInputStream(defaultNetwork.getFileDescriptor()).channel.map(FileChannel.MapMode.READ_ONLY,
                                                                                     defaultNetwork.getStartOffset(),
                                                                                     defaultNetwork.getDeclaredLength())
                 }
    }

    override val model: MappedByteBuffer
        get() = buffer
}
