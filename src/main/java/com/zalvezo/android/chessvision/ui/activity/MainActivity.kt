/*
 * Runs the app's main menu, which starts board scans, engine and local game tracking, history,
 * gallery-image analysis, settings and the Play in-app update flow. Engine and local games follow
 * a chain of steps. A params dialog delivers a Bundle to handleServiceMessage, which stores it and
 * starts SingleScanActivity. The scanned FEN is then confirmed in PositionCheckActivity in game
 * mode, and the confirmed result plus the stored Bundle start the tracking activity. Each step
 * reports back through onActivityResult, keyed by the request codes in the companion object.
 */
package com.zalvezo.android.chessvision.ui.activity

import android.Manifest
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.zalvezo.android.chessvision.R
import com.zalvezo.android.chessvision.ui.activity.cameratrack.EngineTrackActivity
import com.zalvezo.android.chessvision.ui.activity.cameratrack.LocalTrackActivity
import com.zalvezo.android.chessvision.ui.activity.cameratrack.SingleScanActivity
import com.zalvezo.android.chessvision.utils.VisionUtils
import com.zalvezo.android.chessvision.utils.logging.ErrorWorker
import com.zalvezo.android.chessvision.utils.logging.ErrorWriter
import com.zalvezo.android.chessvision.utils.logging.GameTrackWorkManager
import com.zalvezo.gametrack.ui.dialog.EngineGameParamsDialog
import com.zalvezo.gametrack.ui.dialog.LocalGameParamsDialog
import com.zalvezo.gametrack.ui.fragment.BasePositionCheckFragment
import com.zalvezo.gametrack.utils.DeviceInfo
import com.zalvezo.gametrack.utils.PositionDataAdapter
import com.zalvezo.vision.tensorflow.modelprovider.AndroidChessModelProvider
import com.zalvezo.vision.tensorflow.models.ChessClassifierQuantGray
import com.zalvezo.vision.tools.NetworkManager
import com.zalvezo.vision.tools.VisionAdapter
import com.zalvezo.vision.visual.ImageRecognizer
import com.beldano.android.chessboard.ChessBoardPreferences
import com.beldano.android.chessboard.utils.ChessUtils
import com.beldano.android.ui.StaticHandler
import com.beldano.android.utils.ClipboardUtils
import com.beldano.gamer.Game
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.crashlytics.FirebaseCrashlytics

import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.imgproc.Imgproc

class MainActivity : VisionCommonActivity() {

    /**
     * Bundle that arrives with MESSAGE_ENGINE_GAME_PARAMS. It stays null until then and is
     * forwarded unchanged as KEY_ENGINE_GAME_ARGS once the engine position check succeeds.
     */
    private var engineParamsBundle: Bundle? = null
    /**
     * Local-game counterpart of engineParamsBundle, forwarded as KEY_LOCAL_GAME_ARGS to
     * LocalTrackActivity.
     */
    private var localParamsBundle: Bundle? = null
    /**
     * Assigned only in checkUpdate. Until that runs, onResume finds it null and records an
     * exception instead of checking for an update in progress.
     */
    private var appUpdateManager: AppUpdateManager? = null

    /**
     * Reacts to the two params messages and then always passes every message, these included, to
     * the superclass. msg.obj is cast to Bundle, so any other object type throws
     * ClassCastException.
     */
    override fun handleServiceMessage(msg: Message) {
        when (msg.what) {
            MESSAGE_ENGINE_GAME_PARAMS -> onEngineGameParamsReceived(msg.obj as Bundle)
            MESSAGE_LOCAL_GAME_PARAMS -> onLocalGameParamsReceived(msg.obj as Bundle)
        }
        super.handleServiceMessage(msg)
    }

    /**
     * The bundle has to be stored before the scan starts, because enginePositionOk reads it two
     * activity results later.
     */
    private fun onEngineGameParamsReceived(bundle: Bundle) {
        engineParamsBundle = bundle
        startActivityForResult(Intent(this, SingleScanActivity::class.java), REQUEST_ENGINE_SINGLE_SCAN)
    }

    private fun onLocalGameParamsReceived(bundle: Bundle) {
        localParamsBundle = bundle
        startActivityForResult(Intent(this, SingleScanActivity::class.java), REQUEST_LOCAL_SINGLE_SCAN)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar?.title = getString(R.string.app_name)
        initButtons()
    }

