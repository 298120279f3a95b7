/*
 * Builds the settings screen from preference XML in onCreate, letting subclasses add their own
 * entries between the notation and common sections. Clicks and changes on common entries go to a
 * Callback that the host context implements. onDisplayPreferenceDialog maps each custom
 * DialogPreference type to its dialog fragment and tag, and hands any other type to the base
 * class.
 */
package com.beldano.android.chessboard.ui.preference

import android.content.Context
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceDialogFragmentCompat
import androidx.preference.PreferenceFragmentCompat
import com.beldano.android.chessboard.ui.dialog.AnimationDurationDialog
import com.beldano.android.chessboard.ui.dialog.ConventionDialog
import com.beldano.android.chessboard.ui.dialog.TextSizeDialog
import com.beldano.android.chessboard.utils.ChessUtils
import com.beldano.android.chessboardlibrary.R
import com.beldano.android.ui.dialogs.PreviewListDialog
import com.beldano.android.ui.dialogs.VoicePreferenceDialog
import com.beldano.android.ui.preference.PreviewListPreference
import com.beldano.android.ui.preference.VoicePreference

open class ChessPreferenceFragment : PreferenceFragmentCompat() {
    companion object

    /**
     * Actions the fragment cannot perform itself; they run only if the host context implements
     * this interface.
     */
    interface Callback {
        fun startNotificationsFragment()
        fun startFaqActivity()
        fun startAboutActivity()
        fun applyNightMode(mode: Int)
        fun applyLanguage(language: String)
    }

    private var callback: Callback? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A context that does not implement Callback leaves this null; clicks are then still
        // consumed by returning true but do nothing.
        this.callback = context as? Callback
    }

    /**
     * Left empty because super.onCreate calls it, and the preferences are added in onCreate after
     * that call instead.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) = Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Load preferences
        addPreferencesFromResource(R.xml.boardprefs_board)
        addPreferencesFromResource(R.xml.boardprefs_nota)

        // Runs after the board and notation XML and before the common XML, so subclass entries
        // appear between them.
        loadCustomPreferences()

        // Load common preferences
        addPreferencesFromResource(R.xml.boardprefs_common)

        findPreference<Preference>(this.getString(R.string.pref_common_notifications_key))?.setOnPreferenceClickListener {
            callback?.startNotificationsFragment()
            true
        }

        findPreference<ListPreference>(this.getString(R.string.pref_common_night_mode_key))?.let { pref ->
            setupNightModePreference(pref)
        }

        findPreference<ListPreference>(this.getString(R.string.pref_common_language_key))?.let { pref ->
            setupLanguagePreference(pref)
        }

        findPreference<Preference>(this.getString(R.string.pref_common_faq_key))?.setOnPreferenceClickListener {
            callback?.startFaqActivity()
            true
        }

        findPreference<Preference>(this.getString(R.string.pref_common_about_key))?.setOnPreferenceClickListener {
            callback?.startAboutActivity()
            true
        }
    }

    open fun loadCustomPreferences() = Unit

    private fun setupNightModePreference(pref: ListPreference) {
        pref.entries = ChessUtils.getNightModePreferenceTitles(requireContext())
        pref.entryValues = ChessUtils.getNightModePreferenceValues()

        // The value is parsed with toInt, so each entry value from getNightModePreferenceValues
        // must be a numeric string; returning true lets the new value be saved.
        pref.setOnPreferenceChangeListener { _, newValue ->
            callback?.applyNightMode((newValue as String).toInt())
            true
        }
    }

    /**
     * Open so subclasses can change how a language choice is handled; the default only forwards
     * the selected value string.
     */
    protected open fun setupLanguagePreference(pref: ListPreference) {
        pref.setOnPreferenceChangeListener { _, newValue ->
            callback?.applyLanguage((newValue as String))
            true
        }
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        // Cases are checked in order and the first matching type wins, so a type listed earlier
        // takes precedence over PreviewListPreference for any preference that is both.
        val dialogWithTag = when (preference) {
            is BoardThemePreference -> PreviewListDialog
                .newInstance(preference.key) to "BoardPreferenceDialog"
            is MoveMarkerPreference -> PreviewListDialog
                .newInstance(preference.key) to "MarkerPreferenceDialog"
            is PieceThemePreference -> PreviewListDialog
                .newInstance(preference.key) to "PiecePreferenceDialog"
            is PreviewListPreference -> PreviewListDialog
                .newInstance(preference.key) to "PreviewListDialog"
            is AnimationDurationPreference -> AnimationDurationDialog
                .newInstance(preference.key) to "AnimationDurationDialog"
            is TextSizePreference -> TextSizeDialog
                .newInstance(preference.key) to "TextSizeDialog"
            is ConventionPreference -> ConventionDialog
                .newInstance(preference.key) to "ConventionSymbolsDialog"
            is VoicePreference -> VoicePreferenceDialog
                .newInstance(preference.key) to "VoicePreferenceDialog"
            else -> null
        }
        dialogWithTag?.let { (dialog, tag) ->
            (dialog as PreferenceDialogFragmentCompat).setTargetFragment(this, 0)
            dialog.show(parentFragmentManager, tag)
        } ?: run {
            // Types not listed, such as ListPreference, get the library's default dialog.
            super.onDisplayPreferenceDialog(preference)
        }
    }
}
