package com.zalvezo.android.chessvision.ui.activity.cameratrack

import android.app.Activity
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import com.beldano.gamer.Game
import com.beldano.gamer.Move
import com.zalvezo.android.chessvision.sound.VisionMoveAudio
import com.zalvezo.android.chessvision.sound.VisionTTS
import java.util.Collections
import java.util.Locale
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTextToSpeech

/** For the tracked-game tests: the positions the camera sees during a game, and the device's speech. */
object TrackGames {
    /** The positions after each of [moves] ("e2e4"), played from [fen]. */
    fun positions(fen: String, vararg moves: String): List<String> {
        val game = Game().apply { loadFen(fen) }
        return moves.map { game.lnAdd(Move(it)); game.fen }
    }

    /** Opens [intent]'s screen, its camera on [fen]. The frames seen while it loads its models are lost, as on a device. */
    inline fun <reified T : Activity> open(intent: Intent, fen: String): ActivityController<T> {
        CameraScreens.prepare(listOf(fen))
        return Robolectric.buildActivity(T::class.java, intent).setup()
    }

    /** The camera, restarted (the screen paused and resumed), shows [fens]: the first 5 frames, the others 3. */
    fun show(screen: ActivityController<*>, vararg fens: String) {
        CameraScreens.showFrames(fens.flatMapIndexed { i, fen -> List(if (i == 0) 5 else 3) { fen } })
        screen.pause().resume()
    }

    /**
     * The device's text-to-speech with an English voice, set up as ApplicationEx does at start (VisionMoveAudio,
     * VisionTTS); it reports its start and finishes each synthesis, as a device's does (Robolectric's only when told).
     * Gives the texts the app has spoken (synthesized to files it plays) from then on, in order.
     */
    fun speech(): List<String> {
        val app = RuntimeEnvironment.getApplication()
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        ShadowTextToSpeech.addVoice(Voice("en-us", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        VisionMoveAudio.init(app)
        VisionTTS.init(app, Locale.ENGLISH)
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS)
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        val spoken = Collections.synchronizedList(mutableListOf<String>())
        val toApp = shadowOf(tts).utteranceProgressListener
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) {}
            override fun onDone(id: String?) {
                spoken += shadowOf(tts).lastSynthesizeToFileText
                toApp.onDone(id)
            }
            @Deprecated("") override fun onError(id: String?) = toApp.onError(id)
        })
        return spoken
    }
}
