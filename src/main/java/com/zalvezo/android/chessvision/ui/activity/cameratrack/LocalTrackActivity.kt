/*
 * Runs a camera-tracked local game between two players in the same way as the engine version.
 * initTrackHolder wraps the LocalGameFragment in a LocalTrackHolder, then starts the game from the
 * intent's argument bundle and the checked position's FEN.
 */
package com.zalvezo.android.chessvision.ui.activity.cameratrack

import com.zalvezo.android.chessvision.R
import com.zalvezo.android.chessvision.utils.logging.IGameLogger
import com.zalvezo.android.chessvision.utils.recognition.IGameTrackerProvider
import com.zalvezo.android.chessvision.utils.trackholders.LocalTrackHolder
import com.zalvezo.gametrack.ui.fragment.BasePositionCheckFragment
import com.zalvezo.gametrack.ui.fragment.LocalGameFragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.opencv.core.Mat

class LocalTrackActivity : CameraTrackActivity() {

	private lateinit var trackHolder: LocalTrackHolder<Mat>
	override fun getTrackHolder(): LocalTrackHolder<Mat> = trackHolder

	override fun initTrackHolder(gameTrackerProvider: IGameTrackerProvider<Mat>, logger: IGameLogger<Mat>) {
		val localGameFragment = fragmentManagerEx.findFragmentById(R.id.track_board_preview) as LocalGameFragment
		trackHolder = LocalTrackHolder(this, localGameFragment, logger, gameTrackerProvider)

		val posCheckResult = BasePositionCheckFragment.ReturnResult.getFromIntent(intent)
		val args = intent.getBundleExtra("key_local_game_args")

		if (args != null)
			localGameFragment.startLocalGame(args, posCheckResult.fen)

		// Without the argument bundle no game is started; the problem is reported to Crashlytics
		// and the screen closes, with trackHolder already assigned.
		if (args == null) {
			FirebaseCrashlytics.getInstance().recordException(Exception("Can't find bundle with params for local game"))
			finish()
		}
	}

	override fun getLayoutResource(): Int = R.layout.activity_local_track
}
