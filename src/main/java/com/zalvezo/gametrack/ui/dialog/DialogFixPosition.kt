/*
 * Reuses the library's position setup dialog, seeded with a starting FEN, and reports the result
 * as message 102. On OK the obj is answer, on cancel it is null, so the receiver tells the two
 * outcomes apart by obj alone.
 */
package com.zalvezo.gametrack.ui.dialog

import android.os.Message
import android.view.View
import com.beldano.android.chessboard.positionsetup.PositionSetupDialogFragment
import com.beldano.android.chessboardlibrary.R

class DialogFixPosition : PositionSetupDialogFragment() {

    companion object {
        fun getInstance(fen: String) = DialogFixPosition().apply {
            // firstFen is set as a property on the new instance rather than through the arguments
            // bundle.
            firstFen = fen
        }
    }

    override fun initButtons(view: View) {
        view.findViewById<View>(R.id.positionsetup_dialog_cancel).setOnClickListener { onButtonClicked(false) }
        view.findViewById<View>(R.id.positionsetup_dialog_ok).setOnClickListener { onButtonClicked(true) }
    }

    private fun onButtonClicked(okPressed: Boolean) {
        val message = Message.obtain(mCallback, 102, if (okPressed) answer else null)
        message.sendToTarget()
        dismiss()
    }
}
