/*
 * Builds the engine limits dialog from its arguments and reports the result through the handler
 * inherited from CommonDialogFragment. Time is kept in milliseconds outside the dialog and in
 * whole seconds on the slider. getInstance must be used, so that the "depth", "time" and
 * "infinite" arguments exist before onCreateDialog reads them with requireArguments.
 */
package com.beldano.android.chessboard.ui.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.CompoundButton

import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf

import com.beldano.android.chessboard.ui.data.EngineSettingsData
import com.beldano.android.chessboardlibrary.R
import com.beldano.android.ui.dialogs.CommonDialogFragment
import com.google.android.material.slider.Slider

/**
 * Engine search limits. OK sends message 4 with the EngineSettingsData; Cancel, Back or a touch
 * outside send message 5.
 */
class EngineSettingsDialog : CommonDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val view = layoutInflater.inflate(R.layout.dialog_engine_settings, null)
        val depth = view.findViewById<Slider>(R.id.engine_settings_depth)
        val time = view.findViewById<Slider>(R.id.engine_settings_time)
        val infinite = view.findViewById<CompoundButton>(R.id.engine_settings_infinite)
        // The slider throws on a value outside its range, so the given limits are brought into it.
        depth.value = args.getInt("depth").toFloat().coerceIn(depth.valueFrom, depth.valueTo)
        // Integer division drops the fraction: 7500 ms becomes 7 on the slider and comes back as
        // 7000 ms from OK.
        time.value = (args.getInt("time") / 1000).toFloat().coerceIn(time.valueFrom, time.valueTo)
        infinite.isChecked = args.getBoolean("infinite")
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.engine_settings_title)
            .setView(view)
            .setPositiveButton(R.string.button_ok) { _, _ ->
                val data = EngineSettingsData(depth.value.toInt(), time.value.toInt() * 1000, infinite.isChecked)
                // The slider values are truncated to whole numbers before sending; without a
                // handler set by setDialogResult, the choice is dropped.
                mCallback?.obtainMessage(4, data)?.sendToTarget()
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> mCallback?.sendEmptyMessage(5) }
            .create()
    }

    /**
     * Back and a touch outside arrive here, while the Cancel button reports through its own
     * listener.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        mCallback?.sendEmptyMessage(5)
    }

    companion object {
        @JvmStatic
        fun getInstance(depth: Int, time: Int, infinite: Boolean): CommonDialogFragment {
            val dialog = EngineSettingsDialog()
            dialog.arguments = bundleOf("depth" to depth, "time" to time, "infinite" to infinite)
            return dialog
        }
    }
}
