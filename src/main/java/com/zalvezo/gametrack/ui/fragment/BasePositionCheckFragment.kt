/*
 * Lets the user edit a chess position on a setup board, shows its FEN, and hands it on to start a
 * game or an analysis. The host must implement Callback, which onAttach checks, and subclasses
 * supply fragmentParams through loadFragmentParams, which onCreate calls before it reads the
 * initial FEN. In onLoadView the views are found and wired, the PositionSetupManager is built, and
 * then either the initial FEN is loaded or the saved FEN and rotation count are restored.
 * applyParams runs last. Board edits arrive through onFenChanged, which keeps currentFen and
 * enables the start and analyse buttons only for a position that passes Game.checkFenPosition. The
 * FEN and rotation count are saved to the bundle so they survive recreation.
 */
package com.zalvezo.gametrack.ui.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewStub
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import com.zalvezo.gametrack.R
import com.beldano.android.chessboard.positionsetup.PositionSetupManager
import com.beldano.android.chessboard.positionsetup.board.BoardHistoryRepresentation
import com.beldano.android.ui.StaticHandler
import com.beldano.android.utils.ClipboardUtils
import com.beldano.android.utils.ShareUtils
import com.beldano.gamer.Game
import java.io.Serializable

/**
 * Abstract preview fragment that contains methods to change position
 *
 * Fragment allows to set up a chess position, which then can be used in analyze or play modes
 */
abstract class BasePositionCheckFragment : BaseFragment(), BoardHistoryRepresentation.Callback {

    /**
     * Shared by every instance through the companion; each fragment sets itself as the handler's
     * callback while resumed and drops it on pause.
     */
    companion object {
        @JvmStatic
        protected val guiHandler = StaticHandler()

        /**
         * Bundle keys for the FEN and rotation count written in onSaveInstanceState and read back
         * in onLoadView.
         */
        private const val CURRENT_FEN_KEY = "key_current_fen"
        private const val ROTATIONS_KEY = "key_rotations"
    }

    /**
     * Host activity, set in onAttach; start and analyse requests go to it.
     */
    private lateinit var callback: Callback

    /**
     * Taken from fragmentParams in onCreate and loaded into the board only when there is no saved
     * state.
     */
    protected lateinit var initialFen: String
    /**
     * The last FEN passed to onFenChanged; share, copy, analyse, start and state saving all use
     * this value.
     */
    protected lateinit var currentFen: String

    /**
     * Passed to PositionSetupManager together with the widget_positionsetup layout.
     */
    private lateinit var positionView: ViewStub

    private lateinit var startButton: View
    private lateinit var analyseButton: View
    private lateinit var shareFenButton: View
    private lateinit var copyFenButton: View
    private lateinit var rotateLeftButton: View
    private lateinit var rotateRightButton: View

    private lateinit var currentFenView: TextView

    /**
     * Always in 0..3: clockwise quarter turns made by the rotate presses, wrapping after four.
     */
    protected var rotations = 0
        private set

    /**
     * True when the view was made from saved state, whose position already holds the user's edits.
     */
    private var restored = false

    /**
     * Created in initPositionManager during onLoadView; every board action goes through it,
     * including setting the FEN, rotating, the castling toggle, saving and teardown.
     */
    private lateinit var positionSetupManager: PositionSetupManager


    override val layoutResource = R.layout.fragment_position_check

    /**
     * Must be ready by the time loadFragmentParams returns, because onCreate reads its fen right
     * after that call.
     */
    abstract val fragmentParams: BaseFragmentParams

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails at attach time when the host lacks Callback, so the later button handlers never
        // reach an unset callback.
        if (context !is BasePositionCheckFragment.Callback)
            throw Exception("Wrong context")
        callback = context

    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        setHasOptionsMenu(true)

        // Must come before the read of fragmentParams.fen below.
        loadFragmentParams()

