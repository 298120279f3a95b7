/*
 * Shows the text-to-speech voices in a spinner as a preference dialog, lets the user preview them,
 * and saves the chosen voice under the language of the engine's first voice. The voice list,
 * labels and stored selection come from TTSEngine in onCreate. They are replaced by saved state
 * when the dialog is re-created. onAttach gets the TTSManager from the host, which the play button
 * uses. Choosing a spinner item switches the engine right away. onDialogClosed either stores that
 * voice or switches the engine back to the stored one.
 */
package com.beldano.android.ui.dialogs

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.preference.PreferenceDialogFragmentCompat
import com.beldano.android.sound.AudioPlayer
import com.beldano.android.sound.TTSEngine
import com.beldano.android.sound.TTSManager
import com.beldano.android.ui.preference.VoicePreference
import com.beldano.commonsrc.R
import java.util.Locale

class VoicePreferenceDialog : PreferenceDialogFragmentCompat() {
    val player = AudioPlayer()

    private lateinit var manager: TTSManager
    private lateinit var availableVoices: List<String>
    private lateinit var adapter: ArrayAdapter<String>
    private lateinit var callback: Callback

    /**
     * This is a three-letter language code, such as "eng" for English, and it is the key under
     * which the voice is stored.
     */
    private var locale: String = Locale.ENGLISH.isO3Language
    private var selectedVoice: String = ""

    /**
     * These three values are read back by restoreInstanceState at the end of onCreate, where they
     * replace the values just built from the engine.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArray(KEY_VOICES, availableVoices.toTypedArray())
        outState.putString(KEY__SELECTED_VOICE, selectedVoice)
        outState.putString(KEY_LOCALE, locale)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val voices = TTSEngine.getVoices()

        // If the engine lists no voices, the English code is used.
        locale = voices.firstOrNull()?.locale?.isO3Language ?: Locale.ENGLISH.isO3Language
        availableVoices = voices.map { it.name }

        selectedVoice = VoicePreference.getVoice(requireContext(), locale) ?: ""

        // The labels are positional, so spinner position i matches availableVoices[i]. For
        // example, a voice at index 2 whose name contains "#female" gets dialog_voice_voice
        // formatted with 2 and the female string. A name containing neither tag gets an empty
        // gender.
        adapter = ArrayAdapter(
            requireContext(),
            R.layout.spinner_item,
            voices.mapIndexed { index, voice ->
                val gender = when {
                    voice.name.contains("#male") -> getString(R.string.dialog_voice_male)
                    voice.name.contains("#female") -> getString(R.string.dialog_voice_female)
                    else -> ""
                }
                getString(R.string.dialog_voice_voice, index, gender)
            },
        )
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)

        // Only the names, the selection and the locale are restored. The adapter labels still come
        // from the engine's current list.
        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement Callback, or the cast throws ClassCastException.
        callback = context as Callback
        manager = callback.getTtsManager()
    }

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)

        val tvSettings = view.findViewById<TextView>(R.id.dialog_voices_system)
        tvSettings.text = SpannableString(tvSettings.text).apply {
            setSpan(UnderlineSpan(), 0, length, 0)
            setSpan(StyleSpan(Typeface.ITALIC), 0, length, 0)
        }
        tvSettings.setOnClickListener {
            openTtsSettings()
        }

        // Returning here leaves the spinner unbound and the play button without a listener.
        if (availableVoices.isEmpty()) {
            Toast.makeText(context, R.string.dialog_voice_no_voices, Toast.LENGTH_LONG).show()
            return
        }

        val spinner = view.findViewById<Spinner>(R.id.dialog_voices_list).apply {
            adapter = this@VoicePreferenceDialog.adapter
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    adapterView: AdapterView<*>?,
                    v: View?,
                    i: Int,
                    l: Long,
                ) {
                    // This only previews the voice on the engine. It is persisted only when the
                    // dialog closes with a positive result.
                    selectedVoice = availableVoices[i]
                    TTSEngine.setVoice(selectedVoice)
                }

                override fun onNothingSelected(adapterView: AdapterView<*>?) = Unit
            }
        }

        view.findViewById<View>(R.id.dialog_voices_play)?.setOnClickListener {
            // This synthesizes a fixed string with the selected engine voice and plays the
            // resulting file.
            manager.synthesize(getString(R.string.dialog_export_empty), { file ->
                player.playAudio(AudioPlayer.AudioInfo(file))
            }, null)
        }

        // An empty or unknown stored voice gives an indexOf of -1, so position 0 is used. The
        // listener is already set, so this selection can update selectedVoice and the engine.
        spinner.setSelection(availableVoices.indexOf(selectedVoice).takeIf { it >= 0 } ?: 0)
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            with(preference as VoicePreference) {
                setVoice(requireContext(), locale, selectedVoice)
            }
        } else {
            // The engine goes back from the previewed voice to the stored one
            TTSEngine.setVoice(VoicePreference.getVoice(requireContext(), locale) ?: "")
        }
    }

    /**
     * Missing entries fall back to an empty list, an empty voice name and English.
     */
    private fun restoreInstanceState(state: Bundle) {
        availableVoices = state.getStringArray(KEY_VOICES)?.toList() ?: emptyList()
        selectedVoice = state.getString(KEY__SELECTED_VOICE, "")
        locale = state.getString(KEY_LOCALE) ?: Locale.ENGLISH.isO3Language
    }

    @SuppressLint("InlinedApi")
    private fun openTtsSettings() {
        // Without a host activity, the settings screen is not opened.
        if (activity == null) return
        try {
            val intent = Intent().apply {
                action = "com.android.settings.TTS_SETTINGS"
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No activity handles the TTS settings action; ignored
        }
    }

    /**
     * The host activity implements this so the dialog can reach the shared TTSManager.
     */
    interface Callback {
        fun getTtsManager(): TTSManager
    }

    companion object {
        fun newInstance(key: String) = VoicePreferenceDialog().apply {
            arguments = bundleOf("key" to key)
        }
    }
}

private const val KEY_VOICES = "key_voices"
private const val KEY__SELECTED_VOICE = "key__selected_voice"
private const val KEY_LOCALE = "key_locale"
