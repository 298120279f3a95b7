/*
 * Stores a board animation duration as an integer under the preference's own key, with bounds read
 * from SeekPreference attributes. A dialog edits it through getCurrentValue and updateSettings,
 * and notifyChanged refreshes the shown preference after each save.
 */
package com.beldano.android.chessboard.ui.preference

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.edit
import androidx.preference.DialogPreference
import com.beldano.android.Preferences
import com.beldano.android.chessboardlibrary.R

/**
 * This preference is used to set board animation duration.
 */
class AnimationDurationPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet) :
    DialogPreference(context, attrs) {

    val minValue: Int
    val maxValue: Int

    init {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.SeekPreference)
        minValue = ta.getInteger(R.styleable.SeekPreference_minValue, 100)
        maxValue = ta.getInteger(R.styleable.SeekPreference_maxValue, 1500)
        ta.recycle()
    }

    fun getCurrentValue(): Int {
        val pref = Preferences.getPreferences(context)
        // With no stored value the midpoint is used; with the default bounds that is (1500 + 100)
        // / 2 = 800.
        return pref.getInt(key, (maxValue + minValue) / 2)
    }

    fun updateSettings(newValue: Int) {
        val pref = Preferences.getPreferences(context)
        pref.edit {
            putInt(key, newValue)
        }
        notifyChanged()
    }
}
