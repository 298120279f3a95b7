/*
 * Replaces the preference's stock list with rows that each carry a preview image, and checks the
 * entry of the current value. A row click records its index and reports a positive close.
 * onDialogClosed then stores the matching entry value, unless the preference's change listener
 * refuses it.
 */
package com.beldano.android.ui.dialogs

import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.preference.PreferenceDialogFragmentCompat

import com.beldano.android.ui.preference.PreviewListPreference

/**
 * Single-choice list of a [PreviewListPreference]'s entries with their preview images. A click
 * stores the chosen value and closes the dialog.
 */
class PreviewListDialog : PreferenceDialogFragmentCompat() {
    private var clickedIndex = -1

    override fun onPrepareDialogBuilder(builder: AlertDialog.Builder) {
        super.onPrepareDialogBuilder(builder)
        val pref = preference as PreviewListPreference
        // Converts 48 density-independent pixels to pixels: at density 2.0 the previews are 96
        // pixels square, with 24 pixels of padding.
        val size = (48 * resources.displayMetrics.density).toInt()
        val adapter = object : ArrayAdapter<CharSequence>(requireContext(),
            android.R.layout.select_dialog_singlechoice, pref.entries) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent) as TextView
                val preview = pref.getPreview(position, size)?.let { BitmapDrawable(resources, it) }
                view.setCompoundDrawablesRelativeWithIntrinsicBounds(preview, null, null, null)
                view.compoundDrawablePadding = size / 4
                return view
            }
        }
        // The checked row comes from findIndexOfValue; a value not among the entry values gives
        // -1, and no row is checked.
        builder.setSingleChoiceItems(adapter, pref.findIndexOfValue(pref.value)) { dialog, which ->
            clickedIndex = which
            onClick(dialog, DialogInterface.BUTTON_POSITIVE)
            dialog.dismiss()
        }
        // Removes the OK button, since a row click already closes the dialog with a result.
        builder.setPositiveButton(null, null)
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        val pref = preference as PreviewListPreference
        // A close without a row click keeps clickedIndex at -1, so nothing is stored.
        if (positiveResult && clickedIndex >= 0) {
            val value = pref.entryValues[clickedIndex].toString()
            if (pref.callChangeListener(value)) {
                pref.value = value
            }
        }
    }

    companion object {
        fun newInstance(key: String) = PreviewListDialog().apply {
            arguments = bundleOf("key" to key)
        }
    }
}
