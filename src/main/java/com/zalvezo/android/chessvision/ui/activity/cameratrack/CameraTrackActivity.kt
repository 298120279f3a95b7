/*
 * Runs a camera-based chess tracking screen. It starts a frame stream and waits for two readiness
 * callbacks, one from the camera and one from the board fragment. It then builds the recognition
 * pipeline and hands it to a track holder that the subclass supplies. An atomic counter ensures
 * the pipeline is built once, on the second callback, whichever arrives first. After that, every
 * camera frame goes through the track holder, which reports back through the informer callbacks to
 * show toasts, dialogs and board moves. Dialog results arrive as messages on a shared static
 * handler that is attached to this activity only between onResume and onPause.
 */
package com.zalvezo.android.chessvision.ui.activity.cameratrack

import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.Toast
import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentContainerView
import com.zalvezo.android.chessvision.R
import com.zalvezo.android.chessvision.sound.VisionMoveAudio
import com.zalvezo.android.chessvision.sound.VisionTTS
import com.zalvezo.android.chessvision.ui.activity.VisionCommonActivity
import com.zalvezo.android.chessvision.utils.VisionUtils
import com.zalvezo.android.chessvision.utils.cameraprovider.FrameStreamProvider
import com.zalvezo.android.chessvision.utils.logging.GameLogger
import com.zalvezo.android.chessvision.utils.logging.IGameLogger
import com.zalvezo.android.chessvision.utils.recognition.GamePositionRecognizer
import com.zalvezo.android.chessvision.utils.recognition.GameTrackPositionSolver
import com.zalvezo.android.chessvision.utils.recognition.GameTrackerProvider
import com.zalvezo.android.chessvision.utils.recognition.IGameTrackerProvider
import com.zalvezo.android.chessvision.utils.trackholders.BaseTrackHolder
import com.zalvezo.android.chessvision.utils.trackholders.BaseTrackInformer
import com.zalvezo.gametrack.ui.dialog.DialogFixPosition
import com.zalvezo.gametrack.ui.fragment.BasePositionCheckFragment
import com.zalvezo.gametrack.ui.fragment.IChessFragment
import com.zalvezo.gametrack.ui.fragment.IChessGame
import com.zalvezo.vision.tensorflow.modelprovider.AndroidChessModelProvider
import com.zalvezo.vision.tensorflow.modelprovider.AndroidHandModelProvider
import com.zalvezo.vision.tensorflow.models.ChessClassifierQuantGray
import com.zalvezo.vision.tensorflow.models.HandDetector
import com.zalvezo.vision.tools.AndroidOnImageGravityPointer
import com.beldano.android.sound.AudioPlayer
import com.beldano.android.ui.StaticHandler
import com.beldano.android.ui.dialogs.AlertDialogFragment
import com.beldano.gamer.Game
import com.beldano.gamer.Move
import com.google.android.material.button.MaterialButton
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.concurrent.atomic.AtomicInteger
import org.opencv.core.Mat

