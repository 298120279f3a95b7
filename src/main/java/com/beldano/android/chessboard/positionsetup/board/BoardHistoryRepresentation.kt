/*
 * Board model with an undo/redo list of FEN strings capped at 100 entries, where mIndex marks the
 * position on screen. addToHistory drops any redo entries, appends the current FEN and notifies
 * the callback. Stepping back or forward only moves mIndex and reloads through super.loadFen, so
 * the callback hears about real edits and not history navigation. The list and the index are
 * stored in the bundle with the base state and restored together.
 */
package com.beldano.android.chessboard.positionsetup.board

import android.os.Bundle

import java.io.Serializable
import java.util.LinkedList

class BoardHistoryRepresentation(callback: Callback) : BoardRepresentation(), Serializable {
    private val mHistory = LinkedList<String>()
    private var mIndex = -1
    private val mCallback: Callback

    interface Callback {
        /**
         * Used to be able to distinguish between a move undo/redo and an actual change of position
         * @param fen actual fen
         */
        fun onFenChanged(fen: String)
    }

    /**
     * Pushes the current FEN to the callback without recording it in history.
     */
    fun onFenChanged() {
        mCallback.onFenChanged(fen)
    }

    /**
     * Example: history [A,B,C] with index 1 after one undo and a new FEN D removes C, giving
     * [A,B,D] with index 2. A FEN equal to the entry at the index is neither added nor reported.
     */
    fun addToHistory() {
        checkPassant()
        val fen = fen
        if (!mHistory.isEmpty()) {
            if (mIndex != -1) {
                val last = mHistory[mIndex]
                if (fen == last) {
                    // optimization
                    return
                }
            }
        }
        while (mIndex + 1 < mHistory.size) {
            // sometimes the index is set to position that is not the latest
            mHistory.removeLast()
        }
        mHistory.add(fen)
        // Drops the oldest entries, so undo cannot go back more than 100 positions.
        while (mHistory.size > HISTORY_MAX_SIZE) {
            mHistory.removeFirst()
        }
        mIndex = mHistory.size - 1
        mCallback.onFenChanged(fen)
    }

    fun loadPreviousFromHistory() {
        // Index 0 is the oldest kept position, so undo stops there.
        if (mIndex > 0) {
            mIndex--
            super.loadFen(mHistory[mIndex])
        }
    }

    fun loadNextFromHistory() {
        if (mIndex < mHistory.size - 1) {
            mIndex++
            super.loadFen(mHistory[mIndex])
        }
    }

    fun clearHistory() {
        // With index -1 the next addToHistory skips the duplicate check and just appends.
        mIndex = -1
        mHistory.clear()
    }

    override fun saveInstanceState(bundle: Bundle) {
        super.saveInstanceState(bundle)
        bundle.putSerializable("History", mHistory)
        bundle.putInt("Position", mIndex)
    }

    @Suppress("UNCHECKED_CAST")
    override fun restoreInstanceState(bundle: Bundle?) {
        super.restoreInstanceState(bundle)
        if (bundle != null) {
            mIndex = bundle.getInt("Position")
            mHistory.addAll(bundle.getSerializable("History") as List<String>)
            // An index of -1, saved while history was empty, skips reloading a position.
            if (mIndex in 0..mHistory.size) {
                super.loadFen(mHistory[mIndex])
            }
        }
    }

    companion object {
        private const val HISTORY_MAX_SIZE = 100
    }

    init {
        mCallback = callback
    }
}
