/*
 * Shows two chessboard images built from FEN strings, the earlier and the current position, and
 * reports whether the user wants to send a log or not as a Message to the callback handler.
 * getInstance puts both FENs in the arguments, and onCreateView reads them back and renders each
 * board. Every way out sends one message code: either button, or cancelling the dialog.
 */
package com.zalvezo.android.chessvision.ui.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.core.os.bundleOf

import com.zalvezo.android.chessvision.R
import com.zalvezo.gametrack.utils.Utils
import com.beldano.android.ui.dialogs.CommonDialogFragment

class LogPreviewDialog : CommonDialogFragment() {

    private lateinit var oldImage: ImageView
    private lateinit var newImage: ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_log_preview, container, false)

        with(view) {
            // 100 = send the log, 101 = cancel
            findViewById<Button>(R.id.log_preview_send).setOnClickListener {
                Message.obtain(mCallback, 100).sendToTarget()
                dismiss()
            }

            findViewById<Button>(R.id.log_preview_cancel).setOnClickListener {
                Message.obtain(mCallback, 101).sendToTarget()
                dismiss()
            }

            oldImage = findViewById(R.id.log_preview_old)
            newImage = findViewById(R.id.log_preview_new)

            // Both keys must be present, which getInstance ensures; if either is missing, !!
            // throws while the view is being created.
            setBoardImage(oldImage, requireArguments().getString("key_old_fen")!!)
            setBoardImage(newImage, requireArguments().getString("key_new_fen")!!)
        }

        return view
    }

    /**
     * Back press or an outside tap counts as cancelling, so it sends the same 101 as the cancel
     * button. The buttons' dismiss() does not reach here, so no message is sent twice.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)

        Message.obtain(mCallback, 101).sendToTarget()
    }

    companion object {
        fun getInstance(oldFen: String, newFen: String): LogPreviewDialog {
            return LogPreviewDialog().apply {
                arguments = bundleOf("key_old_fen" to oldFen, "key_new_fen" to newFen)
            }
        }
    }

    private fun setBoardImage(view: ImageView, fen: String) {
        view.setImageBitmap(Utils.createBitmap(512, fen, requireContext()))
    }
}
