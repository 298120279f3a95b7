/*
 * Tests the main screen's entry paths: a gallery photo with a board, a gallery photo without one,
 * a refused gallery permission, and a local game started from its parameters dialog. Photos
 * answers media store queries with the path of one temp file, which each gallery test first fills
 * with an image. The picker's result is injected with receiveResult, so the app reads that file.
 * The local game test chains the parameters dialog, a scan result, the position check screen and
 * the tracking screen, passing each result back by hand.
 */
package com.zalvezo.android.chessvision.ui.activity

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import com.zalvezo.android.chessvision.R
import com.zalvezo.android.chessvision.ui.activity.cameratrack.CameraScreens
import com.zalvezo.android.chessvision.ui.activity.cameratrack.LocalTrackActivity
import com.zalvezo.android.chessvision.ui.activity.cameratrack.SingleScanActivity
import com.zalvezo.gametrack.ui.dialog.LocalGameParamsDialog
import com.zalvezo.gametrack.ui.fragment.BasePositionCheckFragment
import com.zalvezo.vision.tools.DrawnBoard
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Scalar
import org.opencv.imgcodecs.Imgcodecs
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MainActivityTest {
    /** The media store, holding one photo. */
    class Photos : ContentProvider() {
        /**
         * Returning true reports that the provider loaded successfully.
         */
        override fun onCreate() = true
        /**
         * Every query returns one row whose DATA column holds the temp photo's path, whatever its
         * URI or selection, so any image id handed back resolves to that file.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { addRow(arrayOf(photo.path)) }
        override fun getType(uri: Uri): String? = null
        /**
         * Writes do nothing here; they return null or report zero rows affected.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    companion object {
        /**
         * Shared by both gallery tests and by Photos, which is built without arguments and so
         * reads the path from here; the file is removed when the JVM exits.
         */
        val photo: File = File.createTempFile("board", ".png").apply { deleteOnExit() }
    }

    @Test
    fun galleryPhotoOpensPositionCheckWithItsFen() {
        // prepare with no frames loads the libraries and sets up WorkManager, permissions and the
        // sensor that the activities use.
        CameraScreens.prepare(emptyList())
        // a photo with alpha, as the gallery path reads it
        Imgcodecs.imwrite(photo.path, DrawnBoard.draw(CameraScreens.piecesOf("8/8/2p5/5p2/4P3/3P4/8/8")))
        // Registering under MediaStore.AUTHORITY sends the activity's content resolver queries for
        // the picked image to Photos.
        Robolectric.buildContentProvider(Photos::class.java).create(ProviderInfo().apply { authority = MediaStore.AUTHORITY })
        // Granting READ_MEDIA_IMAGES up front makes the gallery button open the picker directly;
        // the refused-permission test below shows that without it a request is made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.main_button_gallery).performClick()
        // The picker is started for a result, so its answer can be fed back against the same
        // request.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // The returned URI names image 1, which Photos maps to the temp file.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")))
        // Runs the work the result handler posts to the main looper before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle()

        val check = shadowOf(activity).nextStartedActivity
        assertEquals(PositionCheckActivity::class.java.name, check.component!!.className)
        // The position check parameters travel as a bundle under key_position_check_mode;
        // tryCreate rebuilds them, and the !! fails the test if it cannot.
        val params = BasePositionCheckFragment.BaseFragmentParams.tryCreate(check.getBundleExtra("key_position_check_mode")!!)!!
        // The detected placement is expected with white to move, no castling, no en passant
        // square, and clocks 0 and 1 appended.
        assertEquals("8/8/2p5/5p2/4P3/3P4/8/8 w - - 0 1", params.fen)
    }

    @Test
    fun galleryPhotoWithoutBoardShowsToast() {
        CameraScreens.prepare(emptyList())
        // A uniform grey 960 by 720 image with an opaque alpha channel contains no board to
        // detect.
        Imgcodecs.imwrite(photo.path, Mat(960, 720, CvType.CV_8UC4, Scalar(90.0, 90.0, 90.0, 255.0)))
        Robolectric.buildContentProvider(Photos::class.java).create(ProviderInfo().apply { authority = MediaStore.AUTHORITY })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.main_button_gallery).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")))
        shadowOf(Looper.getMainLooper()).idle()

        // The failure is both recorded in Crashlytics with this message and shown to the user as a
        // toast.
        assertTrue(FirebaseCrashlytics.getInstance().records.any { it.message == "Can't detect board from image" })
        assertEquals(activity.getString(R.string.main_impossible_find_board), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusedGalleryPermissionShowsToast() {
        CameraScreens.prepare(emptyList())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.main_button_gallery).performClick()
        // Without the permission, the click requests it instead of opening the picker; the denial
        // is then delivered under the same request code.
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))

        assertEquals(activity.getString(R.string.gallery_permission_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun localGameParamsScanAndCheckStartLocalTrack() {
        CameraScreens.prepare(emptyList())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The track button opens LocalGameParamsDialog; idling lets the fragment transaction
        // commit so that its view exists.
        main.findViewById<View>(R.id.main_button_track).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = main.supportFragmentManager.fragments.single { it is LocalGameParamsDialog }.requireView()
        dialog.findViewById<EditText>(R.id.local_game_params_white).setText("Ann")
        // Confirming the dialog with a white name starts a single scan for a result.
        dialog.findViewById<View>(R.id.dialog_local_game_params_ok).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val scan = shadowOf(main).nextStartedActivityForResult
        assertEquals(SingleScanActivity::class.java.name, scan.intent.component!!.className)
        // The scan hands back an empty board, which has no kings, and main then opens the position
        // check for a result.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("key_fen", "8/8/8/8/8/8/8/8 w - - 0 1"))
        val check = shadowOf(main).nextStartedActivityForResult
        // The check screen is built from main's own intent, so it receives the scanned FEN.
        val checkActivity = Robolectric.buildActivity(PositionCheckActivity::class.java, check.intent).setup().get()
        shadowOf(checkActivity).clickMenuItem(R.id.action_set_initial_position)
        checkActivity.findViewById<View>(R.id.preview_start).performClick()
        // Setting the initial position enables Start, and the check screen's result code and
        // intent are passed back to main by hand.
        shadowOf(main).receiveResult(check.intent, shadowOf(checkActivity).resultCode, shadowOf(checkActivity).resultIntent)

        val track = shadowOf(main).nextStartedActivity
        assertEquals(LocalTrackActivity::class.java.name, track.component!!.className)
        // The tracking screen gets the initial position in four-field form without the move
        // clocks, and the dialog's white name inside key_local_game_args.
        assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq -", track.getStringExtra("key_fen"))
        assertEquals("Ann", track.getBundleExtra("key_local_game_args")!!.getString("key_white_name"))
    }
}
