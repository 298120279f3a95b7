/*
 * A preference dialog for choosing the notation text size, with a whole-number slider and a live
 * WebView preview. onBindDialogView takes the size range and a style template from
 * TextSizePreference, then sets up the slider. Every slider change rebuilds the preview HTML with
 * the chosen size. On a positive close the size is saved through the preference, if its change
 * listener accepts it.
 */
package com.beldano.android.chessboard.ui.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView

import androidx.core.os.bundleOf
import androidx.preference.PreferenceDialogFragmentCompat

import com.beldano.android.chessboard.ChessBoardPreferences
import com.beldano.android.chessboard.ui.preference.TextSizePreference
import com.beldano.android.chessboardlibrary.R
import com.beldano.android.utils.WebViewUtils
import com.google.android.material.slider.Slider

class TextSizeDialog : PreferenceDialogFragmentCompat() {
    private var maxValue = 0f
    private var minValue = 0f
    /**
     * A CSS template containing the %%NOTATION_TEXT_SIZE%% placeholder. It is assigned only in the
     * TextSizePreference branch below.
     */
    private lateinit var notaStyles: String
    private lateinit var webView: WebView
    private lateinit var slider: Slider

    override fun onCreateDialogView(context: Context): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return inflater.inflate(R.layout.preference_text_size, null)
    }

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)
        when (val pref = preference) {
            is TextSizePreference -> {
                maxValue = pref.maxValue.toFloat()
                minValue = pref.minValue.toFloat()
                notaStyles = pref.notaStyles
            }
        }
        webView = view.findViewById(R.id.notation_size_preview)
        slider = view.findViewById(R.id.notation_size_seek)
        slider.valueFrom = minValue
        slider.valueTo = maxValue
        // A step of 1 keeps every value whole, so the toInt in currentValue never drops a
        // fraction.
        slider.stepSize = 1f
        // The listener is added before the stored size is assigned, so that assignment can draw
        // the first preview.
        slider.addOnChangeListener { _, _, _ ->
            refreshWebView()
        }
        // Slider requires the value to lie between valueFrom and valueTo and on a step, so the
        // stored size must be within minValue..maxValue.
        slider.value = ChessBoardPreferences.getNotationTextSize(context).toFloat()
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            val pref = preference
            // The change listener and updateSettings both get the same whole-number size read from
            // the slider.
            if (pref is TextSizePreference && pref.callChangeListener(currentValue())) {
                pref.updateSettings(currentValue())
            }
        }
    }

    private fun refreshWebView() {
        // The placeholder becomes the plain integer; for example, a slider at 14 gives "14" inside
        // the style block. The sample body uses the long_com and level_0 classes and the start id,
        // so the template's rules for them apply to the preview.
        val html = "<style>" + notaStyles
            .replace("%%NOTATION_TEXT_SIZE%%", currentValue().toString()) + "</style>" +
            "<body><span class=\"long_com\">White mates</span><br/>" +
            "<span id=\"start\">[...] </span>" +
            "<span class =\"level_0\">1. Ng5!+ Kh6 2. Rh8+ Bxh8 3. Kg8 Nd6 4. Kxh8 Nf5 5. Nf7#</span></body>"
        WebViewUtils.loadData(webView, html)
    }

    private fun currentValue(): Int {
        // Truncates the float slider value; with step 1 it already holds a whole number.
        return slider.value.toInt()
    }

    companion object {
        /**
         * Create a new instance of TextSizeDialog
         *
         * @param key The key of the preference
         * @return A new instance of TextSizeDialog
         */
        fun newInstance(key: String): TextSizeDialog {
            val dialog = TextSizeDialog()
            dialog.arguments = bundleOf("key" to key)
            return dialog
        }
    }
}
