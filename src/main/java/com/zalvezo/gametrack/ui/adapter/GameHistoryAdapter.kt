/*
 * Binds saved games to history rows, each showing a board image, a formatted date and the last
 * line of the game's PGN. The image comes from a single Game held in the companion object:
 * imageFromPgn loads the PGN into it, reads its FEN, draws a 512-pixel bitmap and then replaces it
 * with a fresh Game. Taps on analyse, share and delete go to the Callback as the row's current
 * adapter position, which the owner maps back into its own list.
 */
package com.zalvezo.gametrack.ui.adapter

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalvezo.gametrack.R
import com.zalvezo.gametrack.utils.Utils
import com.zalvezo.gametrack.utils.gamehistory.GameData
import com.beldano.gamer.Game
import com.google.firebase.crashlytics.FirebaseCrashlytics

class GameHistoryAdapter(
    private val dataList: List<GameData>,
    private val callback: Callback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * Shared by every adapter instance and replaced after each image, so no load starts from
         * an earlier game's state.
         */
        private var game = Game()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false)
        return HistoryHolder(view)
    }

    override fun getItemCount(): Int = dataList.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val data = dataList[position]
        val historyHolder = holder as HistoryHolder
        // The callback gets the holder's current position: rows added or removed above it move
        // it without binding it again.
        historyHolder.analyseButton.setOnClickListener { callback.onAnalyseGame(holder.bindingAdapterPosition) }
        historyHolder.share.setOnClickListener { callback.onShareGame(holder.bindingAdapterPosition) }
        historyHolder.delete.setOnClickListener { callback.onDeleteGame(holder.bindingAdapterPosition) }
        // The bitmap is built on every bind, on the calling thread, so fast scrolling redraws each
        // row that comes back into view.
        historyHolder.image.setImageBitmap(imageFromPgn(data.pgn, 0, historyHolder.root.context))
        historyHolder.image.clipToOutline = true
        historyHolder.id.text = historyHolder.root.context.getString(R.string.history_activity_game_date, Utils.millisecondsToDate(data.date))
        // Only the text after the last newline is shown: "a\nb" shows "b", a PGN with no newline
        // shows whole, and one ending in "\n" shows an empty string.
        historyHolder.pgn.text = data.pgn.split("\n").last()
    }

    /**
     * Locks on this adapter so that its own calls cannot interleave their load, read and reset of
     * the shared game.
     */
    @Synchronized
    private fun imageFromPgn(pgn: String, index: Int, context: Context): Bitmap {
        try {
            game.loadPgn(pgn)
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            // Unparsable PGN: draw the starting position instead
            val fen = Game().fen
            val bitmap = Utils.createBitmap(512, fen, context)
            // Replaces the game even after a failed load, so a half-loaded state is not carried
            // into the next row.
            game = Game()
            return bitmap
        }
        val fen = game.fen
        // The FEN is read before the reset in also, so the bitmap reflects the loaded game.
        return Utils.createBitmap(512, fen, context).also {
            game = Game()
        }
    }

    /**
     * Positions come from bindingAdapterPosition, which is RecyclerView.NO_POSITION (-1) if the
     * row was removed before the tap reached the callback.
     */
    interface Callback {
        fun onAnalyseGame(position: Int)

        fun onShareGame(position: Int)

        fun onDeleteGame(position: Int)
    }

    private class HistoryHolder internal constructor(view: View) : RecyclerView.ViewHolder(view) {

        val id: TextView = view.findViewById(R.id.item_history_id)
        val analyseButton: Button = view.findViewById(R.id.item_history_analyse)
        val image: ImageView = view.findViewById(R.id.item_history_position)
        val root: View = view.findViewById(R.id.item_history_root)
        val pgn: TextView = view.findViewById(R.id.item_history_pgn)
        val share: View = view.findViewById(R.id.item_history_share)
        val delete: View = view.findViewById(R.id.item_history_delete)
    }
}