        initialFen = fragmentParams.fen
    }

    abstract fun loadFragmentParams()

    override fun onLoadView(view: View, savedState: Bundle?) {
        super.onLoadView(view, savedState)
        findViews(view)
        setViewListeners()

        // The manager has to exist before setupPosition or setFen below, and it receives
        // savedState as well.
        initPositionManager(savedState)
        restored = savedState != null
        if (savedState == null) {
            setupPosition()
        } else {
            // The saved FEN replaces the initial one, so edits made before recreation are kept.
            rotations = savedState.getInt(ROTATIONS_KEY)
            positionSetupManager.setFen(savedState.getString(CURRENT_FEN_KEY)!!)
        }

        // Runs after the position is set, because the castling toggle acts on the loaded position.
        applyParams()
    }

    /**
     * An override must still assign these fields, because setViewListeners and applyParams use
     * every one of them.
     */
    protected open fun findViews(view: View) {
        positionView = view.findViewById(R.id.preview_position_setup_screen)

        rotateRightButton = view.findViewById(R.id.preview_rotate_right)
        rotateLeftButton = view.findViewById(R.id.preview_rotate_left)
        currentFenView = view.findViewById(R.id.preview_position_fen)
        shareFenButton = view.findViewById(R.id.preview_fen_share)
        copyFenButton = view.findViewById(R.id.preview_fen_copy)
        analyseButton = view.findViewById(R.id.preview_analyse)
        startButton = view.findViewById(R.id.preview_start)
    }

    protected open fun setViewListeners() {
        rotateLeftButton.setOnClickListener {
            onRotateBoardPressed(false)
        }
        rotateRightButton.setOnClickListener {
            onRotateBoardPressed(true)
        }
        shareFenButton.setOnClickListener {
            onShareFenButtonPressed()
        }
        analyseButton.setOnClickListener {
            onAnalyseButtonPressed()
        }
        copyFenButton.setOnClickListener {
            onCopyFenButtonPressed()
        }
        startButton.setOnClickListener {
            onStartButtonPressed()
        }

    }

    protected open fun applyParams() {
        // The mode picks which single action button is shown: FOR_GAME shows start, FOR_ANALYSE
        // shows analyse, and the other button is GONE.
        when (fragmentParams.mode) {
            Mode.FOR_GAME -> {
                startButton.visibility = View.VISIBLE
                analyseButton.visibility = View.GONE
            }
            Mode.FOR_ANALYSE -> {
                startButton.visibility = View.GONE
                analyseButton.visibility = View.VISIBLE
            }
        }
        // Runs after setupPosition, so the toggle applies to the initial position; a restored
        // position keeps its own castling.
        if (fragmentParams.enableAllRoque && !restored)
            positionSetupManager.toggleAllRoque()
    }

    private fun onShareFenButtonPressed() {
        ShareUtils.sharePlainText(requireContext(), currentFen)
    }

    private fun onAnalyseButtonPressed() {
        callback.requestAnalysis(currentFen)
    }

    private fun onCopyFenButtonPressed() {
        ClipboardUtils.copyPlainText(context, currentFen)
        Toast.makeText(
            context,
            com.beldano.android.chessboardlibrary.R.string.game_export_fen_success,
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * The manager turns the board, and rotations keeps the net turn. Starting from 0, a left press
     * gives (0+3)%4 = 3 and a following right press gives (3+1)%4 = 0.
     */
    private fun onRotateBoardPressed(isClockwise: Boolean) {
        positionSetupManager.rotate(isClockwise)
        // Counted in clockwise quarter turns: a left press is three of them.
        rotations = (rotations + if (isClockwise) 1 else 3) % 4
    }

    private fun onStartButtonPressed() {
        // The host receives the position together with the board's net turn in 0..3.
        callback.requestStart(currentFen, rotations)
    }

    private fun initPositionManager(savedState: Bundle?) {
        positionSetupManager = PositionSetupManager(
            positionView,
            savedState,
            com.beldano.android.chessboardlibrary.R.layout.widget_positionsetup,
            requireContext(),
            this,
            0
        )
        // History is cleared before the initial or the saved position is loaded.
        positionSetupManager.clearHistory()
    }

    private fun setupPosition() {
        // Calls onFenChanged directly, so currentFen, the FEN text and the button states match the
        // initial position at once.
        positionSetupManager.setFen(initialFen)
        onFenChanged(initialFen)
    }

    override fun onFenChanged(fen: String) {
        currentFen = fen
        currentFenView.text = fen

        // Both buttons follow the same check, so a position rejected by checkFenPosition can be
        // neither analysed nor started.
        analyseButton.isEnabled = gameRightPosition(fen)
        startButton.isEnabled = gameRightPosition(fen)
    }

    /**
     * True only when checkFenPosition returns 0; any other result counts as an invalid position.
     */
    private fun gameRightPosition(fen: String): Boolean =
        Game.checkFenPosition(fen, false) == 0

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.position_check_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var handled = false

        // Items other than the reset entry go to super, so the activity or other fragments can
        // still handle them.
        when (item.itemId) {
            R.id.action_set_initial_position -> {
                // Loads the standard starting position, given without move counters; the rotation
                // count is left unchanged.
                positionSetupManager.setFen("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq -")
                handled = true
            }
            else -> handled = super.onOptionsItemSelected(item)
        }

        return handled
    }

    /**
     * The manager's own state goes into the same bundle, alongside the FEN and rotation count
     * under this class's keys.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        positionSetupManager.onSaveInstanceState(outState)
        outState.putString(CURRENT_FEN_KEY, currentFen)
        outState.putInt(ROTATIONS_KEY, rotations)
    }

    /**
     * The manager's view teardown runs here in onDestroy, after super.
     */
    override fun onDestroy() {
        super.onDestroy()
        positionSetupManager.onDestroyView()
    }

    /**
     * The callback is dropped before super.onPause and set after super.onResume, so it is
     * registered only between resume and pause.
     */
    override fun onPause() {
        guiHandler.dropCallback(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        guiHandler.setCallback(this)
    }

    /**
     * Implemented by the activity that hosts the fragment; onAttach rejects any other host.
     */
    interface Callback {
        /**
         * rotation is the number of clockwise quarter turns, 0..3.
         */
        fun requestStart(fen: String, rotation: Int)
        fun requestAnalysis(fen: String)
    }

    /**
     * Serializable, so toBundle can store the whole object under one key and tryCreate can read it
     * back.
     */
    open class BaseFragmentParams(
        val mode: Mode,
        val fen: String,
        val enableAllRoque: Boolean
    ) : Serializable {
        fun toBundle() = bundleOf(FRAGMENT_PARAMS_TAG to this)

        companion object {
            protected const val FRAGMENT_PARAMS_TAG = "FRAGMENT_PARAMS_TAG"

            // Returns null when the bundle has no entry under the key; the cast throws if the
            // entry has another type.
            fun tryCreate(bundle: Bundle) = bundle.getSerializable(FRAGMENT_PARAMS_TAG) as BaseFragmentParams?
        }
    }

    enum class Mode {
        FOR_GAME,
        FOR_ANALYSE
    }

    /**
     * Carries the chosen FEN and rotation through an Intent as two extras.
     */
    class ReturnResult private constructor(val fen: String, val rotation: Int) {
        companion object {
            /**
             * The FEN extra must be present or the !! throws, while a missing rotation defaults to
             * 0.
             */
            fun getFromIntent(intent: Intent): ReturnResult =
                ReturnResult(
                    intent.getStringExtra(POSITION_CHECK_FEN_RESULT_KEY)!!,
                    intent.getIntExtra(POSITION_CHECK_ROTATIONS_RESULT_KEY, 0)
                )

            fun addToIntent(intent: Intent, params: ReturnResult) {
                intent
                    .putExtra(POSITION_CHECK_FEN_RESULT_KEY, params.fen)
                    .putExtra(POSITION_CHECK_ROTATIONS_RESULT_KEY, params.rotation)
            }

            private val POSITION_CHECK_FEN_RESULT_KEY = "key_fen"
            private val POSITION_CHECK_ROTATIONS_RESULT_KEY = "key_rotations"

        }
    }
}
