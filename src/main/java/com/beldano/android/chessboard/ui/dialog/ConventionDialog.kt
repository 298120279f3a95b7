/*
 * A preference dialog that shows a fixed HTML page from a raw resource in a WebView. Before
 * loading, the page's body tag is rewritten to add a night-mode class when the device is in night
 * mode. It saves nothing, and its negative button is removed.
 */
package com.beldano.android.chessboard.ui.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.View
import android.webkit.WebView

import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceDialogFragmentCompat

import com.beldano.android.chessboard.utils.ChessUtils
import com.beldano.android.chessboardlibrary.R
import com.beldano.android.utils.WebViewUtils

class ConventionDialog : PreferenceDialogFragmentCompat() {

    @SuppressLint("InflateParams")
    override fun onCreateDialogView(context: Context): View {
        return layoutInflater.inflate(R.layout.dialog_convention, null)
    }

    override fun onBindDialogView(view: View) {
        val htmlSb = StringBuilder()
        WebViewUtils.loadRawFile(activity, htmlSb, R.raw.symbols_convention)
        // Only the first opening body tag is replaced, and any attributes on it are dropped. For
        // example, <body style="x"> becomes <body class="night-mode"> in night mode, or <body>
        // otherwise, including when context is null.
        val html = htmlSb.toString().replaceFirst("<body[^>]*>".toRegex(), "<body${
            if (context?.let { ChessUtils.isNightModeOn(it) } == true) {
                " class=\"night-mode\""
            } else {
                ""
            }
        }>")

        val webView = view.findViewById<WebView>(R.id.convention_web_view)
        WebViewUtils.loadData(webView, html)
    }

    override fun onPrepareDialogBuilder(builder: AlertDialog.Builder) {
        super.onPrepareDialogBuilder(builder)
        // AlertDialog does not show a button whose label is empty, so this leaves only the
        // positive button.
        builder.setNegativeButton("", null)
    }

    /**
     * The dialog only displays content, so there is no value to store on close.
     */
    override fun onDialogClosed(positiveResult: Boolean) {}

    companion object {
        /**
         * Create a new instance of ConventionDialog
         *
         * @param key The key of the preference
         * @return A new instance of ConventionDialog
         */
        fun newInstance(key: String): ConventionDialog {
            val dialog = ConventionDialog()
            val b = Bundle(1)
            // PreferenceDialogFragmentCompat reads the "key" argument to find its preference.
            b.putString("key", key)
            dialog.arguments = b
            return dialog
        }
    }
}
