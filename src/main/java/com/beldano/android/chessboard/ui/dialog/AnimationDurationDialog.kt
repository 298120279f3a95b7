package com.beldano.android.chessboard.ui.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View

import androidx.core.os.bundleOf
import androidx.preference.PreferenceDialogFragmentCompat

import com.beldano.android.chessboard.ui.preference.AnimationDurationPreference
import com.beldano.android.chessboardlibrary.R
import com.google.android.material.slider.Slider

/**
 * Dialog used to edit animation duration.
 * Valid values are between minimum and maximum animation duration.
 * Lower values correspond to higher speed, so the user moves the slider to the right
 * to increase animation speed.
 */
class AnimationDurationDialog : PreferenceDialogFragmentCompat() {
    private var maxValue = 0f
    private var minValue = 0f
    private lateinit var slider: Slider
    private var currentValue = 0f

    override fun onCreateDialogView(context: Context): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return inflater.inflate(R.layout.preference_animation_duration, null)
    }

    override fun onBindDialogView(view: View) {
        // With any other preference type, all bounds stay 0 and the slider range collapses to
        // 0..0.
        when (val pref = preference) {
            is AnimationDurationPreference -> {
                currentValue = pref.getCurrentValue().toFloat()
                maxValue = pref.maxValue.toFloat()
                minValue = pref.minValue.toFloat()
            }
        }

        slider = view.findViewById(R.id.animation_speed_seek)

        // invert values so that the longest duration (slowest) is at the slider's left end
        slider.valueFrom = 0f
        // For example, min 100, max 1000, current 300 gives a 0..900 range and position 700.
        // currentValue must lie between minValue and maxValue, or the position falls outside the
        // range.
        slider.valueTo = maxValue - minValue
        slider.value = invertValue(currentValue)
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            val pref = preference
            // The change listener receives the Float duration and may reject it before it is
            // saved.
            if (pref is AnimationDurationPreference && pref.callChangeListener(invertValue(slider.value))) {
                // The fractional part of the duration is dropped.
                pref.updateSettings(invertValue(slider.value).toInt())
            }
        }
    }

    /**
     * Invert the range of values.
     */
    private fun invertValue(position: Float): Float {
        return maxValue - position
    }

    companion object {
        /**
         * Create a new instance of AnimationDurationDialog
         *
         * @param key The key of the preference
         * @return A new instance of AnimationDurationDialog
         */
        fun newInstance(key: String): AnimationDurationDialog {
            val dialog = AnimationDurationDialog()
            // PreferenceDialogFragmentCompat looks up its preference through the "key" argument.
            dialog.arguments = bundleOf("key" to key)
            return dialog
        }
    }
}
