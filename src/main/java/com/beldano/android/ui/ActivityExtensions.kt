/*
 * Queues dialog requests while its host is paused and replays them once it resumes, and can listen
 * for an in-app broadcast that it shows as a Toast. The host forwards its lifecycle here: onCreate
 * and onResume reapply the locale, onPause sets the paused flag and unregisters the receiver,
 * onResume registers it again, and onPostResume clears the flag and drains both queues. The
 * callback builds each dialog through onCreateDialogEx. It also decides through areDialogsAllowed
 * whether a dialog may be shown. A tag lookup in its fragment manager stops a second dialog with
 * the same tag.
 */
package com.beldano.android.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import com.beldano.android.ui.dialogs.CommonDialogFragment
import com.beldano.android.utils.LocaleUtils

import java.util.concurrent.ConcurrentLinkedQueue

class ActivityExtensions(private val callback: ExtensionsCallback, private val useBroadcast: Boolean) {
    /**
     * Bitmask that onReceive combines with the incoming key_broadcast_type using bitwise and.
     */
    val broadcastType = 0
    private val muteAllUnimportant = false
    private val showDuplicateDialogs = false
    /**
     * Starts true, so any request made before the first onPostResume is queued instead of shown.
     */
    private var paused = true
    /**
     * Entries are polled in FIFO order in onPostResume, so queued dialogs appear in the order they
     * were requested.
     */
    private val dialogsQueue = ConcurrentLinkedQueue<DelayedDialogData>()
    private val externalDialogsQueue = ConcurrentLinkedQueue<ExternalDelayedDialogData>()
    private val removeQueue: ArrayList<String> = arrayListOf()
    /**
     * Read on each use, so it follows the host's current context, which may be null.
     */
    private val context get() = callback.contextEx

    private fun showCommonFragmentDialog(fragment: DialogFragment, tag: String) {
        // When dialogs are not allowed, the fragment is dropped here, not queued.
        if (callback.areDialogsAllowed()) {
            fragment.show(callback.fragmentManagerEx, tag)
        }
    }

    fun showDialogEx(tag: String, params: Bundle?) {
        removeQueue.clear()

        if (paused) {
            dialogsQueue.add(DelayedDialogData(tag, params))
        } else if (callback.fragmentManagerEx.findFragmentByTag(tag) == null || showDuplicateDialogs) {
            // The callback returns null for tags it does not handle, and then nothing is shown.
            val dialog = callback.onCreateDialogEx(tag, params)
            if (dialog != null) {
                showCommonFragmentDialog(dialog, tag)
            }
        }
    }

    fun showExternalDialogEx(dialog: CommonDialogFragment, tag: String) {
        if (paused) {
            externalDialogsQueue.add(ExternalDelayedDialogData(dialog, tag))
        } else if (callback.fragmentManagerEx.findFragmentByTag(tag) == null || showDuplicateDialogs) {
            showCommonFragmentDialog(dialog, tag)
        }
    }

    fun onCreate() {
        setLocale()
    }

    fun onAttachFragment(fragment: Fragment) {
        if (removeQueue.contains(fragment.tag) && fragment is DialogFragment) {
            callback.fragmentManagerEx.beginTransaction().remove(fragment).commit()
            removeQueue.remove(fragment.tag)
        }
    }

    fun onPause() {
        paused = true

        if (useBroadcast) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered. That exception is swallowed, so a pause without a matching
                // registration does no harm.
                context?.unregisterReceiver(broadcastReceiver)
            } catch (e: IllegalArgumentException) {
            }
        }
    }

    fun onResume() {
        setLocale()

        if (useBroadcast) {
            context?.let {
                it.registerReceiver(
                    broadcastReceiver,
                    IntentFilter("action_broadcast"),
                    Context.RECEIVER_NOT_EXPORTED
                )
            }
        }
    }

    fun onPostResume() {
        // The flag is cleared before draining so that the showDialogEx calls below show their
        // dialogs. If it were still set, each one would be queued again and the loop would never
        // end.
        paused = false
        // Show the dialogs queued while paused
        while (!dialogsQueue.isEmpty()) {
            dialogsQueue.poll()?.let {
                showDialogEx(it.id, it.args)
            }
        }
        while (!externalDialogsQueue.isEmpty()) {
            externalDialogsQueue.poll()?.let {
                showExternalDialogEx(it.dialog, it.tag)
            }
        }
    }

    private fun setLocale() {
        val locale = callback.currentLocale
        if (locale != "") {
            LocaleUtils.setLocale(context, locale)
        }
    }

    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "action_broadcast") {
                // Check the app allows the broadcast type
                val type = intent.getIntExtra("key_broadcast_type", 0)
                val forAll = intent.getBooleanExtra("key_broadcast_for_all", false)
                // Example: type 0 or forAll=true is accepted. Type 6 with broadcastType 2 gives 6
                // and 2 = 2, which is nonzero, so it is accepted too.
                if (type == 0 || type and broadcastType != 0 || forAll) {
                    onReceiveBroadcast(intent)
                }
            }
        }
    }

    private fun onReceiveBroadcast(intent: Intent) {
        // Now process the event
        val important = intent.getBooleanExtra("key_broadcast_important", false)
        // Unimportant broadcasts are skipped when muted
        if (muteAllUnimportant && !important) {
            return
        }
        // The long flag picks Toast.LENGTH_LONG, and otherwise LENGTH_SHORT is used.
        val longDelay = intent.getBooleanExtra("key_broadcast_long", false)
        val duration = if (longDelay) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
        // What message do we show?
        val text = intent.getStringExtra("key_broadcast_text")
        // A broadcast without a text extra shows nothing.
        if (text != null) {
            Toast.makeText(context, text, duration).show()
        }
    }

    private class DelayedDialogData(val id: String, val args: Bundle?)

    private class ExternalDelayedDialogData(val dialog: CommonDialogFragment, val tag: String)

    companion object
}
