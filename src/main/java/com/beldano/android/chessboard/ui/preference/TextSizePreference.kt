/*
 * Holds text size bounds from SeekPreference attributes, defaulting to 8 and 40, plus raw notation
 * styles read from the board settings. updateSettings writes an integer under the preference key
 * and calls notifyChanged so the displayed preference refreshes.
 */
package com.beldano.android.chessboard.ui.preference

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.edit
import androidx.preference.DialogPreference
import com.beldano.android.Preferences
import com.beldano.android.chessboard.utils.ChessSettingsManager
import com.beldano.android.chessboardlibrary.R

/**
 * This preference is used to set diagram style (text size)
 */
class TextSizePreference @JvmOverloads constructor(context: Context, attrs: AttributeSet) :
    DialogPreference(context, attrs) {

    val minValue: Int
    val maxValue: Int

    init {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.SeekPreference)
        minValue = ta.getInteger(R.styleable.SeekPreference_minValue, 8)
        maxValue = ta.getInteger(R.styleable.SeekPreference_maxValue, 40)
        ta.recycle()
    }

    /**
     * Read once when the preference is built, so later changes to the board settings are not
     * reflected here.
     */
    val notaStyles: String = ChessSettingsManager.getBoardSettings().getRawNotationStyles(context)

    fun updateSettings(newValue: Int) {
        val pref = Preferences.getPreferences(context)
        pref.edit {
            putInt(key, newValue)
        }
        notifyChanged()
    }
}
