package com.zalvezo.android.chessvision.ui.activity.cameratrack

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import com.zalvezo.android.chessvision.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SingleScanActivityTest {
    @Test
    fun scanTapReturnsFenOfBoardInFrames() {
        CameraScreens.prepare(listOf("8/8/2p5/5p2/4P3/3P4/8/8"))
        val activity = Robolectric.buildActivity(SingleScanActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.scan_action).performClick()
        CameraScreens.waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("8/8/2p5/5p2/4P3/3P4/8/8 w - - 0 1", shadowOf(activity).resultIntent.getStringExtra("key_fen"))
    }
}