    /**
     * Asks Play for update info asynchronously. It starts an IMMEDIATE update only when an update
     * is available and that type is allowed. Request code 1 ties the flow to the branch in
     * onActivityResult that finishes this activity on cancel. Failures at any stage go to the
     * stack trace and Crashlytics and never reach the user.
     */
    private fun checkUpdate() {
        appUpdateManager = AppUpdateManagerFactory.create(this)
        val appUpdateInfoTask = appUpdateManager!!.appUpdateInfo
        appUpdateInfoTask
                .addOnSuccessListener { appUpdateInfo ->
                    try {
                        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                            try {
                                appUpdateManager!!.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, 1)
                            } catch (e1: IntentSender.SendIntentException) {
                                e1.printStackTrace()
                                FirebaseCrashlytics.getInstance().recordException(e1)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }
                .addOnFailureListener { exception ->
                    exception.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(exception)
                }
    }

    /**
     * Engine play is looked up as a Button and the other four as plain Views. Only
     * setOnClickListener is used on each of them.
     */
    private fun initButtons() {
        findViewById<View>(R.id.main_button_position).setOnClickListener { onBoardScanClicked() }
        findViewById<View>(R.id.main_button_track).setOnClickListener { onLocalGameClicked() }
        findViewById<Button>(R.id.main_button_engine_play).setOnClickListener { onEnginePlayClicked() }
        findViewById<View>(R.id.main_button_history).setOnClickListener { onHistoryClicked() }
        findViewById<View>(R.id.main_button_gallery).setOnClickListener { onGalleryClicked() }
    }

    private fun onBoardScanClicked() {
        startActivityForResult(Intent(this, SingleScanActivity::class.java),
                REQUEST_BOARD_SCAN)
    }

    /**
     * The dialog itself is built in onCreateDialogEx from this tag.
     */
    private fun onLocalGameClicked() {
        showDialogEx(DIALOG_LOCAL_GAME_PARAMS)
    }

    private fun onEnginePlayClicked() {
        showDialogEx(DIALOG_GAME_PARAMS)
    }

    private fun onHistoryClicked() {
        startActivity(Intent(this, HistoryActivity::class.java))
    }

    /**
     * Opens the picker right away when access is already granted. Otherwise it asks for access and
     * continues in onGalleryPermissionResult.
     */
    private fun onGalleryClicked() {
        if (allPermissionsGranted()) {
            startGalleryActivity()
        } else {
            requestGalleryPermissions()
        }
    }

    private fun startGalleryActivity() {
        // Picks from shared external images. The chosen Uri returns under REQUEST_GALLERY.
        startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY)
    }

    private fun requestGalleryPermissions() {
        ActivityCompat.requestPermissions(this, GALLERY_SCAN_PERMISSIONS, REQUEST_GALLERY_PERMISSIONS)
    }

