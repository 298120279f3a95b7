/*
 * Stores and reads one voice name per language in the shared preferences, under "key_tts_voice_"
 * plus the language code; for example, "eng" uses key_tts_voice_eng.
 */
package com.beldano.android.ui.preference

import android.content.Context
import android.util.AttributeSet

import androidx.core.content.edit
import androidx.preference.DialogPreference

import com.beldano.android.Preferences
import com.beldano.commonsrc.R

/**
 * Text-to-speech voice, stored once per language (ISO 639-2 code) and chosen in
 * VoicePreferenceDialog.
 */
class VoicePreference(context: Context, attrs: AttributeSet?) : DialogPreference(context, attrs) {

    init {
        dialogLayoutResource = R.layout.dialog_voice_preference
    }

    /**
     * Writes through the androidx edit extension, which applies the change asynchronously by
     * default.
     */
    fun setVoice(context: Context, locale: String, voice: String) {
        Preferences.getPreferences(context).edit {
            putString(voiceKey(locale), voice)
        }
    }

    companion object {
        private fun voiceKey(locale: String) = "key_tts_voice_$locale"

        /**
         * Null when no voice was stored for that language.
         */
        fun getVoice(context: Context, locale: String): String? =
            Preferences.getPreferences(context).getString(voiceKey(locale), null)
    }
}
