package com.beldano.android.chessboard.sound

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool

import com.beldano.android.chessboardlibrary.R

/**
 * Class responsible for the ability to play game relevant sounds on move events.
 */
class BoardAudio(context: Context) {
    /**
     * Type of available sound
     */
    enum class Type {
        MOVE_OWN,      // Own move event
        MOVE_OPPONENT, // Move of opponent
        MOVE_OBSERVER, // Move inside observed game
        MOVE_MATE,     // Checkmate
        MOVE_DRAW      // The game finished in draw or stalemate
    }

    /**
     * This must be declared above the init block, which loads sounds into the pool.
     */
    private val soundPool: SoundPool = createSoundPool()
    private val soundIds: Map<Type, Int>

    /**
     * Method to play the specified sound
     * @param id type of sound to be used
     */
    fun playSound(id: Type) {
        // getValue throws for a missing key, but the init block maps every Type.
        soundIds.getValue(id).let { soundId ->
            playPoolSound(soundId)
        }
    }

    /**
     * Frees the pool and its sounds; called when the owner is destroyed.
     */
    fun release() {
        soundPool.release()
    }

    private fun playPoolSound(id: Int) {
        // Full left and right volume, priority 0, no loop, normal rate. SoundPool loads
        // asynchronously, so a sound played before it finishes loading is not heard.
        soundPool.play(id, SOUND_VOLUME, SOUND_VOLUME, 0, 0, 1f)
    }

    private fun createSoundPool(): SoundPool {
        val att = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build()
        // With no maxStreams set, the builder allows a single stream at a time.
        return SoundPool.Builder().setAudioAttributes(att).build()
    }

    companion object {
        private const val SOUND_VOLUME = 1f
    }

    init {
        // Initialize soundIds map with relation between type and id of each sound
        soundIds = mapOf(
                Type.MOVE_OWN to soundPool.load(context, R.raw.move_own, 0),
                Type.MOVE_OPPONENT to soundPool.load(context, R.raw.move_opponent, 0),
                Type.MOVE_OBSERVER to soundPool.load(context, R.raw.move_observer, 0),
                Type.MOVE_MATE to soundPool.load(context, R.raw.move_mate, 0),
                Type.MOVE_DRAW to soundPool.load(context, R.raw.move_draw, 0)
        )
    }
}