    /**
     * Maps the two params tags to their dialogs, each handed the shared guiHandler to report
     * through. Any other tag falls back to the base activity.
     */
    override fun onCreateDialogEx(tag: String, args: Bundle?): DialogFragment? {
        return when (tag) {
            DIALOG_GAME_PARAMS -> EngineGameParamsDialog().setDialogResult(guiHandler)
            DIALOG_LOCAL_GAME_PARAMS -> LocalGameParamsDialog().setDialogResult(guiHandler)
            else -> super.onCreateDialogEx(tag, args)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    /**
     * Returns true for the four handled items and defers unknown ones to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
            }
            R.id.action_support -> {
                // The device UUID is included so the support message can identify this install.
                val deviceUuid = DeviceInfo.getDeviceInfo(contextEx, DeviceInfo.Tag.DEVICE_UUID)
                VisionUtils.sendMessageToSupport(this, deviceUuid)
            }
            R.id.action_uuid -> {
                // Copies the same UUID to the clipboard and also shows it in a toast.
                val deviceUuidOnly = DeviceInfo.getDeviceInfo(contextEx, DeviceInfo.Tag.DEVICE_UUID)
                ClipboardUtils.copyPlainText(this, deviceUuidOnly)
                Toast.makeText(this, deviceUuidOnly, Toast.LENGTH_SHORT).show()
            }
            R.id.action_engines -> {
                startActivity(Intent(this, NetworkDownloadActivity::class.java))
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Only the gallery request is handled here. The grant arrays are ignored and the permissions
     * are rechecked directly instead.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_GALLERY_PERMISSIONS -> onGalleryPermissionResult()
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Requires every entry to be granted, so an empty list would count as granted.
     */
    private fun allPermissionsGranted(): Boolean {
        for (permission in GALLERY_SCAN_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    private fun onGalleryPermissionResult() {
        if (allPermissionsGranted()) {
            startGalleryActivity()
        } else {
            Toast.makeText(this, R.string.gallery_permission_error, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Always calls super first so the base activity also sees each result. Unknown codes,
     * including the 0 used for gallery analysis, fall into the empty else branch.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // result of the in-app update flow
            1 -> {
                if (resultCode == RESULT_CANCELED) {
                    finish()
                }
            }
            // The update check runs only when a result comes back under REQUEST_CHECK_UPDATE, not
            // from onCreate.
            REQUEST_CHECK_UPDATE -> checkUpdate()
            REQUEST_ENGINE_POSITION_CHECK -> onEnginePositionCheckResult(resultCode, data)
            REQUEST_LOCAL_POSITION_CHECK -> onLocalPositionCheckResult(resultCode, data)
            REQUEST_ENGINE_SINGLE_SCAN -> onEngineSingleScanResult(resultCode, data)
            REQUEST_LOCAL_SINGLE_SCAN -> onLocalSingleScanResult(resultCode, data)
            REQUEST_BOARD_SCAN -> onBoardScanResult(resultCode, data)
            REQUEST_GALLERY -> onGalleryActivityResult(resultCode, data)
            else -> {}
        }
    }

    /**
     * Non-OK results are dropped silently. An OK result is assumed to carry an Intent, because
     * data!! throws otherwise.
     */
    private fun onEnginePositionCheckResult(resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            enginePositionOk(data!!)
        }
    }

    private fun enginePositionOk(data: Intent) {
        val intent = Intent(this, EngineTrackActivity::class.java)
        // Copies the check screen's ReturnResult from its reply into the intent that starts the
        // tracking activity.
        BasePositionCheckFragment.ReturnResult.addToIntent(intent, BasePositionCheckFragment.ReturnResult.getFromIntent(data))
        intent.putExtra(KEY_ENGINE_GAME_ARGS, engineParamsBundle)
        startActivity(intent)
    }

    private fun onLocalPositionCheckResult(resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            localPositionOk(data!!)
        }
    }

    private fun localPositionOk(data: Intent) {
        val intent = Intent(this, LocalTrackActivity::class.java)
        BasePositionCheckFragment.ReturnResult.addToIntent(intent, BasePositionCheckFragment.ReturnResult.getFromIntent(data))
        intent.putExtra(KEY_LOCAL_GAME_ARGS, localParamsBundle)
        startActivity(intent)
    }

    /**
     * Cancelled picks do nothing.
     */
    private fun onGalleryActivityResult(resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            galleryActivityOk(data)
        }
    }

    private fun galleryActivityOk(data: Intent?) {
        // A null path, meaning the conversion failed and was already logged, ends the flow with no
        // message to the user.
        getGalleryImagePath(data)?.let {
            showGalleryImagePosition(it)
        }
    }

    /**
     * Missing data, a missing Uri or a failed conversion all end in the catch, which logs the
     * error and returns null.
     */
    private fun getGalleryImagePath(data: Intent?): String? {
        return try {
            VisionUtils.uriToPath(this, data!!.data!!)
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            null
        }
    }

    /**
     * Recognizes a board from a gallery file on the calling thread, the main thread when reached
     * from onActivityResult. Each null factory result or a failed detection becomes an exception
     * caught below. A found position opens PositionCheckActivity in analyse mode. A null position
     * is reported as a recognition error together with the image.
     */
    private fun showGalleryImagePosition(imagePath: String) {
        var image: Mat? = null
        try {
            val modelProvider = AndroidChessModelProvider.tryCreate(this)
                    ?: throw RuntimeException("Can't create model provider")
            val chessClassifier = ChessClassifierQuantGray.tryCreate(modelProvider)
                    ?: throw RuntimeException("Can't create chess classifier")
            val imageRecognizer = ImageRecognizer<ImageRecognizer.ImageScannerData>(chessClassifier)
            image = VisionUtils.getImage(imagePath)
            val imageGray = Mat()
            // The grayscale copy is used only for board detection. The recognizer receives the
            // original image together with the detected transform.
            Imgproc.cvtColor(image, imageGray, Imgproc.COLOR_RGBA2GRAY)
            val transform = VisionAdapter.detect(imageGray)
                    ?: throw RuntimeException("Can't detect board from image")
            val recognizeResult = imageRecognizer.tryRecognize(ImageRecognizer.ImageScannerData(image, transform))
            recognizeResult.positionData?.let {
                val intent = PositionCheckActivity.IntentBuilder(this)
                        .setEnableAllRoque(false)
                        .setFen(PositionDataAdapter.generateFen(it, true))
                        .setEnableReport(true)
                        .setMode(BasePositionCheckFragment.Mode.FOR_ANALYSE)
                        .build()
                // Request code 0 matches no branch in onActivityResult, so whatever this screen
                // returns is ignored.
                startActivityForResult(intent, 0)
            } ?: logImageGalleryRecognitionError(image, RuntimeException("Can't recognize from gallery image position is null"))
        } catch (e: Exception) {
            // An image is attached only if it was already loaded when the failure happened.
            // Otherwise a generic "Image from gallery is null" exception is recorded instead of e.
            image?.let {
                logImageGalleryRecognitionError(it, e)
            } ?: FirebaseCrashlytics.getInstance().recordException(RuntimeException("Image from gallery is null"))
        }
    }

    /**
     * Records the error, tells the user no board was found, and queues a scan-error report with
     * the image. No scan data exists here, so the ErrorInfo fields get fixed defaults: an empty
     * FEN, rotation 0, error code 0, an empty point and an empty transform. The exception message
     * goes into the user FEN field.
     */
    private fun logImageGalleryRecognitionError(image: Mat, e: Exception) {
        FirebaseCrashlytics.getInstance().recordException(e)
        Toast.makeText(this, getString(R.string.main_impossible_find_board), Toast.LENGTH_SHORT).show()
        val info = DeviceInfo.getDeviceInfo(this, DeviceInfo.Tag.DEVICE_SYSTEM_VERSION)
        val errorInfo = ErrorWorker.ErrorInfo()
                .setGeneratedFen("")
                .setRotation(0)
                .setError(Game.errorToString(0))
                .setOrientation(true)
                .setGravity(Point())
                .setTransform(MatOfPoint2f())
                .setInfo(info)
                .setNetworkVersion(NetworkManager.getInstance(this).getCurrentNetworkVersion())
                .setUserFen(e.message ?: "")
        // The writer, which holds the image and the ErrorInfo, is handed to GameTrackWorkManager
        // under SEND_SCAN_ERROR.
        val writer = ErrorWriter(this, errorInfo, image)
        GameTrackWorkManager.sendMessage(this, SEND_SCAN_ERROR,
                0, 0, writer)
    }

    private fun onBoardScanResult(resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            boardScanOk(data!!)
        }
    }

    /**
     * Opens the scanned FEN for analysis only, with setEnableAllRoque(false). The scan must return
     * KEY_FEN on RESULT_OK, because the !! throws otherwise.
     */
    private fun boardScanOk(data: Intent) {
        val intent = PositionCheckActivity.IntentBuilder(this)
                .setEnableReport(true)
                .setMode(BasePositionCheckFragment.Mode.FOR_ANALYSE)
                .setFen(data.getStringExtra(KEY_FEN)!!)
                .setEnableAllRoque(false)
                .build()
        startActivity(intent)
    }

    private fun onEngineSingleScanResult(resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            engineSingleScanOk(data!!)
        }
    }

