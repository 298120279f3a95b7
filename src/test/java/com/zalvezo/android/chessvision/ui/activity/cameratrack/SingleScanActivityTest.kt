/*
 * Checks the scan from the main screen. With the camera prepared on a single board, the position
 * check screen must open in FOR_ANALYSE mode and receive that board as a full FEN.
 */
package com.zalvezo.android.chessvision.ui.activity.cameratrack

import android.app.Application
import com.zalvezo.android.chessvision.ui.activity.PositionCheckActivity
import com.zalvezo.gametrack.ui.fragment.BasePositionCheckFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SingleScanActivityTest {
    @Test
    fun scanTapOpensPositionCheckWithFenOfBoardInFrames() {
        CameraScreens.prepare(listOf("8/8/2p5/5p2/4P3/3P4/8/8"))
        val main = CameraScreens.scanFromMain()

        val check = shadowOf(main).nextStartedActivity
        assertEquals(PositionCheckActivity::class.java.name, check.component!!.className)
        val params = BasePositionCheckFragment.BaseFragmentParams.tryCreate(check.getBundleExtra("key_position_check_mode")!!)!!
        assertEquals(BasePositionCheckFragment.Mode.FOR_ANALYSE, params.mode)
        // The piece placement gets white to move, no castling rights, no en passant square and the
        // move counters 0 and 1.
        assertEquals("8/8/2p5/5p2/4P3/3P4/8/8 w - - 0 1", params.fen)
    }
}
