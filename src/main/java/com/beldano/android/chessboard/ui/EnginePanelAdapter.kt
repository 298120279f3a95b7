/*
 * Shows chess-engine analysis as a list of rows, one per slot in a fixed pool of EngineLineData
 * objects. The pool is created once with lineCount slots, and visibleLines decides how many rows
 * the RecyclerView shows. Analysis results or a shared status text are written into the slots, and
 * every change triggers a full refresh. Each row shows a score, a line of text and a move button,
 * and taps on a row go to the Callback.
 */
package com.beldano.android.chessboard.ui

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.beldano.android.chessboard.engine.AnalysisResult
import com.beldano.android.chessboard.ui.widget.EngineLineData
import com.beldano.android.chessboardlibrary.R
import com.beldano.gamer.Game
import com.beldano.gamer.PlayerColor

@SuppressLint("NotifyDataSetChanged")
class EnginePanelAdapter(
    private val callback: Callback,
    lineCount: Int,
) : RecyclerView.Adapter<EnginePanelAdapter.LineViewHolder>() {

    /**
     * The slots are created once and reused for every update, never replaced, so rows past
     * visibleLines keep their old data while hidden.
     */
    private val engineLines = List(lineCount) { EngineLineData() }
    /**
     * Starts at 0, so the list is empty until changeVisibleLines is called.
     */
    private var visibleLines = 0

    fun changeVisibleLines(visibleLines: Int) {
        this.visibleLines = visibleLines
        notifyDataSetChanged()
    }

    fun setLines(str: String) {
        // Every slot gets the same text, including hidden ones, so rows revealed later show it
        // too.
        engineLines.forEach { el -> el.overrideLine(str) }
        notifyDataSetChanged()
    }

    fun addResult(result: AnalysisResult, playerColor: PlayerColor) {
        // Only the first min(linesCount, visibleLines) slots are updated. For example, 5 result
        // lines with 3 visible rows fills slots 0–2, while 2 result lines with 3 visible rows
        // leaves slot 2 with its previous content.
        engineLines.take(minOf(result.linesCount, visibleLines))
            .forEachIndexed { index, engineLine -> engineLine.addResult(result.request.fen, result[index], playerColor) }

        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LineViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_engine_line, parent, false)

        return LineViewHolder(itemView, callback)
    }

    override fun onBindViewHolder(holder: LineViewHolder, position: Int) = holder.run {
        bind(engineLines[position])
    }

    override fun getItemCount(): Int = visibleLines

    class LineViewHolder(view: View, private val callback: Callback) : RecyclerView.ViewHolder(view) {
        private val engineScore: TextView = view.findViewById(R.id.engine_line_score)
        private val engineStateView: TextView = view.findViewById(R.id.engine_line_result)
        private val moveButton: View = view.findViewById(R.id.engine_line_move)

        fun bind(line: EngineLineData) {
            // Recycled holders get new listeners on every bind. The lambdas capture the slot
            // object, so game and engineFullLine are read at tap time.
            moveButton.setOnClickListener { callback.onMovePressed(line.game) }
            engineStateView.setOnClickListener { callback.onLinePressed(line.engineFullLine) }

            // INVISIBLE rather than GONE keeps the button's space, so rows stay aligned when a
            // slot has no game.
            moveButton.visibility = if (line.game.isEmpty()) View.INVISIBLE else View.VISIBLE
            engineScore.text = line.score
            engineStateView.text = line.line
        }
    }

    /**
     * This interface is used to notify about actions from the Engine Panel.
     */
    interface Callback {
        /**
         * Called when a move button is pressed.
         *
         * @param game the game corresponding to the selected line
         */
        fun onMovePressed(game: Game)

        /**
         * Called when a line is selected.
         *
         * @param line the full engine line of the selected line
         */
        fun onLinePressed(line: String)
    }
}
