/*
 * Position-check screen that can send a report about a board that was read wrongly. The report
 * button opens LogPreviewDialog with the rotated initial FEN and the current FEN. The dialog
 * answers through guiHandler: code 100 calls sendLog, and code 101 sets the report button visible,
 * whether it comes from a cancel or from a GameTrackWorkManager logging failure. reportButton is
 * lateinit and is set in findViews, so findViews must run before applyParams, setViewListeners or
 * any 101 message.
 */
package com.zalvezo.android.chessvision.ui.fragment

import android.os.Bundle
import android.os.Message
import android.view.View

import androidx.fragment.app.DialogFragment

import com.zalvezo.android.chessvision.R
import com.zalvezo.android.chessvision.ui.dialog.LogPreviewDialog
import com.zalvezo.android.chessvision.utils.BoardScan
import com.zalvezo.android.chessvision.utils.logging.GameTrackWorkManager
import com.zalvezo.gametrack.ui.fragment.BasePositionCheckFragment
import com.beldano.android.chessboard.positionsetup.board.BoardRepresentation
import com.google.firebase.crashlytics.FirebaseCrashlytics

class PositionCheckFragment : BasePositionCheckFragment(), GameTrackWorkManager.Callback {

    override lateinit var fragmentParams: FragmentParams

    private lateinit var reportButton: View

    override fun handleServiceMessage(msg: Message) {
        // 100 = send the log, 101 = sending cancelled or failed
        when (msg.what) {
            100 -> sendLog()
            101 -> reportButton.visibility = View.VISIBLE
            else -> super.handleServiceMessage(msg)
        }
    }

    override fun loadFragmentParams() {
        // A null result from tryCreate throws here, and a bundle holding another
        // BaseFragmentParams subtype fails the cast instead.
        fragmentParams = BaseFragmentParams.tryCreate(requireArguments()) as FragmentParams?
                ?: throw Exception("FragmentParams null")
    }

    override fun applyParams() {
        super.applyParams()
        reportButton.visibility = if (fragmentParams.reportEnabled) View.VISIBLE else View.GONE
    }

    override fun findViews(view: View) {
        super.findViews(view)
        reportButton = view.findViewById(R.id.preview_send_error)
    }

    override fun setViewListeners() {
        super.setViewListeners()
        reportButton.setOnClickListener { onReportButtonPressed(it) }
    }

    private fun onReportButtonPressed(view: View) {
        showDialogEx("dialog_log_preview")
    }

    public override fun onLogError() {
        // Posted rather than applied directly, so the visibility change goes through
        // handleServiceMessage in the same way as the dialog's cancel.
        Message.obtain(guiHandler, 101).sendToTarget()
    }

    override fun onCreateDialogEx(tag: String, args: Bundle?): DialogFragment? {
        if (tag == "dialog_log_preview") {
            return LogPreviewDialog.getInstance(rotateFen(initialFen, rotations), currentFen)
                    .setDialogResult(guiHandler)
        }
        return super.onCreateDialogEx(tag, args)
    }

    /**
     * Replays the rotations on a scratch board so the preview's old FEN is turned the same way as
     * the current one. With rotations 2, rotate(true) runs twice; with 0 or less, the loaded
     * board's FEN comes back unrotated.
     */
    private fun rotateFen(initialFen: String, rotations: Int): String {
        val board = object : BoardRepresentation(){}.apply { loadFen(initialFen) }
        for (i in 0 until rotations) {
            board.rotate(true)
        }
        return board.fen
    }

    private fun sendLog() {
        try {
            BoardScan.logError(requireContext(), rotations, currentFen)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    class FragmentParams(
            val reportEnabled: Boolean,
            mode: Mode,
            initialFen: String,
            enableAllRoque: Boolean
    ) : BaseFragmentParams(mode, initialFen, enableAllRoque)
}
