/*
 * Adapts TTSEngine for callers by starting the shared engine, recording its reported init status,
 * and keeping a map from request id to a pair of success and error callbacks. synthesize passes
 * work to the engine only once status 0 has been reported. The engine's results are routed back by
 * id to the stored callbacks.
 */
package com.beldano.android.sound

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

open class TTSManager : TTSEngine.Callback {
    // 1 means the engine has not reported its initialization yet
    private var initResult = 1
    /**
     * Keys are hash codes of preprocessed strings, so a repeated string replaces the earlier
     * request's callbacks; entries are never removed.
     */
    private val ttsRequests = mutableMapOf<Int, Pair<((String)->Unit)?, ((String)->Unit)?>>()
    protected open val speechRate = 1.0f

    open fun init(context: Context, locale: Locale) {
        TTSEngine.init(this, context, locale, speechRate)
    }

    @Synchronized
    override fun onEngineInit(status: Int) {
        initResult = status
    }

    @Synchronized
    override fun onStringParsed(file: String, id: Int) {
        ttsRequests[id]?.let {
            it.first?.invoke(file)
        }
    }

    @Synchronized
    override fun onStringParseError(file: String, id: Int) {
        ttsRequests[id]?.let {
            it.second?.invoke(file)
        }
    }

    fun onLanguageChanged(context: Context, language: String) {
        restart(context, Locale(language))
    }

    fun setSpeechRate(rate: Float) = TTSEngine.setSpeechRate(rate)

    fun synthesize(string: String, onSuccess: (String)->Unit, onError: ((String)->Unit)? = null): Boolean {
        // Both 1 (not yet reported) and 2 (failed) make synthesize return false without queuing
        // anything.
        if (initResult == TextToSpeech.SUCCESS) {
            val s = preProcessString(string)
            val id = s.hashCode()
            synchronized(this) { ttsRequests[id] = Pair(onSuccess, onError) }
            generateTTS(s, id)
            return true
        }

        return false
    }

    private fun restart(context: Context, locale: Locale) {
        // Reset first, so synthesize refuses work until the new engine reports.
        initResult = 1
        init(context, locale)
    }

    private fun generateTTS(rawString: String, id: Int) {
        TTSEngine.synthesizeString(rawString, id)
    }

    /**
     * Subclasses may rewrite the text; the rewritten form is both spoken and hashed into the id.
     */
    open fun preProcessString(string: String) = string

    companion object
}
