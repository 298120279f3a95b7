/*
 * Single app-wide text-to-speech manager, initialized by ApplicationEx with the detected locale.
 */
package com.zalvezo.android.chessvision.sound

import com.beldano.android.sound.TTSManager

object VisionTTS : TTSManager()
