/*
 * Runs EngineFragment inside EngineActivity against a real UCI engine under Robolectric. It covers
 * scored analysis lines, mate scores, play mode, notation import stopping the clocks, the position
 * setup dialog across recreation, game analysis annotations, and adding and removing engines
 * offered by other apps or picked from files. Before each test the engine limits are cut to depth
 * 8 and time 300 and the bundled engine is linked; open starts the activity with a bundle from
 * ChessUtils and keeps the EngineFragment it shows. The engine answers off the main thread, so
 * waitFor polls a condition while advancing the main looper, and the activity is taken down after
 * each test.
 */
package com.beldano.android.chessboard.ui

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Configuration
import androidx.work.WorkManager
import com.beldano.android.chessboard.ChessBoardPreferences
import com.beldano.android.chessboard.engine.BundledEngine
import com.beldano.android.chessboard.utils.ChessUtils
import com.beldano.android.chessboardlibrary.R
import com.beldano.gamer.Game
import com.beldano.gamer.Move
import com.beldano.gamer.PlayerColor
import com.zalvezo.android.chessvision.ui.activity.EngineActivity
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.time.Duration
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EngineFragmentTest {
    private val context = RuntimeEnvironment.getApplication() as Context
    private lateinit var controller: ActivityController<EngineActivity>
    private lateinit var fragment: EngineFragment

    @Before
    fun shortSearches() {
        ChessBoardPreferences.putEngineMaxDepth(context, 8)
        ChessBoardPreferences.putEngineMaxTime(context, 300)
        ChessBoardPreferences.putEngineMaxInfinite(context, false)
        // link removes any earlier link first, so after a test that called remove, the next test
        // gets the bundled engine back.
        BundledEngine.link(context)
        // EngineActivity hands itself to GameTrackWorkManager, which needs WorkManager (once per JVM)
        runCatching { WorkManager.getInstance(context) }.onFailure {
            WorkManager.initialize(context, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
        }
    }

    @After
    fun close() {
        // Only when open ran; a test that fails before it has no activity to close.
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    /** The engine screen as EngineActivity opens it with a game bundle. */
    private fun open(settings: Bundle) {
        // setup takes the activity through create, start and resume, so the fragment exists when
        // it returns.
        controller = Robolectric.buildActivity(EngineActivity::class.java,
            Intent(context, EngineActivity::class.java).putExtras(settings)).setup()
        fragment = controller.get().supportFragmentManager
            .findFragmentById(com.zalvezo.android.chessvision.R.id.fragment_engine_game) as EngineFragment
    }

    /**
     * The FEN is loaded into a fresh Game and handed over as that game's PGN.
     */
    private fun analyse(fen: String) = open(ChessUtils.formEngineBundle(pgn = Game().apply { loadFen(fen) }.formPgn()))

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!what()) {
            // The failure message carries the search state text, showing where the search stood
            // when the 20 s ran out.
            assertTrue("timed out at " + text(R.id.engine_lines_state), System.currentTimeMillis() < end)
            Thread.sleep(10)
            // The sleep gives the engine thread time to work; idleFor advances the main looper's
            // clock by 20 ms so delayed UI updates also run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    private fun text(id: Int, root: View = fragment.requireView()) = root.findViewById<TextView>(id).text.toString()

    /** Waits for the finished search and gives the first engine line: its score and its moves. */
    private fun firstLine(): Pair<String, String> {
        waitFor { text(R.id.engine_lines_state) == context.getString(R.string.engine_search_finished) }
        // bound by hand: the lines list gets no height on Robolectric's small screen
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.engine_lines_list)
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Row 0 holds the first engine line.
        val row = adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, 0) }.itemView
        return text(R.id.engine_line_score, row) to text(R.id.engine_line_result, row)
    }

    /**
     * Collects the text of every TextView in the tree, depth first.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun menu(id: Int) {
        // RoboMenuItem carries only the id; idle then runs whatever the selection posted.
        fragment.onOptionsItemSelected(RoboMenuItem(id))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun analysingAPositionShowsScoredLinesWithTheBestMove() {
        // the black queen on g5 hangs to the bishop
        analyse("rnb1kbnr/pppp1ppp/8/4p1q1/3PP3/8/PPP2PPP/RNBQKBNR w KQkq - 0 3")
        val (score, moves) = firstLine()
        // The line starts with the move number, so the best move from this position reads "3.
        // Bxg5".
        assertTrue(moves, moves.startsWith("3. Bxg5"))
        assertTrue(score, score.startsWith("+"))
        assertTrue(fragment.mEvalGraph.eval > 500)
        // With the bundled engine linked, the title names Stockfish.
        assertTrue(controller.get().title.startsWith("Stockfish"))
    }

    @Test
    fun withoutTheBundledEngineStrelkaAnswers() {
        // With no bundled file the screen falls back to Strelka, and its name is the whole title.
        BundledEngine.remove(context)
        analyse("rnb1kbnr/pppp1ppp/8/4p1q1/3PP3/8/PPP2PPP/RNBQKBNR w KQkq - 0 3")
        assertTrue(firstLine().second.startsWith("3. Bxg5"))
        assertEquals("Strelka", controller.get().title)
    }

    @Test
    fun mateInOneGivesAMateScore() {
        analyse("6k1/5ppp/8/8/8/8/5PPP/3R2K1 w - - 0 1")
        assertEquals("#1" to "1. Rd8#", firstLine())
        // A mate in one sets the graph's eval to exactly 29999.
        assertEquals(29999, fragment.mEvalGraph.eval)
    }

    /** A played game as White: 1. e4 and the engine's reply. */
    private fun playE4AgainstTheEngine() {
        // Plays White with the engine limited to depth 8 and time 300, the same limits set before
        // each test.
        open(ChessUtils.formEngineBundle(playMode = true, playSide = PlayerColor.white, engineDepth = 8, engineTime = 300))
        waitFor { fragment.isUserMove }
        fragment.doMove(Move("e2e4"))
        // Two plies in the main line, with the user to move again, mean the engine has replied.
        waitFor { fragment.mGame.mainLineSize == 2 && fragment.isUserMove }
    }

    @Test
    fun inPlayModeTheEngineRepliesWithALegalMove() {
        playE4AgainstTheEngine()
        // The PGN is read back into a fresh Game, which must hold both plies and have White to
        // move.
        val replayed = Game().apply { loadPgn(fragment.mGame.formPgn()) }
        assertEquals(2, replayed.mainLineSize)
        assertEquals(PlayerColor.white, replayed.player)
    }

    @Test
    fun importingAGameFromTheNotationStopsThePlayedGamesClock() {
        // the engine's reply starts White's clock
        playE4AgainstTheEngine()
        context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("pgn", "1. d4 d5"))
        fragment.onContextItemSelected(RoboMenuItem(R.id.nota_popup_import_pgn))
        // Real time passes here, so a clock that was still running would show more than zero.
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
        val clocks = listOf(R.id.clock_white, R.id.clock_black).map { text(R.id.clock_value, fragment.requireView().findViewById(it)) }
        assertEquals(listOf("00:00:00", "00:00:00"), clocks)
    }

    @Test
    fun positionSetupAnswersAfterTheScreenIsRecreated() {
        analyse("6k1/5ppp/8/8/8/8/5PPP/3R2K1 w - - 0 1")
        menu(R.id.menu_setup_position)
        fun setup() = controller.get().supportFragmentManager.findFragmentByTag("position_setup") as DialogFragment
        // Switches the side to move in the dialog before the activity is recreated.
        setup().requireView().findViewById<View>(R.id.tool_player_change).performClick()
        controller.recreate()
        // Recreation builds a new fragment, so the field is looked up again.
        fragment = controller.get().supportFragmentManager
            .findFragmentById(com.zalvezo.android.chessvision.R.id.fragment_engine_game) as EngineFragment
        setup().requireView().findViewById<View>(R.id.positionsetup_dialog_ok).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The first 29 characters hold the placement and the side to move: the pieces are
        // unchanged and Black is to move, so the change made before recreation was kept.
        assertEquals("6k1/5ppp/8/8/8/8/5PPP/3R2K1 b", fragment.mGame.fen.substring(0, 29))
    }

    @Test
    fun gameAnalysisMarksTheBlunder() {
        open(ChessUtils.formEngineAnalysisBundle("1. e4 e5 2. Qh5 Nc6 3. Bc4 Nf6 4. Qxf7# 1-0", false))
        // In PGN, $4 is the annotation for a blunder; the wait ends once the analysis has put it
        // on Nf6.
        waitFor { fragment.mGame.formPgn().contains("Nf6 \$4") }
        val pgn = fragment.mGame.formPgn()
        // after the blunder White mates in one; Black's best line goes in as a variation
        assertTrue(pgn, pgn.contains("Nf6 \$4 {[%ant 4 +299.99]} (3..."))
        // The mating move itself must carry no move annotation.
        assertFalse(pgn, pgn.contains("Qxf7# \$"))
    }

    @Test
    fun enginesFromOtherAppsAreListedInstalledAndRemoved() {
        analyse("6k1/5ppp/8/8/8/8/5PPP/3R2K1 w - - 0 1")
        // With no engine offered, the screen shows its no-engine message; waitFor searches every
        // text in the window for it.
        menu(R.id.menu_engine_uci_install)
        // a message another screen left open goes first
        waitFor { texts(controller.get().window.decorView).contains(context.getString(R.string.engine_no_uci_found)) }

        // an app offering an engine: its executable in its native library folder
        val appLibs = File(context.cacheDir, "engine-app-libs").apply { mkdirs() }
        // createSymbolicLink fails when the link already exists, so a link left by an earlier run
        // is deleted first.
        Files.deleteIfExists(File(appLibs, "libsf.so").toPath())
        Files.createSymbolicLink(File(appLibs, "libsf.so").toPath(), Paths.get("/usr/games/stockfish"))
        val offer = android.content.pm.ResolveInfo().apply {
            nonLocalizedLabel = "Offered Fish"
            activityInfo = ActivityInfo().apply {
                packageName = "org.example.engines"
                name = "org.example.engines.Engine"
                applicationInfo = ApplicationInfo().apply { packageName = "org.example.engines"; nativeLibraryDir = appLibs.path }
                // The metadata names the engine file inside the offering app's native library
                // folder.
                metaData = Bundle().apply { putString("chess.provider.engine.file", "libsf.so") }
            }
        }
        // The offer answers the engine provider intent, so the next install menu lists it.
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent("intent.chess.provider.ENGINE"), offer)
        menu(R.id.menu_engine_uci_install)
        // The chooser dialog may be in either fragment manager; single requires exactly one dialog
        // in the two together.
        val chooser = (fragment.childFragmentManager.fragments + controller.get().supportFragmentManager.fragments)
            .filterIsInstance<DialogFragment>().single().dialog as AlertDialog
        assertEquals("Offered Fish", chooser.listView.adapter.getItem(0).toString())
        // Clearing the state text makes the wait below see the new engine's finished search rather
        // than the earlier one.
        fragment.requireView().findViewById<TextView>(R.id.engine_lines_state).text = ""
        chooser.listView.performItemClick(null, 0, 0)
        waitFor { text(R.id.engine_lines_state) == context.getString(R.string.engine_search_finished) }
        // The saved path is the offered file inside the app's library folder.
        assertEquals(File(appLibs, "libsf.so").path, ChessBoardPreferences.getExternalEnginePath(context))

        menu(R.id.menu_engine_uci_delete)
        // Deleting the engine sets the saved path back to an empty string.
        assertEquals("", ChessBoardPreferences.getExternalEnginePath(context))
    }

    @Test
    fun manualImportCopiesIntoFilesAndRefusesAPathOutsideThem() {
        analyse("6k1/5ppp/8/8/8/8/5PPP/3R2K1 w - - 0 1")
        val activity = shadowOf(controller.get())
        fun import(uri: Uri, content: String) {
            shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(content.toByteArray()))
            menu(R.id.menu_engine_uci_manual)
            // Answers the file picker that the manual import started, handing it the registered
            // URI.
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
            shadowOf(Looper.getMainLooper()).idle()
        }

        // the name decodes to "../evil", which would land beside filesDir
        import(Uri.parse("content://docs.example/document/..%252Fevil"), "x")
        assertFalse(File(context.filesDir.parentFile, "evil").exists())
        // The refused import saves no engine path.
        assertEquals("", ChessBoardPreferences.getExternalEnginePath(context))

        import(Uri.parse("content://docs.example/document/engine.sh"), "#!/bin/sh\nexec /usr/games/stockfish\n")
        val engine = File(context.filesDir, "engine.sh")
        // The copy lands in filesDir under its document name, is made executable, and becomes the
        // saved engine path.
        assertTrue(engine.canExecute())
        assertEquals(engine.path, ChessBoardPreferences.getExternalEnginePath(context))
    }
}
