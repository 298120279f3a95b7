package com.beldano.android.ui

import android.os.Bundle
import android.os.Message

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

abstract class AppCompatActivityEx : AppCompatActivity(), ContextHolder, ExtensionsCallback {
    /**
     * Built during construction, so the shouldUseBroadcast override runs before subclass
     * properties are initialized and must not read them.
     */
    private val extensionsHandler = ActivityExtensions(this, shouldUseBroadcast())
    override val fragmentManagerEx = super.getSupportFragmentManager()
    override val contextEx: AppCompatActivityEx
        get() = this
    override val currentLocale: String = ""
    /**
     * Starts true so dialogs are refused until onCreate. onStop sets it again.
     */
    private var isStateSaved = true

    override fun handleServiceMessage(msg: Message) {
        // For 255, msg.obj must be the tag String. For 254, arg1 is the code and obj is a Bundle
        // or null. Other types throw ClassCastException.
        when (msg.what) {
            // Show a dialog by its tag
            255 -> {
                showDialogEx(msg.obj as String, msg.data)
            }
            // Custom GUI action
            254 -> onCustomGuiAction(msg.arg1, msg.obj as Bundle?)
        }
    }

    /**
     * Shows a dialog by its tag. The dialog must have a handler in [onCreateDialogEx].
     * While the activity is paused, the dialog is queued and shown in [onPostResume].
     * @param tag   Tag of the dialog.
     * @param args  Arguments.
     */
    protected fun showDialogEx(tag: String, args: Bundle? = null) {
        extensionsHandler.showDialogEx(tag, args)
    }

    /**
     * Passes the attached fragment to the extensions handler.
     */
    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        extensionsHandler.onAttachFragment(fragment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The locale is applied before super.onCreate inflates anything.
        extensionsHandler.onCreate()
        super.onCreate(savedInstanceState)

        isStateSaved = false
    }

    override fun onPause() {
        extensionsHandler.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        extensionsHandler.onResume()
    }

    override fun onPostResume() {
        super.onPostResume()
        // Runs after super so the activity is fully resumed before queued dialogs are shown.
        extensionsHandler.onPostResume()
    }

    override fun onStart() {
        super.onStart()

        isStateSaved = false
    }

    override fun onStop() {
        // Set before super.onStop so that dialog requests made during stopping are refused.
        isStateSaved = true

        super.onStop()
    }

    /**
     * Returns if it's allowed to show dialogs.
     * @return If it's allowed to show dialogs.
     */
    override fun areDialogsAllowed() = !isFinishing && !isStateSaved

    /**
     * Creates a dialog with optional arguments. All dialogs must be created here.
     * @param tag   Dialog tag (not the message id!).
     * @param args  Arguments.
     * @return Call the parent method if needed.
     */
    override fun onCreateDialogEx(tag: String, args: Bundle?): DialogFragment? {
        return null
    }

    /**
     * Executes a custom GUI action sent with a service message.
     * @param code  GUI action code.
     * @param args  Arguments.
     */
    protected open fun onCustomGuiAction(@Suppress("UNUSED_PARAMETER") code: Int, @Suppress("UNUSED_PARAMETER") args: Bundle?) {
    }

    /**
     * Determines if the activity should show broadcasts.
     */
    protected open fun shouldUseBroadcast(): Boolean {
        return true
    }

    companion object
}
