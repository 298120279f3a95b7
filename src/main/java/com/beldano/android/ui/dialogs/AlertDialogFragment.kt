/*
 * Collects title, icon, message, up to two buttons, a list and a cancel listener through setters,
 * then assembles a single AlertDialog from them in onCreateDialog. Each setter returns the same
 * fragment, so calls can be chained before show, and only the parts that were set reach the
 * builder. Subclasses add content by overriding getCustomView. A cancel reaches the listener given
 * to setOnCancelListener after the fragment's own handling.
 */
package com.beldano.android.ui.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View

import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog

/**
 * Alert dialog set up through chained setters before it is shown. The texts and listeners are
 * kept in fields, so they are not restored when the fragment is recreated.
 */
open class AlertDialogFragment : CommonDialogFragment() {
    var title: CharSequence? = null
    /**
     * 0 means no icon; any other value is a drawable resource id passed to setIcon.
     */
    @DrawableRes
    var icon: Int = 0
    private var message: CharSequence? = null
    private var positiveText: String? = null
    private var positiveListener: DialogInterface.OnClickListener? = null
    private var neutralText: String? = null
    private var neutralListener: DialogInterface.OnClickListener? = null
    private var items: Array<out CharSequence>? = null
    private var itemsListener: DialogInterface.OnClickListener? = null
    private var cancelListener: DialogInterface.OnCancelListener? = null

    fun setMessage(message: CharSequence?): AlertDialogFragment {
        this.message = message
        return this
    }

    fun setPositiveButton(text: String, listener: DialogInterface.OnClickListener?): AlertDialogFragment {
        positiveText = text
        positiveListener = listener
        return this
    }

    fun setNeutralButton(text: String, listener: DialogInterface.OnClickListener?): AlertDialogFragment {
        neutralText = text
        neutralListener = listener
        return this
    }

    /**
     * The listener receives the clicked item's position as its which argument.
     */
    fun setItems(items: Array<out CharSequence>, listener: DialogInterface.OnClickListener): AlertDialogFragment {
        this.items = items
        itemsListener = listener
        return this
    }

    fun setOnCancelListener(listener: DialogInterface.OnCancelListener?): AlertDialogFragment {
        cancelListener = listener
        return this
    }

    /**
     * View shown under the message, none by default.
     */
    open fun getCustomView(): View? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // getCustomView is called here each time the dialog is created, so a subclass builds its
        // view anew for every dialog.
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setView(getCustomView())
        if (icon != 0) {
            builder.setIcon(icon)
        }
        items?.let { builder.setItems(it, itemsListener) }
        // A button given with a null listener still closes the dialog when pressed.
        positiveText?.let { builder.setPositiveButton(it, positiveListener) }
        neutralText?.let { builder.setNeutralButton(it, neutralListener) }
        return builder.create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        cancelListener?.onCancel(dialog)
    }
}
