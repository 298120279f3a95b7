/*
 * Engine-driven chess board fragment that exposes its game to the host through IChessGame and
 * forwards board events to the host callback. onAttach requires the host to implement
 * IEngineChessFragment.Callback. onLoadView turns off board interaction, wires the fix position,
 * move back and hide buttons to that callback, and then reports that the fragment is ready. Moves
 * that are not user moves are passed to onEngineDoneMove before the base class handles them, and a
 * finished game goes to onGameFinished instead of showing a dialog.
 */
package com.zalvezo.gametrack.ui.fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import com.zalvezo.gametrack.R
import com.beldano.android.chessboard.ui.ChessBoardFragment
import com.beldano.android.chessboard.ui.EngineFragment
import com.beldano.gamer.Move
import com.google.android.material.button.MaterialButton

class EngineGameFragment : EngineFragment(), IChessGame {

    interface IEngineChessFragment {
        interface Callback : IChessFragment.Callback, EngineFragment.EngineFragmentCallback {
            fun onEngineDoneMove(move: Move)
        }
    }

    lateinit var callback: IEngineChessFragment.Callback

    override val layoutResource = R.layout.fragment_engine_game

    override fun applyMove(move: Move) {
        doMove(move)
    }

    override val pgn: String
        get() = mGame.formPgn()

    override val fen: String
        get() = mGame.fen

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context !is IEngineChessFragment.Callback)
            throw Exception("EngineWidgetFragment attached without callback")
        callback = context
    }

    override fun onLoadView(view: View, savedState: Bundle?) {
        super.onLoadView(view, savedState)
        // Interaction is off before onFragmentReady fires, so the host gets a board it drives
        // through applyMove and dropLastMove.
        setInteractionEnabled(false)
        findButtons(view)
        callback.onFragmentReady()
    }

    private fun findButtons(view: View) {
        view.findViewById<MaterialButton>(R.id.button_fix_position)
            .setOnClickListener { callback.fixPosition() }

        view.findViewById<MaterialButton>(R.id.button_move_back)
            .setOnClickListener { callback.takeMoveBack() }

        view.findViewById<MaterialButton>(R.id.button_hide)
            .setOnClickListener { callback.hideFragment() }

    }

    override fun moveMade(move: Move) {
        if (!isUserMove) //user move, nothing have to do. In another case - its engine move
            callback.onEngineDoneMove(move)

        super.moveMade(move)
    }

    /**
     * Replaces the base class dialog by handing the stop reason to the host.
     */
    override fun showStopGameDialog(stopCase: String) {
        callback.onGameFinished(stopCase)
    }

    override fun dropLastMove() {
        cancelMove()
    }


    /**
     * After the base setup, the horizontal scrollbar is hidden and the notation's game start is
     * replaced with an empty string.
     */
    override fun setNotation(savedState: Bundle?, options: ChessBoardFragment.NotationOptions) {
        super.setNotation(savedState, options)
        mNotation.isHorizontalScrollBarEnabled = false
        mNotation.gameReplaceStart("")
    }

    override fun onNotationInitialized() {
        super.onNotationInitialized()
        mNotation.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        mNotation.setBackgroundColor(Color.TRANSPARENT)
    }

}
