/*
 * Shows an HTML page from a raw resource in a WebView that serves as the custom view of an alert
 * dialog with a fixed title, the app icon and a single OK button. newInstance puts the resource id
 * into the arguments, onCreate reads it back, and getCustomView loads the file and rewrites its
 * body tag to match the current night-mode setting.
 */
package com.beldano.android.ui.dialogs

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.annotation.RawRes
import androidx.core.os.bundleOf
import com.beldano.android.utils.WebViewUtils
import com.beldano.commonsrc.R

class PrivacyPolicyDialog : AlertDialogFragment() {
    private var resId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        resId = arguments?.getInt(KEY)
        title = getString(R.string.about_policy_and_license)
        icon = requireActivity().application.applicationInfo.icon
        setNeutralButton(getString(R.string.button_ok), null)
    }

    override fun getCustomView(): View {
        val builder = StringBuilder()
        // When there are no arguments, resId stays null, the builder stays empty, and the WebView
        // is given an empty string.
        resId?.let { WebViewUtils.loadRawFile(context, builder, it) }

        val view = WebView(requireContext())

        val isNightMode =
            requireContext().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

        // Modify html
        val nightModeClass = if (isNightMode) " class=\"night-mode\"" else ""
        val html = builder.toString()
        // Only the first opening body tag is rewritten, and any attributes it had are dropped. For
        // example, "<body style=\"x\">" becomes "<body class=\"night-mode\">" in night mode and
        // "<body>" otherwise.
        val result = html.replaceFirst(Regex("<body[^>]*>"), "<body$nightModeClass>")
        WebViewUtils.loadData(view, result)
        return view
    }

    companion object {
        private const val KEY = "id"

        /**
         * Creates a new instance of the [PrivacyPolicyDialog] with file Id.
         */
        fun newInstance(@RawRes id: Int) = PrivacyPolicyDialog().apply {
            arguments = bundleOf(KEY to id)
        }
    }
}
