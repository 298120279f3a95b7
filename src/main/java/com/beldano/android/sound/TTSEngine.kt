/*
 * Wraps the platform TextToSpeech service so that strings are synthesized to files in a tts folder
 * under the app's files directory, with one shared engine held in the companion object.
 * Construction starts the service and empties or creates that folder. The service's asynchronous
 * init callback then checks the locale, installs a progress listener, applies the stored voice and
 * rate, and reports a status to the Callback. An integer id serves as both the utterance id and
 * part of the file name, so the listener can turn a finished utterance back into its path and id.
 */
package com.beldano.android.sound

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import com.beldano.android.ui.preference.VoicePreference
import java.io.File
import java.util.Locale

class TTSEngine private constructor(
    private val handler: TTSEngine.Callback,
    private val context: Context,
    private val locale: Locale,
    private val rate: Float
) {
    private val ttsService: TextToSpeech
    private val ttsDir: String

    private fun ttsSynthesize(parsedString: String, itemID: Int) {
        // The id string given here is the utterance id that onDone and onError parse back with
        // toInt to rebuild the same path.
        ttsService.synthesizeToFile(parsedString, null, File(generatedFilename(itemID)), itemID.toString())
    }

    // Reports 0 to the handler on success and 2 on failure
    private fun ttsInitialized(status: Int) {
        try {
            if (status == TextToSpeech.SUCCESS) {
                // LANG_AVAILABLE and the higher country-level codes pass; a missing or unsupported
                // language is reported as failure (2).
                if (ttsService.isLanguageAvailable(locale) < TextToSpeech.LANG_AVAILABLE) {
                    handler.onEngineInit(2)
                } else {

                    ttsService.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(utteranceId: String?) = Unit

                        override fun onDone(utteranceId: String?) {
                            // For example, id 42 comes back as "42" and is reported with the path
                            // ending in tmp_42.mp3.
                            utteranceId?.let { handler.onStringParsed(generatedFilename(it.toInt()), it.toInt()) }
                        }

                        override fun onError(utteranceId: String?) {
                            utteranceId?.let { handler.onStringParseError(generatedFilename(it.toInt()), it.toInt()) }
                        }
                    })

                    // The language is set only after the listener is installed; the voice and rate
                    // are applied after that.
                    ttsService.language = locale
                    // The stored voice name is looked up by the locale's three-letter ISO language
                    // code; trySetVoice falls back when it is null or unknown.
                    trySetVoice(VoicePreference.getVoice(context, locale.isO3Language))
                    changeSpeechRate(rate)
                    handler.onEngineInit(TextToSpeech.SUCCESS)
                }
                // Returning here keeps the failure report below from also firing on the paths
                // above.
                return
            }
        } catch (e: Exception) {
            handler.onEngineInit(2)
        }

        // Reached when the service reports a status other than SUCCESS.
        handler.onEngineInit(2)
    }

    private fun trySetVoice(requestedVoice: String?) {
        // Nothing changes when the current voice already has the requested name.
        if (ttsService.voice?.name != requestedVoice) {
            val voices = getAvailableVoices()
            if (requestedVoice != null) {
                for (voice in voices) {
                    if (voice.name == requestedVoice) {
                        ttsService.voice = voice
                        return
                    }
                }
            }

            // Couldn't set to any of previously selected voices: using defaults
            ttsService.voice = if (voices.isNotEmpty()) voices[0] else ttsService.defaultVoice
        }
    }

    /**
     * Rates outside 0.5 to 2.0 return false without calling the service. For example, 2.5 gives
     * false, while 1.5 returns whether setSpeechRate reported SUCCESS.
     */
    private fun changeSpeechRate(newRate: Float) =
        if (newRate in 0.5f..2.0f) {
            ttsService.setSpeechRate(newRate) == TextToSpeech.SUCCESS
        } else false

    /**
     * A negative id keeps its sign, so -7 gives tmp_-7.mp3.
     */
    private fun generatedFilename(itemID: Int) = "$ttsDir/tmp_$itemID.mp3"

    private fun getAvailableVoices(): List<Voice> {
        val voices = mutableListOf<Voice>()
        try {
            ttsService.voices?.forEach {
                // Only the three-letter language code is compared, so every country variant of the
                // language is kept.
                if (it.locale.isO3Language == locale.isO3Language) {
                    voices.add(it)
                }
            }
        } catch (e: Exception) {
            // An exception leaves only the voices gathered before it.
            e.printStackTrace()
        }

        return voices.toList()
    }

    /**
     * onEngineInit receives 0 or 2; the parse callbacks receive the output path and the id that
     * was passed to synthesizeString.
     */
    interface Callback {
        fun onEngineInit(status: Int)
        fun onStringParsed(file: String, id: Int)
        fun onStringParseError(file: String, id: Int)
    }

    init {
        // The lambda runs later, once the service has started, and passes its status to
        // ttsInitialized.
        ttsService = TextToSpeech(context) { status -> ttsInitialized(status) }

        ttsDir = "${context.filesDir}/tts"
        val dir = File(ttsDir)
        if (dir.exists()) {
            // Files left from earlier runs are deleted each time an engine is built.
            dir.list().forEach {
                File(dir, it).delete()
            }
        } else {
            dir.mkdir()
        }
    }

    companion object {
        /** Single engine instance shared by all callers */
        private var instance: TTSEngine? = null
        private val lock = Any()

        @Synchronized
        fun init(handler: Callback, context: Context, locale: Locale, rate: Float) {
            synchronized(lock) {
                // The engine replaced lets go of its speech service
                instance?.ttsService?.shutdown()
                // The new engine is visible to the other companion functions at once, even though
                // its service may not have finished initializing.
                instance = TTSEngine(handler, context, locale, rate)
            }
        }

        @Synchronized
        fun synthesizeString(string: String, id: Int) {
            synchronized(lock) {
                // The check and the call run under the same lock, so init can't swap the instance
                // between them.
                if (instance != null) {
                    instance?.ttsSynthesize(string, id)
                } else {
                    throw Exception("No TTSEngine instance")
                }
            }
        }

        @Synchronized
        fun setSpeechRate(rate: Float) =
                synchronized(lock) {
                    if (instance != null) {
                        instance!!.changeSpeechRate(rate)
                    } else {
                        throw Exception("No TTSEngine instance")
                    }
                }

        @Synchronized
        fun getVoices() =
            synchronized(lock) {
                if (instance != null) {
                    instance!!.getAvailableVoices()
                } else {
                    throw Exception("No TTSEngine instance")
                }
            }

        @Synchronized
        fun setVoice(voice: String) {
            synchronized(lock) {
                if (instance != null) {
                    instance!!.trySetVoice(voice)
                } else {
                    throw Exception("No TTSEngine instance")
                }
            }
        }
    }
}
