/*
 * Runs under AppStartRunner, so the manifest's application class and its content providers start
 * as they would on a device. The tests then check the main screen, its options menu, and every
 * activity the manifest declares. The last test walks ScreenIntents.activities and builds each
 * activity with the intent ScreenIntents.intent gives it. It checks that the activity stays open
 * and lays out a visible content view, and tears the activity down before building the next. The
 * settings and history screens get extra checks on their preferences and tabs.
 */
package com.zalvezo.android.chessvision.ui.activity

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.preference.PreferenceFragmentCompat
import androidx.viewpager.widget.ViewPager
import com.beldano.android.chessboard.ChessBoardPreferences
import com.beldano.android.chessboard.engine.BundledEngine
import com.google.android.material.tabs.TabLayout
import com.zalvezo.android.chessvision.AppStartRunner
import com.zalvezo.android.chessvision.R
import com.zalvezo.android.chessvision.ScreenIntents
import com.zalvezo.android.chessvision.system.ApplicationEx
import com.zalvezo.android.chessvision.ui.activity.cameratrack.CameraScreens
import com.zalvezo.gametrack.utils.DeviceInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The app as Android starts it: ApplicationEx from the manifest, then its screens. */
@RunWith(AppStartRunner::class)
class AppStartTest {
    /**
     * Under AppStartRunner this is the manifest's ApplicationEx rather than a plain Application.
     */
    private val app = RuntimeEnvironment.getApplication()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun appStartsAndMainShowsItsFiveButtons() {
        assertTrue(app is ApplicationEx)
        // Starting the app must have created the game_log notification channel.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("game_log"))
        // the app's board settings are installed: its default theme is 1
        assertEquals(1, ChessBoardPreferences.getBoardPreferences(app))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (id in listOf(R.id.main_button_position, R.id.main_button_gallery, R.id.main_button_track,
                R.id.main_button_engine_play, R.id.main_button_history))
            // isShown is true only when the view and all its ancestors are visible and attached.
            assertTrue(main.findViewById<View>(id).isShown)
    }

    @Test
    fun mainMenuItemsOpenTheirScreensOrAct() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A PopupMenu supplies a real Menu for onCreateOptionsMenu to fill without an action bar.
        val menu = PopupMenu(main, main.window.decorView).menu.also { main.onCreateOptionsMenu(it) }
        fun select(id: Int): Intent? {
            assertTrue(main.onOptionsItemSelected(menu.findItem(id)))
            // nextStartedActivity takes the most recent started intent off the queue and returns
            // null when there is none.
            return shadowOf(main).nextStartedActivity
        }
        assertEquals(SettingsActivity::class.java.name, select(R.id.action_settings)!!.component!!.className)
        assertEquals(NetworkDownloadActivity::class.java.name, select(R.id.action_engines)!!.component!!.className)

        // The device UUID is expected both in the support mail's subject and on the clipboard.
        val uuid = DeviceInfo.getDeviceInfo(main, DeviceInfo.Tag.DEVICE_UUID)
        val mail = select(R.id.action_support)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertArrayEquals(arrayOf("support@company.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        // The subject is a fixed prefix followed by the device UUID.
        assertEquals("ChessVision $uuid", mail.getStringExtra(Intent.EXTRA_SUBJECT))

        select(R.id.action_uuid)
        assertEquals(uuid, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        // Copying the UUID also shows it in a toast.
        assertEquals(uuid, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun everyManifestActivityOpensWithItsCallersExtras() {
        // The camera screens are given a FEN list and the bundled engine is linked before any
        // activity is built.
        CameraScreens.prepare(listOf(ScreenIntents.START_FEN))
        BundledEngine.link(app)
        for (name in ScreenIntents.activities(app)) {
            @Suppress("UNCHECKED_CAST")
            val controller = Robolectric.buildActivity(Class.forName(name) as Class<Activity>,
                ScreenIntents.intent(app, name.substringAfterLast('.'))).setup()
            idle()
            val activity = controller.get()
            assertFalse(name, activity.isFinishing)
            val content = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
            // A positive height shows that the content view was actually laid out, not just
            // attached.
            assertTrue(name, content.isShown && content.height > 0)
            if (activity is SettingsActivity) {
                // the four preference screens: board, notation, vision, common
                val prefs = activity.supportFragmentManager.findFragmentById(R.id.settings_fragment) as PreferenceFragmentCompat
                // One key from each preference screen proves that all four were added.
                for (key in listOf(activity.getString(R.string.pref_board_board_key), activity.getString(R.string.pref_nota_nationalize_key),
                        "voice", activity.getString(R.string.pref_common_night_mode_key)))
                    assertNotNull(key, prefs.findPreference(key))
            }
            if (activity is HistoryActivity) {
                val tabs = activity.findViewById<TabLayout>(R.id.local_and_engine_tab)
                assertEquals(2, tabs.tabCount)
                // Selecting the second tab must move the pager, and every fragment that has a view
                // must still be shown.
                tabs.getTabAt(1)!!.select()
                idle()
                assertEquals(1, activity.findViewById<ViewPager>(R.id.viewPager).currentItem)
                assertTrue(activity.supportFragmentManager.fragments.all { it.view?.isShown != false })
            }
            // Each activity is taken down before the next is built.
            controller.pause().stop().destroy()
        }
    }
}
