/*
 * Shows a board setup dialog and sends the FEN the user built back through a Message to mCallback.
 * getInstance sets the starting FEN, the callback code and whether to check legality, and onCreate
 * restores these after the system recreates the dialog. onCreateView builds a PositionSetupManager
 * inside a ViewStub, and each position change comes back through onFenChanged into currentFen. The
 * OK button reads currentFen, validates it when asked, then sends answer and dismisses. Subclasses
 * change the behaviour by overriding currentMode, answer, initButtons and hideUnnecessaryElements.
 */
package com.beldano.android.chessboard.positionsetup

import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.TextView
import android.widget.Toast

import com.beldano.android.chessboard.positionsetup.board.BoardHistoryRepresentation
import com.beldano.android.chessboardlibrary.R
import com.beldano.android.ui.dialogs.CommonDialogFragment
import com.beldano.gamer.Game

open class PositionSetupDialogFragment : CommonDialogFragment(), BoardHistoryRepresentation.Callback {
    /**
     * Sent as Message.what so the receiver can tell which request this answer belongs to.
     */
    protected var callbackCode = 0
    protected lateinit var firstFen: String
    /**
     * When true, OK refuses any position that Game cannot load or judges illegal.
     */
    protected var correctOption = false
    /**
     * Latest position reported by the board; OK, answer and the saved state all read it.
     */
    protected lateinit var currentFen: String
    protected lateinit var positionSetupManager: PositionSetupManager
    protected lateinit var goalView: TextView

    /*
     * Overridden methods
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog recreated by the system gets back the fields getInstance set and the position
        // shown, which onSaveInstanceState kept.
        if (savedInstanceState != null) {
            callbackCode = savedInstanceState.getInt("key_callback_code")
            correctOption = savedInstanceState.getBoolean("key_correct_option")
            currentFen = savedInstanceState.getString("key_current_fen", "")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_positionsetup, container, false)
        // Reading currentMode here lets a subclass pick the manager's mode before the board is
        // built.
        initPositionSetupManager(view, savedInstanceState, currentMode)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must be assigned before hideUnnecessaryElements runs, because that method hides it.
        goalView = view.findViewById(R.id.positionsetup_goal)
        initButtons(view)
        hideUnnecessaryElements(view)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The manager writes its own state into the same bundle and reads it back when
        // onCreateView rebuilds it with savedInstanceState.
        positionSetupManager.onSaveInstanceState(outState)
        outState.putInt("key_callback_code", callbackCode)
        outState.putBoolean("key_correct_option", correctOption)
        outState.putString("key_current_fen", currentFen)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        positionSetupManager.onDestroyView()
    }

    /*
     * Custom methods
     */
    protected open val currentMode: Byte
        get() = 0

    protected open fun initPositionSetupManager(view: View, savedInstanceState: Bundle?, mode: Byte) {
        // The cast fails at runtime if positionsetup_screen in the layout is not a ViewStub.
        val container = view.findViewById<View>(R.id.positionsetup_screen) as ViewStub
        positionSetupManager = PositionSetupManager(container, savedInstanceState, R.layout.widget_positionsetup,
                context, this, mode)
        // mode 2 does not start from the given position
        if (savedInstanceState == null && mode != 2.toByte()) {
            positionSetupManager.setFen(firstFen)
        }
    }

    protected open fun initButtons(view: View) {
        view.findViewById<View>(R.id.positionsetup_dialog_cancel).setOnClickListener { _: View? -> dismiss() }
        view.findViewById<View>(R.id.positionsetup_dialog_ok).setOnClickListener {
            val game = Game()
            // Game is only consulted when correctOption is true, and a negative result from
            // loadFenWithKings counts as a failed load.
            if (correctOption && (game.loadFenWithKings(currentFen) < 0 || !game.isLegalPosition)) {
                Toast.makeText(context, R.string.ps_error_invalidposition, Toast.LENGTH_SHORT).show()
            } else {
                // The Message uses callbackCode as what and answer as obj, and goes to the
                // mCallback handler.
                Message.obtain(mCallback, callbackCode, answer).sendToTarget()
                dismiss()
            }
        }
    }

    protected open fun hideUnnecessaryElements(view: View) {
        view.findViewById<View>(R.id.images_holder).visibility = View.GONE
        goalView.visibility = View.GONE
    }

    /**
     * Defaults to the raw FEN; a subclass can return something else here.
     */
    protected open val answer: String
        get() = currentFen

    // BoardHistoryRepresentation.Callback override
    override fun onFenChanged(fen: String) {
        // Only stores the FEN; nothing is sent until OK is pressed.
        currentFen = fen
    }

    companion object {
        fun getInstance(firstFen: String, callbackCode: Int, correctOption: Boolean): PositionSetupDialogFragment {
            val f = PositionSetupDialogFragment()
            // Removes the dialog title; 0 keeps the default theme.
            f.setStyle(STYLE_NO_TITLE, 0)
            f.callbackCode = callbackCode
            f.firstFen = firstFen
            f.correctOption = correctOption
            return f
        }
    }
}
