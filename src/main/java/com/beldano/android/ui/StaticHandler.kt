package com.beldano.android.ui

import android.os.Handler
import android.os.Looper
import android.os.Message

import java.lang.ref.WeakReference

/**
 * Main-thread handler kept in a static field. It hands each message to the host registered with
 * setCallback (in onResume) until dropCallback (in onPause); messages arriving while no host is
 * registered are dropped.
 */
class StaticHandler : Handler(Looper.getMainLooper()) {
    private var callback: WeakReference<ExtensionsCallback>? = null

    fun setCallback(cb: ExtensionsCallback) {
        callback = WeakReference(cb)
    }

    /**
     * Clears the callback only if it is still [cb], so a newer host registered meanwhile stays.
     */
    fun dropCallback(cb: ExtensionsCallback) {
        if (callback?.get() === cb) {
            callback = null
        }
    }

    override fun handleMessage(msg: Message) {
        callback?.get()?.handleServiceMessage(msg)
    }
}
