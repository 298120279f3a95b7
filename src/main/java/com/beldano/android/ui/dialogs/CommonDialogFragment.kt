package com.beldano.android.ui.dialogs

import android.os.Handler

import androidx.fragment.app.DialogFragment

/**
 * Dialog fragment that reports its result as a Message to the handler given with setDialogResult.
 */
open class CommonDialogFragment : DialogFragment() {
    @JvmField
    protected var mCallback: Handler? = null

    fun setDialogResult(handler: Handler): CommonDialogFragment {
        mCallback = handler
        return this
    }
}
