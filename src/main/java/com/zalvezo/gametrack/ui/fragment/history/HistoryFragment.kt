package com.zalvezo.gametrack.ui.fragment.history

import android.content.Context
import android.os.Bundle
import android.os.Message
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvezo.gametrack.R
import com.zalvezo.gametrack.ui.adapter.GameHistoryAdapter
import com.zalvezo.gametrack.ui.dialog.AddPgnDialog
import com.zalvezo.gametrack.ui.dialog.DeletePgnDialog
import com.zalvezo.gametrack.ui.fragment.BaseFragment
import com.zalvezo.gametrack.utils.gamehistory.GameData
import com.zalvezo.gametrack.utils.gamehistory.GamesDb
import com.zalvezo.gametrack.utils.gamehistory.GamesHistory
import com.beldano.android.ui.StaticHandler
import com.beldano.android.utils.ShareUtils

/**
 * Fragment to display games history. [getMode] describes mode of games which should be included in the list.
 */
abstract class HistoryFragment : BaseFragment(), GameHistoryAdapter.Callback {
    // callback interface to request game analysis
    interface Callback {
        fun requestAnalysis(pgn: String)
    }

    /**
     * Assigned in onAttach. The adapter and history are set in onCreate and the view in
     * onViewCreated.
     */
    private lateinit var callback: Callback
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: GameHistoryAdapter
    private lateinit var gamesHistory: GamesHistory
    private lateinit var gamesList: MutableList<GameData>

    abstract fun getGuiHandler(): StaticHandler // to be overridden in derived classes
    abstract fun getMode(): GameData.Mode // to be overridden in derived classes

    override val layoutResource = R.layout.fragment_history

    override fun handleServiceMessage(msg: Message) {
        when (msg.what) {
            // pgn of a new game has been entered
            119 -> addGame(msg.obj as String)
            // got result of deleting game
            120 -> deleteGame(msg.obj as Int)
        }
        // Super runs for every message, including the two handled above.
        super.handleServiceMessage(msg)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context !is Callback) {
            throw Exception("Wrong context")
        }
        callback = context
    }

    /* fragment lifecycle */

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        setHasOptionsMenu(true)

        // load games from local db
        val context = requireContext()
        gamesHistory = GamesHistory.getInstance(GamesDb(context))
        // filterTo builds a separate list holding only this mode's games, newest first. Adds and
        // deletes must update both gamesHistory and this list.
        gamesList = gamesHistory.getGamesSet().sortedByDescending { it.date }.filterTo(mutableListOf()) { it.mode == getMode() }
        // The adapter holds this same list, so every change to it needs a matching notify call.
        adapter = GameHistoryAdapter(gamesList, this)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // fill the list of games
        recyclerView = view.findViewById(R.id.activity_history_recycler)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        recyclerView.setHasFixedSize(false)
    }

    override fun onAnalyseGame(index: Int) {
        // pass pgn of the selected game to the activity for analysis
        callback.requestAnalysis(gamesList[index].pgn)
    }

    override fun onShareGame(index: Int) {
        // navigate to share intent
        val context = requireContext()
        ShareUtils.sharePlainText(context, gamesList[index].pgn)
    }

    override fun onDeleteGame(index: Int) {
        // request to delete the game
        showDialogEx("dialog_delete_pgn", bundleOf(
            "key_game_delete_index" to index,
            "key_game_delete_pgn" to gamesList[index].pgn
        ))
    }

    /* menu */

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // set menu resource into options menu
        inflater.inflate(R.menu.history_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // handle add item to the list
        if (item.itemId == R.id.action_add) {
            showDialogEx("dialog_add_pgn")
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /* dialogs */

    override fun onCreateDialogEx(tag: String, args: Bundle?): DialogFragment? {
        // dialog to add new pgn to the list
        if (tag == "dialog_add_pgn") {
            return AddPgnDialog().setDialogResult(getGuiHandler())
        }
        // dialog to delete pgn from the list
        if (tag == "dialog_delete_pgn") {
            // Args are always set for this tag by onDeleteGame. The !! throws if they are missing.
            val index = args!!.getInt("key_game_delete_index")
            val pgn = args.getString("key_game_delete_pgn")
            return DeletePgnDialog.getInstance(index, pgn!!).setDialogResult(getGuiHandler())
        }

        return super.onCreateDialogEx(tag, args)
    }

    /* fragment lifecycle */

    override fun onPause() {
        // fragment is hidden, remove instance from the handler
        getGuiHandler().dropCallback(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // add current fragment as callback to the handler
        getGuiHandler().setCallback(this)
    }

    /* private members */

    private fun addGame(pgn: String) {
        // create new game and add it at the top of the list
        val newGame = GameData(System.currentTimeMillis(), pgn, getMode())
        gamesHistory.addGame(newGame)
        gamesList.add(0, newGame)
        adapter.notifyItemInserted(0)
        // Notify comes before the scroll so position 0 already holds the new item.
        recyclerView.scrollToPosition(0)
    }

    private fun deleteGame(index: Int) {
        // Reads the entry before removeAt shifts later items down by one.
        gamesHistory.deleteGame(gamesList[index])
        gamesList.removeAt(index)
        adapter.notifyItemRemoved(index)
        recyclerView.scrollToPosition(0)
    }
}
