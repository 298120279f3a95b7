/*
 * Runs a camera-tracked game against a chess engine. initTrackHolder wraps the board fragment in
 * an EngineTrackHolder and starts the engine game from the intent's argument bundle and the
 * checked position's FEN. When the engine moves, the fragment calls onEngineDoneMove, which hands
 * the move to the holder. Through the EngineTrackInformer methods, the holder then asks this
 * screen to show, hide or confirm the move the player must make on the real board. Those methods
 * post their view changes with runOnUiThread so they can be called from any thread.
 */
package com.zalvezo.android.chessvision.ui.activity.cameratrack

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.zalvezo.android.chessvision.R
import com.zalvezo.android.chessvision.sound.VisionMoveAudio
import com.zalvezo.android.chessvision.sound.VisionTTS
import com.zalvezo.android.chessvision.utils.logging.IGameLogger
import com.zalvezo.android.chessvision.utils.recognition.IGameTrackerProvider
import com.zalvezo.android.chessvision.utils.trackholders.EngineTrackHolder
import com.zalvezo.android.chessvision.utils.trackholders.EngineTrackInformer
import com.zalvezo.gametrack.ui.fragment.BasePositionCheckFragment
import com.zalvezo.gametrack.ui.fragment.EngineGameFragment
import com.beldano.android.chessboard.utils.ChessUtils
import com.beldano.gamer.Game
import com.beldano.gamer.Move
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.opencv.core.Mat

class EngineTrackActivity : CameraTrackActivity(),
	EngineGameFragment.IEngineChessFragment.Callback,
	EngineTrackInformer {

	private lateinit var moveText: TextView
	private lateinit var trackHolder: EngineTrackHolder<Mat>
	override fun getTrackHolder(): EngineTrackHolder<Mat> = trackHolder

	override fun initTrackHolder(gameTrackerProvider: IGameTrackerProvider<Mat>, logger: IGameLogger<Mat>) {
		val chessEngineFragment = fragmentManagerEx.findFragmentById(R.id.track_board_preview) as EngineGameFragment
		// The holder is assigned before the argument check, so the lateinit property is set even
		// when the activity finishes below.
		trackHolder = EngineTrackHolder(this, chessEngineFragment, logger, gameTrackerProvider)

		val posCheckResult = BasePositionCheckFragment.ReturnResult.getFromIntent(intent)
		val args = intent.getBundleExtra("key_engine_game_args")

		if (args != null)
			chessEngineFragment.startNewGameWithFen(ChessUtils.EngineParams(args), posCheckResult.fen)


		if (args == null) {
			FirebaseCrashlytics.getInstance().recordException(Exception("Can't find bundle with params for engine game"))
			finish()
		}
	}

	override fun getLayoutResource(): Int = R.layout.activity_engine_track

	override fun synthesizeEngineMove(engineMove: Move) {
		// Plays the sound sequence built from the move's text form; the completion callback is
		// left empty.
		VisionMoveAudio.playSounds(Game.formMoveSound(engineMove.toFlashString()).toTypedArray()) {}
	}

	override fun onEngineDoneMove(move: Move) {
		trackHolder.putEngineMove(move)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		moveText = findViewById(R.id.engine_track_input_engine_move)
	}

	override fun showEngineMove(move: Move) {
		runOnUiThread {
			moveText.visibility = View.VISIBLE
			moveText.text = getString(R.string.engine_track_input_engine_move, move.toFlashString())
		}
	}

	override fun hideEngineMove() {
		runOnUiThread {
			// INVISIBLE keeps the view's space in the layout, while engineMoveAccepted uses GONE
			// to remove it.
			moveText.visibility = View.INVISIBLE
		}
	}

	override fun engineMoveAccepted() {
		VisionTTS.synthesize(getString(R.string.engine_track_on_move_accepted), {
			player.playAudio(it)
		})
		runOnUiThread {
			moveText.visibility = View.GONE
		}
	}

	override fun invalidateMenu() {}

	override fun updateTitle(title: String?) {}
}