    /**
     * Game mode with setEnableAllRoque(true). The confirmed position comes back under
     * REQUEST_ENGINE_POSITION_CHECK and continues in enginePositionOk.
     */
    private fun engineSingleScanOk(data: Intent) {
        val intent = PositionCheckActivity.IntentBuilder(this)
                .setEnableReport(true)
                .setMode(BasePositionCheckFragment.Mode.FOR_GAME)
                .setFen(data.getStringExtra(KEY_FEN)!!)
                .setEnableAllRoque(true)
                .build()
        startActivityForResult(intent, REQUEST_ENGINE_POSITION_CHECK)
    }

    private fun onLocalSingleScanResult(resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            localSingleScanOk(data!!)
        }
    }

    /**
     * Same as engineSingleScanOk, but the result returns under REQUEST_LOCAL_POSITION_CHECK and
     * leads to LocalTrackActivity.
     */
    private fun localSingleScanOk(data: Intent) {
        val intent = PositionCheckActivity.IntentBuilder(this)
                .setEnableReport(true)
                .setMode(BasePositionCheckFragment.Mode.FOR_GAME)
                .setFen(data.getStringExtra(KEY_FEN)!!)
                .setEnableAllRoque(true)
                .build()
        startActivityForResult(intent, REQUEST_LOCAL_POSITION_CHECK)
    }

    /**
     * When the nationalized-notation preference equals 1, the game's national table is reloaded
     * before the restart so that move notation follows the new language.
     */
    override fun onLanguageChanged() {
        //update nota table
        if (ChessBoardPreferences.getNotaNationalized(this) == 1) {
            Game.setNationalTable(ChessUtils.getNationalTable(this))
        }
        restart()
    }

    /**
     * Finishes this instance and starts a fresh one without animation, so the layout and strings
     * are reloaded.
     */
    private fun restart() {
        finish()
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
        startActivity(intent)
    }

    /**
     * guiHandler lives in the companion object and outlives any one instance. The callback is
     * dropped on pause and set again on resume, so a paused activity is not the handler's
     * callback.
     */
    override fun onPause() {
        guiHandler.dropCallback(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        guiHandler.setCallback(this)
        // If an immediate update started earlier is still marked in progress, the flow is resumed
        // with the same request code 1.
        appUpdateManager?.let { appUpdateManager ->
            val appUpdateInfoTask = appUpdateManager.appUpdateInfo
            appUpdateInfoTask
                    .addOnSuccessListener { appUpdateInfo ->
                        if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, 1)
                        }
                    }
                    .addOnFailureListener { exception ->
                        exception.printStackTrace()
                        FirebaseCrashlytics.getInstance().recordException(exception)
                    }
        } ?: FirebaseCrashlytics.getInstance().recordException(Exception("AppUpdateManager is null"))
    }

    companion object {
        /**
         * Matched against msg.what in handleServiceMessage.
         */
        private const val MESSAGE_ENGINE_GAME_PARAMS = 108
        private const val MESSAGE_LOCAL_GAME_PARAMS = 110

        /**
         * Request codes for onActivityResult and onRequestPermissionsResult. They are distinct
         * from each other and from the literal 1 and 0 used for the update flow and gallery
         * analysis.
         */
        private const val REQUEST_GALLERY_PERMISSIONS = 1001
        private const val REQUEST_ENGINE_POSITION_CHECK = 1002
        private const val REQUEST_GALLERY = 1003
        private const val REQUEST_ENGINE_SINGLE_SCAN = 1005
        private const val REQUEST_BOARD_SCAN = 1006
        private const val REQUEST_LOCAL_SINGLE_SCAN = 1007
        private const val REQUEST_LOCAL_POSITION_CHECK = 1008
        private const val REQUEST_CHECK_UPDATE = 1011

        /**
         * Message id passed to GameTrackWorkManager with gallery scan error reports.
         */
        private const val SEND_SCAN_ERROR = 2

        private const val DIALOG_GAME_PARAMS = "dialog_engine_game_params"
        private const val DIALOG_LOCAL_GAME_PARAMS = "dialog_local_game_params"

        /**
         * Intent extra keys. KEY_FEN is read from scan results, and the other two carry the game
         * params to the tracking activities.
         */
        private const val KEY_FEN = "key_fen"
        private const val KEY_ENGINE_GAME_ARGS = "key_engine_game_args"
        private const val KEY_LOCAL_GAME_ARGS = "key_local_game_args"

        /**
         * Android 13, API 33, replaced broad storage reading with READ_MEDIA_IMAGES for images, so
         * the permission is chosen by the running SDK level.
         */
        private val GALLERY_SCAN_PERMISSIONS: Array<String> = arrayOf(
            if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
        )
        /**
         * A single handler shared by all MainActivity instances and handed to the params dialogs.
         */
        private val guiHandler = StaticHandler()
    }
}
