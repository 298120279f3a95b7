/*
 * Shows a read-only alert built from the arguments that newInstance puts. The integer value goes
 * to the evaluation graph, the title and sign become the dialog title, and the description becomes
 * its message. The OK button only closes it.
 */
package com.beldano.android.chessboard.ui.dialog

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

import com.beldano.android.chessboard.ui.widget.EvaluationGraphView
import com.beldano.android.chessboardlibrary.R

/**
 * Shows an evaluation: its sign as the title, its description and the evaluation graph.
 */
class EvaluationDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val view = layoutInflater.inflate(R.layout.dialog_evaluation, null)
        // A missing "value" argument reads as 0.
        view.findViewById<EvaluationGraphView>(R.id.evaluation_graph).setEval(args.getInt("value"))
        // Trimming keeps a blank title or sign from leaving a stray space at either end of the
        // dialog title.
        return AlertDialog.Builder(requireContext())
            .setTitle("${args.getString("title")} ${args.getString("sign")}".trim())
            .setMessage(args.getString("description"))
            .setView(view)
            .setPositiveButton(R.string.button_ok, null)
            .create()
    }

    companion object {
        @JvmStatic
        fun newInstance(value: Int, title: String, sign: String, description: String): EvaluationDialog {
            val dialog = EvaluationDialog()
            dialog.arguments = bundleOf("value" to value, "title" to title, "sign" to sign, "description" to description)
            return dialog
        }
    }
}
