package com.zalvezo.android.chessvision.ui.activity

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import com.zalvezo.android.chessvision.R
import com.zalvezo.android.chessvision.ui.activity.cameratrack.CameraScreens
import com.zalvezo.gametrack.ui.fragment.BasePositionCheckFragment
import com.zalvezo.vision.tools.DrawnBoard
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.imgcodecs.Imgcodecs
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MainActivityTest {
    /** The media store, holding one photo. */
    class Photos : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { addRow(arrayOf(photo.path)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    companion object {
        val photo: File = File.createTempFile("board", ".png").apply { deleteOnExit() }
    }

    @Test
    fun galleryPhotoOpensPositionCheckWithItsFen() {
        CameraScreens.prepare(emptyList())
        // a photo with alpha, as the gallery path reads it
        Imgcodecs.imwrite(photo.path, DrawnBoard.draw(CameraScreens.piecesOf("8/8/2p5/5p2/4P3/3P4/8/8")))
        Robolectric.buildContentProvider(Photos::class.java).create(ProviderInfo().apply { authority = MediaStore.AUTHORITY })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.main_button_gallery).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
            Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")))
        shadowOf(Looper.getMainLooper()).idle()

        val check = shadowOf(activity).nextStartedActivity
        assertEquals(PositionCheckActivity::class.java.name, check.component!!.className)
        val params = BasePositionCheckFragment.BaseFragmentParams.tryCreate(check.getBundleExtra("key_position_check_mode")!!)!!
        assertEquals("8/8/2p5/5p2/4P3/3P4/8/8 w - - 0 1", params.fen)
    }
}
