/*
 * Accepts pasted PGN text and checks that it parses with a throwaway Game before passing it on.
 * Valid text is posted to mCallback as message 119 and the dialog closes. Empty text or a parse
 * failure shows a toast and leaves the dialog open for another try.
 */
package com.zalvezo.gametrack.ui.dialog

import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.zalvezo.gametrack.R
import com.beldano.android.ui.dialogs.CommonDialogFragment
import com.beldano.gamer.Game
import com.google.firebase.crashlytics.FirebaseCrashlytics

class AddPgnDialog : CommonDialogFragment() {

    lateinit var editText: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.dialog_add_pgn, container, false)
        view.findViewById<Button>(R.id.dialog_add_pgn_ok).setOnClickListener { onOkPressed() }
        view.findViewById<Button>(R.id.dialog_add_pgn_cancel).setOnClickListener { onCancelPressed() }
        editText = view.findViewById(R.id.dialog_add_pgn_edit)
        return view
    }

    private fun onOkPressed() {
        // A null text becomes "", so a single isEmpty check covers both cases, while
        // whitespace-only input still goes on to parsing.
        val pgnString = editText.text?.toString() ?: ""
        if (pgnString.isEmpty()) {
            Toast.makeText(context, getString(R.string.dialog_add_pgn_on_field_empty), Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // The parsed game is discarded, because only whether loadPgn throws matters here.
            Game().loadPgn(pgnString)
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            Toast.makeText(context, getString(com.beldano.android.chessboardlibrary.R.string.game_import_pgn_fail, pgnString), Toast.LENGTH_SHORT).show()
            return
        }
        // The raw string travels in obj, so the receiver parses it again itself.
        Message.obtain(mCallback, 119, pgnString).sendToTarget()
        dismiss()
    }

    private fun onCancelPressed() {
        dismiss()
    }
}
