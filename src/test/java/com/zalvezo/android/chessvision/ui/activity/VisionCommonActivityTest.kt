/*
 * Checks behaviour shared by the app's activities, using MainActivity. The up arrow finishes the
 * activity, and a language stored while the activity runs makes its next resume finish it and
 * start MainActivity again.
 */
package com.zalvezo.android.chessvision.ui.activity

import android.app.Application
import com.beldano.android.chessboard.ChessBoardPreferences
import com.zalvezo.android.chessvision.ui.activity.cameratrack.CameraScreens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VisionCommonActivityTest {
    @Test
    fun upArrowClosesAndLanguageChangeRestartsMain() {
        CameraScreens.prepare(emptyList())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // android.R.id.home is the item id that the toolbar's up arrow sends.
        main.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(main.isFinishing)

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // A resume with no language change must leave the activity running.
        controller.pause().resume()
        assertFalse(controller.get().isFinishing)
        // Storing the language is enough; the change is noticed on the next resume.
        ChessBoardPreferences.putLanguage(controller.get(), "de")
        controller.pause().resume()
        assertTrue(controller.get().isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
    }
}
