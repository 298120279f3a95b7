package com.beldano.android.sound

import android.content.Context
import android.media.MediaPlayer
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue

open class AudioPlayer {

    private val mediaPlayer = MediaPlayer()
    private val mediaQueue = ConcurrentLinkedQueue<AudioInfo>()
    private var mediaComplete: (() -> Unit)? = null
    private var context: Context? = null

    init {
        // After each clip the next queued request starts; the stored completion callback fires,
        // once, only when the queue is empty.
        mediaPlayer.setOnCompletionListener {
            if (!skip()) {
                // Cleared before the call, so a clip the callback starts keeps its own callback
                val complete = mediaComplete
                mediaComplete = null
                complete?.invoke()
            }
        }
    }

    open fun init(context: Context) {
        this.context = context
    }

    /**
     * Constructs AudioInfo instance from provided parameters and plays audio using it.
     * @param filename path to file (or asset's name) to play
     * @param onComplete callback called after audio has been played, when the file is missing or when it can't be played (optional)
     * @param onError callback called, before onComplete, when the file can't be played (optional)
     */
    fun playAudio(filename: String, onComplete: (() -> Unit)? = null, onError: (() -> Unit)? = null) {
        playAudio(AudioInfo(filename = filename, onComplete = onComplete, onError = onError))
    }

    fun playAudio(info: AudioInfo) {
        // A missing file is not an error: its onComplete runs at once and the player is left
        // untouched.
        if (info.type == AudioInfo.Type.FILE && !File(info.filename).exists()) {
            info.onComplete?.invoke()
            return
        }

        // Only one completion callback is kept, so a queued request replaces the callback of the
        // clip now playing.
        mediaComplete = info.onComplete

        if (!mediaPlayer.isPlaying) {
            // Start playing immediately most of the time
            try {
                mediaPlayer.reset()
                when (info.type) {
                    AudioInfo.Type.ASSET -> {
                        context?.assets?.openFd(info.filename)?.use { assetFd ->
                            // MediaPlayer keeps its own reference, so the descriptor may be closed
                            // once setDataSource returns (or throws).
                            mediaPlayer.setDataSource(assetFd.fileDescriptor, assetFd.startOffset, assetFd.length)
                        }
                    }
                    AudioInfo.Type.FILE -> {
                        mediaPlayer.setDataSource(info.filename)
                    }
                }

                mediaPlayer.prepare()
                // Playback begins info.ms milliseconds into the clip.
                mediaPlayer.seekTo(info.ms)
                mediaPlayer.start()
            } catch (e: IOException) {
                // A clip that can't be played ends at once
                info.onError?.invoke()
                info.onComplete?.invoke()
            }
        } else {
            if (info.queue) {
                // Currently playing other audio so put new stuff in the queue
                mediaQueue.add(info)
            } else {
                // A non-queued request pre-empts: the queue is dropped and playback stopped, so
                // the recursive call finds the player idle.
                abort()
                playAudio(info)
            }
        }
    }

    fun isQueueEmpty() = mediaQueue.isEmpty()

    /**
     * Returns true only when a queued request was taken and started playing; requests that can't
     * be played are passed over (their callbacks have run).
     */
    fun skip(): Boolean {
        mediaPlayer.reset()
        if (mediaPlayer.isPlaying) {
            return false
        } else {
            val info = mediaQueue.poll()
            if (info != null) {
                playAudio(info)
                if (!mediaPlayer.isPlaying) {
                    mediaComplete = null
                    return skip()
                }
            }
            return info != null
        }
    }

    fun abort() {
        mediaQueue.clear()
        mediaPlayer.stop()
    }

    data class AudioInfo (
        val filename: String,
        val type: Type = Type.FILE,
        val ms: Int = 0,
        val queue: Boolean = false,
        val onComplete: (() -> Unit)? = null,
        val onError: (() -> Unit)? = null) {

        enum class Type {
            FILE, ASSET
        }
    }
}
