/*
 * Confirms the deletion of one saved game. It shows the game's PGN and, on OK, posts message 120
 * carrying the list index it was created with. Cancel closes the dialog without posting, so the
 * owner receives a message only on confirmation.
 */
package com.zalvezo.gametrack.ui.dialog

import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import com.zalvezo.gametrack.R
import com.beldano.android.ui.dialogs.CommonDialogFragment

/**
 * Made through getInstance, so arguments are always set and requireArguments() below cannot throw;
 * the public no-arg constructor lets the fragment manager make it again after recreation.
 */
class DeletePgnDialog : CommonDialogFragment() {

    companion object {

        private const val KEY_GAME_PGN = "key_game_pgn"
        private const val KEY_GAME_INDEX = "key_game_index"

        /**
         * Index and PGN go into the arguments bundle, which the fragment manager keeps across
         * recreation.
         */
        fun getInstance(index: Int, pgn: String) = DeletePgnDialog().apply {
            arguments = bundleOf(
                KEY_GAME_INDEX to index,
                KEY_GAME_PGN to pgn
            )
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_delete_pgn, container, false)
        view.findViewById<Button>(R.id.dialog_delete_pgn_ok).setOnClickListener { onOkPressed() }
        view.findViewById<Button>(R.id.dialog_delete_pgn_cancel).setOnClickListener { onCancelPressed() }
        // If the bundle has no PGN key, getString returns null and the text view is left empty.
        view.findViewById<TextView>(R.id.dialog_delete_pgn_game).text = requireArguments().getString(KEY_GAME_PGN)
        return view
    }

    private fun onOkPressed() {
        // The three-argument obtain puts the index into obj as a boxed Integer, not into arg1, so
        // the receiver must read msg.obj.
        Message.obtain(mCallback, 120, requireArguments().getInt(KEY_GAME_INDEX)).sendToTarget()
        dismiss()
    }

    private fun onCancelPressed() {
        dismiss()
    }
}
