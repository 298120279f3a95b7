package com.zalvezo.android.chessvision.ui.activity.cameratrack

import android.app.Application
import android.os.Looper
import android.view.View
import com.zalvezo.android.chessvision.R
import com.zalvezo.android.chessvision.ui.activity.MainActivity
import com.zalvezo.android.chessvision.ui.activity.PositionCheckActivity
import com.zalvezo.gametrack.ui.fragment.BasePositionCheckFragment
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
    fun scanTapOpensPositionCheckWithFenOfBoardInFrames() {
        CameraScreens.prepare(listOf("8/8/2p5/5p2/4P3/3P4/8/8"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.main_button_position).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        val activity = Robolectric.buildActivity(SingleScanActivity::class.java, request.intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.scan_action).performClick()
        CameraScreens.waitFor { activity.isFinishing }
        shadowOf(main).receiveResult(request.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)

        val check = shadowOf(main).nextStartedActivity
        assertEquals(PositionCheckActivity::class.java.name, check.component!!.className)
        val params = BasePositionCheckFragment.BaseFragmentParams.tryCreate(check.getBundleExtra("key_position_check_mode")!!)!!
        assertEquals(BasePositionCheckFragment.Mode.FOR_ANALYSE, params.mode)
        assertEquals("8/8/2p5/5p2/4P3/3P4/8/8 w - - 0 1", params.fen)
    }
}
