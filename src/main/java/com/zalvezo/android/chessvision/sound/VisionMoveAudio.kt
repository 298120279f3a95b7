/*
 * Single app-wide move audio object, built on the shared VisionTTS speech manager.
 */
package com.zalvezo.android.chessvision.sound

import com.beldano.android.chessboard.sound.MoveAudio

object VisionMoveAudio : MoveAudio(VisionTTS)
