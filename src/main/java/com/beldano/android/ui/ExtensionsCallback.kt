package com.beldano.android.ui

import android.os.Bundle
import android.os.Message

import androidx.fragment.app.DialogFragment

/**
 * What ActivityExtensions and StaticHandler need from their host.
 */
interface ExtensionsCallback : ContextHolder {
    fun areDialogsAllowed(): Boolean
    fun onCreateDialogEx(tag: String, args: Bundle?): DialogFragment?
    fun handleServiceMessage(msg: Message)
}
