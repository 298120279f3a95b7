/*
 * Drives the game history screen under Robolectric, reaching it through the main screen's history
 * button, and checks its local and engine tabs against the shared games store. The helpers idle
 * the main looper before reading views, lay out a tab's RecyclerView so that every row exists as a
 * child, and open the add dialog through the options menu of a chosen tab. The one test seeds
 * three local games straight into GamesHistory. It then runs analyse, share, add and delete on
 * rows and confirms each change both on screen and in the store.
 */
package com.zalvezo.android.chessvision.ui.activity

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.zalvezo.android.chessvision.R
import com.zalvezo.android.chessvision.ui.activity.cameratrack.CameraScreens
import com.zalvezo.gametrack.ui.fragment.history.EngineHistoryFragment
import com.zalvezo.gametrack.ui.fragment.history.HistoryFragment
import com.zalvezo.gametrack.ui.fragment.history.LocalHistoryFragment
import com.zalvezo.gametrack.utils.gamehistory.GameData
import com.zalvezo.gametrack.utils.gamehistory.GamesDb
import com.zalvezo.gametrack.utils.gamehistory.GamesHistory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HistoryActivityTest {
    /**
     * Runs everything queued on the main looper, so views are read only after posted list updates
     * and dialog changes have been applied.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The rows of the tab's list in list order, laid out. */
    private fun rows(fragment: HistoryFragment): List<View> {
        // Flushes pending adapter updates first, so that the laid-out rows match the current store
        // contents.
        idle()
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.activity_history_recycler)
        // An exact size of 1080 by 20000 pixels makes the list tall enough for every row of these
        // few games to be bound as a child, not only the rows a real screen would show.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        // Children are not guaranteed to sit in adapter order, so sorting by adapter position
        // gives the list order that the assertions compare against.
        return (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { list.getChildAdapterPosition(it) }
    }

    private fun View.pgn() = findViewById<TextView>(R.id.item_history_pgn).text.toString()
    /**
     * Idles after the click because the handlers may post work, such as showing a dialog or
     * refreshing the list.
     */
    private fun View.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    /** Opens the add dialog of the shown tab, with the menu. */
    private fun HistoryActivity.addDialog(tab: Int): View {
        // Selecting the page first decides which tab the added game is filed in: the assertions
        // below show that 0 is the local tab and 1 is the engine tab.
        findViewById<ViewPager>(R.id.viewPager).currentItem = tab
        idle()
        shadowOf(this).clickMenuItem(R.id.action_add)
        idle()
        // The !! fails the test if the menu action did not show a dialog under this tag.
        return supportFragmentManager.findFragmentByTag("dialog_add_pgn")!!.requireView()
    }

    private fun View.enter(pgn: String) {
        findViewById<EditText>(R.id.dialog_add_pgn_edit).setText(pgn)
        click(R.id.dialog_add_pgn_ok)
    }

    @Test
    fun addedGameShowsInItsTabAndDeleteRemovesIt() {
        // No camera frames are needed, but prepare still sets up the WorkManager, permissions and
        // sensor that the activities use.
        CameraScreens.prepare(emptyList())
        val games = GamesHistory.getInstance(GamesDb(RuntimeEnvironment.getApplication()))
        val stored = listOf("1. d4 d5", "1. c4 c5", "1. b3")
        // Times of 1000, 1001 and 1002 make "1. b3" the newest game, so the list is expected in
        // the reverse of stored.
        stored.forEachIndexed { i, pgn -> games.addGame(GameData(1000L + i, pgn, GameData.Mode.Local)) }

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.main_button_history).performClick()
        // The history screen is built from the intent that the main screen's button started, so
        // the navigation is checked as well.
        val activity = Robolectric.buildActivity(HistoryActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // single() also asserts that each tab's fragment exists exactly once.
        val local = activity.supportFragmentManager.fragments.filterIsInstance<LocalHistoryFragment>().single()
        val engine = activity.supportFragmentManager.fragments.filterIsInstance<EngineHistoryFragment>().single()
        // newest first
        assertEquals(stored.reversed(), rows(local).map { it.pgn() }.filter { it in stored })

        // analyse and share one
        val row = rows(local).single { it.pgn() == "1. c4 c5" }
        // Analyse must start EngineActivity and pass the row's PGN under game_pgn.
        row.click(R.id.item_history_analyse)
        val analyse = shadowOf(activity).nextStartedActivity
        assertEquals(EngineActivity::class.java.name, analyse.component!!.className)
        assertEquals("1. c4 c5", analyse.getStringExtra("game_pgn"))
        // Share starts a chooser: the started intent wraps the send intent under EXTRA_INTENT, and
        // that intent's EXTRA_TEXT is the PGN.
        row.click(R.id.item_history_share)
        assertEquals("1. c4 c5",
            shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        // add in the engine tab: empty and unreadable text are refused, a game is filed there
        val add = activity.addDialog(1)
        // An empty field shows the empty-field toast and leaves the dialog open.
        add.enter("")
        assertEquals(activity.getString(R.string.dialog_add_pgn_on_field_empty), ShadowToast.getTextOfLatestToast())
        // Text that the import cannot read yields the failure toast with that text put into the
        // message.
        add.enter("1. e5 e4")
        assertEquals(activity.getString(R.string.game_import_pgn_fail, "1. e5 e4"), ShadowToast.getTextOfLatestToast())
        // After a refused entry the dialog stays open for another try.
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("dialog_add_pgn"))
        // A readable game closes the dialog, so the tag no longer resolves.
        add.enter("1. g3 g6 2. Bg2")
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("dialog_add_pgn"))
        assertEquals("1. g3 g6 2. Bg2", rows(engine)[0].pgn())
        assertFalse(rows(local).any { it.pgn() == "1. g3 g6 2. Bg2" })
        // The game is stored with Mode.Engine, which is why it appears at the top of the engine
        // tab and not in the local tab.
        assertTrue(games.getGamesSet().any { it.pgn == "1. g3 g6 2. Bg2" && it.mode == GameData.Mode.Engine })

        // delete the older game of the local tab after a newer one joined it
        activity.addDialog(0).enter("1. f4")
        // The game added last is the newest, so it heads the local list.
        assertEquals("1. f4", rows(local)[0].pgn())
        rows(local).single { it.pgn() == "1. d4 d5" }.click(R.id.item_history_delete)
        // Delete asks for confirmation first, and the dialog names the game that was chosen.
        val delete = activity.supportFragmentManager.findFragmentByTag("dialog_delete_pgn")!!.requireView()
        assertEquals("1. d4 d5", delete.findViewById<TextView>(R.id.dialog_delete_pgn_game).text.toString())
        delete.click(R.id.dialog_delete_pgn_ok)
        // Filtering to known PGNs ignores any other games the shared store holds; after the delete
        // the list is still newest first.
        assertEquals(listOf("1. f4", "1. b3", "1. c4 c5"), rows(local).map { it.pgn() }.filter { it in stored + "1. f4" })
        assertFalse(games.getGamesSet().any { it.pgn == "1. d4 d5" })
    }
}
