package com.beldano.android.chessboard.sound

import com.beldano.android.sound.AudioPlayer
import com.beldano.android.sound.TTSManager

/**
 * Speaks moves through the text-to-speech manager and plays the result.
 */
open class MoveAudio(private val tts: TTSManager) : AudioPlayer() {

    /**
     * Speaks the tokens of a move (such as "e7", "e8", "queen") as one phrase, queued after what is
     * playing. onComplete runs once it has been played, or at once when speech is not available.
     */
    fun playSounds(sounds: Array<String>, onComplete: () -> Unit) {
        val ready = tts.synthesize(sounds.joinToString(" "), { file ->
            playAudio(AudioInfo(file, queue = true, onComplete = onComplete))
        }, { onComplete() })
        if (!ready)
            onComplete()
    }
}
