/*
 * Hosts an embedded EngineParamsFragment that the dialog's layout holds as a child. On OK it reads
 * that fragment's params, posts them to mCallback as message 108 and closes. Cancel closes without
 * posting, so the owner hears nothing when the user backs out.
 */
package com.zalvezo.gametrack.ui.dialog

import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.zalvezo.gametrack.R
import com.beldano.android.chessboard.ui.widget.EngineParamsFragment
import com.beldano.android.ui.dialogs.CommonDialogFragment

class EngineGameParamsDialog : CommonDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_engine_game_params, container, false)
        view.findViewById<Button>(R.id.dialog_engine_game_params_ok).setOnClickListener { onOkPressed() }
        view.findViewById<Button>(R.id.dialog_engine_game_params_cancel).setOnClickListener { onCancelPressed() }
        return view
    }

    private fun onOkPressed() {
        // The cast requires the child fragment to exist in the layout: the as cast throws if the
        // lookup returns null.
        val fragment = childFragmentManager.findFragmentById(R.id.fragment_engine_game_params) as EngineParamsFragment
        Message.obtain(mCallback, 108, fragment.params).sendToTarget()
        dismiss()
    }

    private fun onCancelPressed() {
        dismiss()
    }
}
