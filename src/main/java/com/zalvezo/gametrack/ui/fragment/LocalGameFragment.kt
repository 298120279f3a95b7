/*
 * Adapts the library's local game fragment so a hosting activity can drive the board. The host
 * must implement IChessFragment.Callback, which onAttach checks. That callback receives button
 * presses, the ready signal and game-end events. The IChessGame members forward moves and
 * take-backs to the base class and read PGN and FEN from its mGame. Board touches are disabled
 * once the view loads, so moves are expected from the activity through applyMove.
 */
package com.zalvezo.gametrack.ui.fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import com.zalvezo.gametrack.R
import com.beldano.android.chessboard.ui.ChessBoardFragment
import com.beldano.gamer.Game
import com.beldano.gamer.Move
import com.google.android.material.button.MaterialButton

/**
 * Extends the [com.beldano.android.chessboard.ui.LocalGameFragment] by additional helper functions for easier communication with the hosting activity.
 */
open class LocalGameFragment : com.beldano.android.chessboard.ui.LocalGameFragment(), IChessGame {
    /**
     * Assigned in onAttach; any use before attachment throws because it is lateinit.
     */
    lateinit var callback: IChessFragment.Callback

    override val layoutResource = R.layout.fragment_local_game

    override fun dropLastMove() {
        takeBack()
    }

    override fun applyMove(move: Move) {
        doMove(move)
    }

    override val pgn: String
        get() = mGame.formPgn()

    override val fen: String
        get() = mGame.fen

    fun startLocalGame(args: Bundle, fen: String) {
        // load the game
        val game = Game()
        game.loadFen(fen)
        // The FEN is parsed into a temporary Game and re-exported as PGN, because loadGame is fed
        // PGN text.
        loadGame(game.formPgn())
        setLocalGameInfo(args)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast when the host lacks the callback, instead of crashing later on a button
        // press.
        if (context !is IChessFragment.Callback) {
            throw Exception("BoardWidgetFragment attached without callback")
        }
        callback = context
    }

    override fun onLoadView(view: View, savedState: Bundle?) {
        super.onLoadView(view, savedState)
        // disable interaction
        setInteractionEnabled(false)
        setPlayers(null, null, null, null)
        findButtons(view)
        // Called last, after interaction is disabled and the buttons are wired, so the activity
        // sees a fully set-up fragment.
        callback.onFragmentReady()
    }

    private fun findButtons(view: View) {
        // set callbacks for buttons
        view.findViewById<MaterialButton>(R.id.button_fix_position).setOnClickListener {
            callback.fixPosition()
        }
        view.findViewById<MaterialButton>(R.id.button_move_back).setOnClickListener {
            callback.takeMoveBack()
        }
        view.findViewById<MaterialButton>(R.id.button_hide).setOnClickListener {
            callback.hideFragment()
        }
    }

    override fun showStopGameDialog(stopCase: String) {
        // Shows no dialog here; the stop case is handed to the activity instead.
        callback.onGameFinished(stopCase)
    }

    override fun setNotation(
            args: Bundle?,
            options: ChessBoardFragment.NotationOptions?) {
        super.setNotation(args, options)
        // adjust notation parameters
        mNotation.isHorizontalScrollBarEnabled = false
        mNotation.gameReplaceStart("")
    }

    override fun onNotationInitialized() {
        super.onNotationInitialized()
        // make notation view transparent
        mNotation.setBackgroundColor(Color.TRANSPARENT)
        mNotation.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }
}
