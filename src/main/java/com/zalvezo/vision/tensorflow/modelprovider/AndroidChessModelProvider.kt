/*
 * Supplies the chess model as a read-only memory-mapped buffer, mapped once when the object is
 * built. It asks NetworkManager for the file of the current network version and maps that whole
 * file. If no file is found, it switches the current network to "default" and maps the default
 * network's slice instead. tryCreate turns any failure during construction into null.
 */
package com.zalvezo.vision.tensorflow.modelprovider

import android.content.Context
import com.zalvezo.vision.tensorflow.base.IModelProvider
import com.zalvezo.vision.tools.NetworkManager
import java.io.FileInputStream
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

class AndroidChessModelProvider private constructor(context: Context) : IModelProvider {

    companion object {
        fun tryCreate(context: Context): AndroidChessModelProvider? = try {
            AndroidChessModelProvider(context)
        } catch (e: Exception) {
            null
        }
    }

    private val buffer: MappedByteBuffer

    init {
        val networkManager = NetworkManager.getInstance(context)

        // A null path here selects the fallback branch below.
        val modelPath = networkManager.findNetworkFile(networkManager.getCurrentNetworkVersion())

        buffer = if (modelPath != null) {
                     FileInputStream(modelPath).use {
                         // Maps the whole file from offset 0, and the mapping stays valid after
                         // the stream is closed.
                         it.channel.map(FileChannel.MapMode.READ_ONLY, 0, modelPath.length())
                     }
                 }
                 else {
                     // The switch to default happens before mapping, so if mapping then fails,
                     // tryCreate returns null but the current network stays "default".
                     networkManager.setCurrent("default")
                     // Maps only the declared slice from the start offset, since the descriptor
                     // can cover a larger file. The mapping stays valid after the descriptor is
                     // closed.
                     networkManager.getDefaultNetwork().use { defaultNetwork ->
                         FileInputStream(defaultNetwork.getFileDescriptor()).use {
                             it.channel.map(FileChannel.MapMode.READ_ONLY,
                                            defaultNetwork.getStartOffset(),
                                            defaultNetwork.getDeclaredLength())
                         }
                     }
                 }
    }

    override val model: MappedByteBuffer
        get() = buffer
}