abstract class CameraTrackActivity : VisionCommonActivity(), IChessFragment.Callback,
    FrameStreamProvider.FrameParser,
    BaseTrackInformer {

    companion object {
        /**
         * Lives in the companion, so all instances share it; onResume makes this activity its
         * callback and onPause drops it, so dialog results only reach a resumed activity.
         */
        private val guiHandler = StaticHandler()
    }

    /**
     * Counts completed readiness callbacks (camera and fragment); the pipeline is built when the
     * count reaches exactly 2, and the atomic increment keeps either callback's count from being
     * lost.
     */
    private val initCounter = AtomicInteger(0)

    protected val player = AudioPlayer()

    private lateinit var buttonHolder: LinearLayout

    private lateinit var fragmentCardView: View
    private lateinit var fragmentContainer: FragmentContainerView
    private lateinit var shadowMask: View

    /**
     * Set from the launching intent in onFragmentReady; reading it earlier throws, which is one
     * reason pipeline building waits for the fragment.
     */
    private lateinit var initialFen: String
    private var rotation: Int = 0

    /**
     * Stored when the camera is ready, although prepareToParseFrames reads the angles directly
     * from the streamer.
     */
    private var cameraAngles: FloatArray? = null
    private lateinit var frameStreamer: FrameStreamProvider.FrameStreamer

    /**
     * Assigned only inside prepareToParseFrames, just before it is passed to initTrackHolder.
     */
    private lateinit var logger: GameLogger<Mat>

    @LayoutRes
    abstract fun getLayoutResource(): Int

    /**
     * Supplies the holder that processes frames and owns the tracked game; most actions in this
     * class delegate to it.
     */
    abstract fun getTrackHolder(): BaseTrackHolder<Mat>

    /**
     * Invoked on the UI thread after both readiness callbacks, with the provider and logger built
     * in prepareToParseFrames.
     */
    abstract fun initTrackHolder(
        provider: IGameTrackerProvider<Mat>,
        logger: IGameLogger<Mat>
    )

    /**
     * Shows the move on the board and plays the sound sequence built from the move's short
     * notation, with an empty completion callback.
     */
    override fun userMove(move: Move, game: IChessGame) {
        showUserMove(game, move)
        VisionMoveAudio.playSounds(Game.formMoveSound(move.toFlashString()).toTypedArray()) {}
    }

    private fun showUserMove(game: IChessGame, move: Move) {
        runOnUiThread {
            // A failure while applying the move is recorded to Crashlytics instead of being
            // thrown, so a bad move cannot crash the UI thread.
            try {
                game.applyMove(move)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    /**
     * Message code 102 carries a FEN string that goes to the track holder as the user's corrected
     * position; a null payload is ignored and other codes go to the parent class.
     */
    override fun handleServiceMessage(msg: Message) {
        if (msg.what == 102) {
            if (msg.obj != null) {
                getTrackHolder().userFixesPosition(msg.obj as String)
            }
        } else {
            super.handleServiceMessage(msg)
        }
    }

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must contain every view id looked up below; the screen is kept on while
        // tracking runs.
        setContentView(getLayoutResource())
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        shadowMask = findViewById(R.id.shadow_mask)
        fragmentCardView = findViewById(R.id.track_fragment_game_holder)
        fragmentContainer = findViewById(R.id.track_board_preview)

        buttonHolder = findViewById(R.id.game_track_button_holder)
        findButtons()

        player.init(this)

        VisionTTS.setSpeechRate(0.7f)

        val nativeCameraMode = VisionUtils.isNativeCameraMode(this)

        // Passes this activity in two roles; onCameraReady and onCameraFrame are the callbacks it
        // receives from the stream.
        frameStreamer = FrameStreamProvider.request(false, nativeCameraMode, this, this)
    }

    override fun onCameraReady() {
        cameraAngles = frameStreamer.getCameraAngles()
        incrementAndCheck()
    }

    override fun onFragmentReady() {
        // Reads the starting FEN and board rotation from the launching intent; both feed the
        // recognizer and the solver later.
        val result = BasePositionCheckFragment.ReturnResult.getFromIntent(intent)
        initialFen = result.fen
        rotation = result.rotation
        incrementAndCheck()
    }

    override fun onCameraFrame(frame: Mat): Mat {
        // The track holder handles each frame, and the Mat it returns goes back to the stream.
        return getTrackHolder().onCameraFrame(frame)
    }

    override fun onGameFinished(stopCase: String) {
        getTrackHolder().gameFinished(this, stopCase)
    }

    override fun fixPosition() {
        // Opens the fix dialog preloaded with the holder's current FEN.
        showDialogEx(
            "dialog_fix_position",
            bundleOf("key_fen" to getTrackHolder().fen)
        )
    }

    override fun hideFragment() {
        runOnUiThread {
            // Reverses showBoardFragment: hides the board and its shadow, and brings the track
            // buttons back.
            shadowMask.visibility = View.GONE
            fragmentCardView.visibility = View.INVISIBLE
            fragmentContainer.visibility = View.GONE

            buttonHolder.visibility = View.VISIBLE
        }
    }

    override fun takeMoveBack() {
        getTrackHolder().dropLastMove()
    }

    /**
     * Both known tags assert that args is non-null; every showDialogEx call in this class passes a
     * bundle.
     */
    override fun onCreateDialogEx(tag: String, args: Bundle?): DialogFragment? {
        return when (tag) {
            "dialog_game_finished" -> createGameFinishedDialog(args!!)
            "dialog_fix_position" -> createFixPositionDialog(args!!)
            else -> super.onCreateDialogEx(tag, args)
        }
    }

    override fun informThatGameFinished(stopCase: String) {
        // Hide the track controls
        runOnUiThread {
            findViewById<LinearLayout>(R.id.game_track_button_holder).visibility = View.GONE
        }
        // The stop case text becomes the dialog message.
        showDialogEx("dialog_game_finished", bundleOf("key_stop_case" to stopCase))
    }

    override fun showIllegalInfo(info: String) {
        runOnUiThread {
            Toast.makeText(this, info, Toast.LENGTH_SHORT).show()
        }
    }

    override fun showTextCantFind(generatedFen: String) {
        runOnUiThread {
            Toast.makeText(
                this,
                getString(R.string.game_track_move_not_found, generatedFen),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onPause() {
        // Detaches the handler before pausing frames, so no dialog result is delivered to a paused
        // activity.
        guiHandler.dropCallback(this)
        frameStreamer.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Mirrors onPause: frames resume first, then the handler is reattached.
        frameStreamer.resume()
        guiHandler.setCallback(this)
    }

    override fun onDestroy() {
        // Stops frames before the game is logged through the holder.
        frameStreamer.destroy()
        logGame()
        super.onDestroy()
    }

    private fun findButtons() {
        val btnRecalibrate = findViewById<MaterialButton>(R.id.track_button_recalibrate)
        btnRecalibrate.setOnClickListener {
            getTrackHolder().recalibrate()
        }

        val btnShowBoard = findViewById<MaterialButton>(R.id.track_button_show_board)
        btnShowBoard.setOnClickListener {
            showBoardFragment()
        }
    }

    private fun showBoardFragment() {
        shadowMask.visibility = View.VISIBLE
        fragmentCardView.visibility = View.VISIBLE
        fragmentContainer.visibility = View.VISIBLE
        buttonHolder.visibility = View.INVISIBLE
    }

    private fun incrementAndCheck() {
        // For example, the first callback makes the count 1 and nothing happens; the second makes
        // it 2 and builds the pipeline; any later call makes 3 or more and is ignored.
        if (initCounter.incrementAndGet() == 2) {
            trackServicesReady()
        }
    }

    private fun trackServicesReady() {
        // If the pipeline cannot be built, the failure is reported and the activity finishes,
        // because tracking cannot run without it.
        try {
            val provider = prepareToParseFrames()
            // Only the holder initialization is posted to the UI thread; model loading above runs
            // on whichever thread delivered the second callback.
            runOnUiThread {
                initTrackHolder(provider, logger)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            finish()
        }
    }

    @Throws(Exception::class)
    private fun prepareToParseFrames(): GameTrackerProvider {
        // Each dependency comes from a tryCreate that returns null on failure; turning that null
        // into an exception lets trackServicesReady handle every failure in one place.
        val gravityMap = AndroidOnImageGravityPointer.tryCreate(this, frameStreamer.getCameraAngles())
            ?: throw Exception("Can't provide gravity")

        val chessModelProvider = AndroidChessModelProvider.tryCreate(this)
            ?: throw Exception("Can't provide chess model file")
        val chessClassifier = ChessClassifierQuantGray.tryCreate(chessModelProvider)
            ?: throw Exception("Can't create chess classifier")

        val handModelProvider = AndroidHandModelProvider.tryCreate(this)
            ?: throw Exception("Can't provide hand model file")
        val handDetector = HandDetector.tryCreate(handModelProvider)
            ?: throw Exception("Can't create hand detector")

        // The recognizer starts from the initial FEN as its known position.
        val recognizer = GamePositionRecognizer(gravityMap, chessClassifier, handDetector, initialFen)

        // The solver needs both the starting FEN and the board rotation from the intent.
        val solver = GameTrackPositionSolver(initialFen, rotation)

        val startTimeMs = System.currentTimeMillis()
        // The logger is stamped with the time the pipeline was created and stored in the field
        // before initTrackHolder reads it.
        logger = GameLogger(this, startTimeMs)
        logger.log("VERSION NAME", "0.9.9r")
        return GameTrackerProvider(logger, solver, recognizer)
    }

    private fun logGame() {
        getTrackHolder().logGame(this)
    }

    private fun createFixPositionDialog(args: Bundle): DialogFragment {
        val fen = args.getString("key_fen")!!
        // The dialog delivers its result to the shared handler.
        return DialogFixPosition.getInstance(fen).setDialogResult(guiHandler)
    }

    private fun createGameFinishedDialog(args: Bundle): DialogFragment {
        return AlertDialogFragment().setMessage(args.getString("key_stop_case"))
            .setOnCancelListener {
                onGameFinishedDialogClosed()
            }.setPositiveButton(getString(R.string.button_ok)) { _, _ ->
                onGameFinishedDialogClosed()
            }
    }

    private fun onGameFinishedDialogClosed() {
        // Cancel and OK both lead here, so either way of closing the dialog sends the same message
        // code 112 to the shared handler.
        Message.obtain(guiHandler, 112).sendToTarget()
    }
}
