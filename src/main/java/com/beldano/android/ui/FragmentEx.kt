package com.beldano.android.ui

import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.beldano.android.ui.dialogs.CommonDialogFragment
import com.google.android.material.snackbar.Snackbar

/**
 * Abstract fragment with extended functionality.
 */
abstract class FragmentEx : Fragment(), ContextHolder, ExtensionsCallback {
    private var viewContainer: ViewGroup? = null
    /**
     * Built during construction, so the shouldUseBroadcast override must not rely on subclass
     * properties.
     */
    private val extensionsHandler = ActivityExtensions(this, shouldUseBroadcast())
    override val contextEx get() = context
    override val fragmentManagerEx: FragmentManager
        get() = parentFragmentManager
    override val currentLocale = ""

    /**
     * Uses the same message codes as AppCompatActivityEx: 255 shows a dialog by its String tag,
     * and 254 runs a custom action.
     */
    override fun handleServiceMessage(msg: Message) {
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
     * Shows a short message. No-op when the view is null.
     * @param messageId String id.
     */
    fun showMessage(@StringRes messageId: Int) {
        // getString throws when detached, so the context is checked first.
        context?.let {
            showMessage(getString(messageId))
        }
    }

    /**
     * Shows a short message. No-op when the view is null.
     * @param message String.
     */
    open fun showMessage(message: String) {
        // Snackbar needs a view, so this does nothing before onCreateView or after onDestroyView.
        view?.let {
            Snackbar.make(it, message, Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * @param tag Dialog tag, which will be sent to [onCreateDialogEx].
     */
    @JvmOverloads
    protected fun showDialogEx(tag: String, args: Bundle? = null) {
        extensionsHandler.showDialogEx(tag, args)
    }

    /**
     * Shows an external [CommonDialogFragment] with the specific tag.
     * @param dialog    Dialog fragment.
     * @param tag       Dialog tag.
     */
    open fun showExternalDialogEx(dialog: CommonDialogFragment, tag: String) {
        extensionsHandler.showExternalDialogEx(dialog, tag)
    }

    override fun onResume() {
        super.onResume()
        extensionsHandler.onResume()
        // Fragments have no onPostResume, so the paused queue is drained right after resume.
        extensionsHandler.onPostResume()
    }

    override fun onPause() {
        extensionsHandler.onPause()
        super.onPause()
    }

    /**
     * Tells if it's possible to show dialogs.
     * @return Whether it's possible to show dialogs.
     */
    override fun areDialogsAllowed(): Boolean {
        // A detached fragment, with a null activity, counts as not allowed.
        return !(activity?.isFinishing ?: true)
    }

    @CallSuper
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Kept so reinflateView can inflate with the same parent layout params.
        viewContainer = container
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(layoutResource, viewContainer, false).also {
            onLoadView(it, savedInstanceState)
        }
    }

    @CallSuper
    override fun onDestroyView() {
        super.onDestroyView()
        // Dropped so the parent isn't held after the view is gone.
        viewContainer = null
    }

    /**
     * Creates dialog with optional arguments. All dialogs must be created here.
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
    protected open fun onCustomGuiAction(code: Int, args: Bundle?) {
    }

    /**
     * Determines if the fragment should show broadcasts.
     */
    protected open fun shouldUseBroadcast(): Boolean {
        return true
    }

    /**
     * Gets the layout resource used to show this fragment's view.
     *
     * @return The layout to use.
     */
    @get:LayoutRes
    protected abstract val layoutResource: Int

    /**
     * Called when the view is loaded.
     * @param view              View.
     * @param savedInstanceState    Instance state bundle.
     */
    @CallSuper
    protected open fun onLoadView(view: View, savedInstanceState: Bundle?) {
    }

    /**
     * Recreates the view for the fragment, restoring its state from the stored bundle.
     */
    protected fun reinflateView() {
        // There is nothing to rebuild when there is neither an activity nor a view.
        if (activity == null && view == null) { // To be sure
            return
        }
        // Save the instance data, as in Activity.onSaveInstanceState()
        val instanceState = Bundle()
        // State is captured before the old views are removed, so onLoadView can restore from it.
        onSaveInstanceState(instanceState)
        // The current root view, whose children get replaced
        val v = view as ViewGroup?
        // Inflate the new variant
        val newV = requireActivity().layoutInflater.inflate(layoutResource, viewContainer, false)
        // Only the children are replaced. The original root stays attached and the new layout is
        // nested inside it.
        v?.removeAllViews()
        // Now trigger a call to onLoadView()
        onLoadView(newV, instanceState)
        v?.addView(newV)
    }

    companion object
}
