/*
 * Scans one board position from the camera and returns it as a FEN result. onCreate requests a
 * frame streamer, and once the camera is ready a BoardScanner is built from a gravity pointer and
 * a chess classifier. Every frame is fed to the scanner together with the scan flag that the
 * button sets. A successful scan is posted through the shared handler, and handling that message
 * stores the FEN under key_fen and finishes the activity.
 */
package com.zalvezo.android.chessvision.ui.activity.cameratrack

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import com.zalvezo.android.chessvision.R
import com.zalvezo.android.chessvision.ui.activity.VisionCommonActivity
import com.zalvezo.android.chessvision.utils.VisionUtils
import com.zalvezo.android.chessvision.utils.cameraprovider.FrameStreamProvider
import com.zalvezo.android.chessvision.utils.recognition.BoardScanner
import com.zalvezo.vision.tensorflow.modelprovider.AndroidChessModelProvider
import com.zalvezo.vision.tensorflow.models.ChessClassifierQuantGray
import com.zalvezo.vision.tools.AndroidOnImageGravityPointer
import com.beldano.android.ui.StaticHandler
import org.opencv.core.Mat

class SingleScanActivity : VisionCommonActivity(), BoardScanner.Callback, FrameStreamProvider.FrameParser {

	private lateinit var frameStreamer: FrameStreamProvider.FrameStreamer
	private lateinit var boardScanner: BoardScanner
	private lateinit var scanButton: ImageButton
	/**
	 * Becomes true when the scan button is tapped and false when the scan is reset; it is passed
	 * with every frame.
	 */
	private var scan = false

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		setContentView(R.layout.activity_single_scan)

		frameStreamer = FrameStreamProvider.request(false, VisionUtils.isNativeCameraMode(this), this, this)

		scanButton = findViewById(R.id.scan_action)
		scanButton.setOnClickListener { onScanButtonClicked() }
	}

	private fun onScanButtonClicked() {
		scanButton.visibility = View.INVISIBLE
		scan = true
	}

	override fun onCameraReady() {
		// Each missing piece (gravity, model file, classifier) throws, because no scanner can be
		// built without it.
		val gravity = AndroidOnImageGravityPointer.tryCreate(this, frameStreamer.getCameraAngles())
			?: throw Exception("Can't provide gravity")

		val chessModel = AndroidChessModelProvider.tryCreate(this)
			?: throw Exception("Can't provide chess model file")

		val chessClassifier = ChessClassifierQuantGray.tryCreate(chessModel)
			?: throw Exception("Can't create chess classifier")

		boardScanner = BoardScanner(gravity, this, chessClassifier)
	}

	override fun onCameraFrame(image: Mat): Mat {
		boardScanner.putFrame(image, scan)
		// The frame is returned unchanged, so the preview shows the raw camera image.
		return image
	}

	private fun onFenFound(fen: String) {
		val data = Intent()
		data.putExtra("key_fen", fen)
		setResult(RESULT_OK, data)
		finish()
	}

	private fun resetScan() {
		scanButton.visibility = View.VISIBLE
		scan = false
		boardScanner.reset()
	}

	/**
	 * Posting the FEN to the handler makes onFenFound run on the handler's thread instead of
	 * inside the scanner's callback.
	 */
	override fun onBoardSuccessfulScan(fen: String) {
		// 103: fen found message
		Message.obtain(handler, 103, fen).sendToTarget()
	}

	override fun handleServiceMessage(msg: Message) = when (msg.what) {
		103 -> {
			onFenFound(msg.obj as String)
			super.handleServiceMessage(msg)
		}
		else -> super.handleServiceMessage(msg)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

		when (requestCode) {
			1002 -> resultOfBoardPreview(resultCode, data)
		}
	}

	private fun resultOfBoardPreview(resultCode: Int, data: Intent?) {
		// A passed preview forwards its data unchanged as this activity's result; any other result
		// code shows the button again and resets the scanner.
		if (resultCode == RESULT_OK)
			boardPreviewPassed(data)
		else
			resetScan()
	}

	private fun boardPreviewPassed(data: Intent?) {
		setResult(RESULT_OK, data)
		finish()
	}

	override fun onResume() {
		super.onResume()
		frameStreamer.resume()
		// The activity is registered with the static handler only while resumed and is dropped
		// again in onPause.
		handler.setCallback(this)
	}

	override fun onPause() {
		handler.dropCallback(this)
		frameStreamer.pause()
		super.onPause()
	}

	override fun onDestroy() {
		frameStreamer.destroy()
		super.onDestroy()
	}

	companion object {
		private val handler = StaticHandler()
	}
}
