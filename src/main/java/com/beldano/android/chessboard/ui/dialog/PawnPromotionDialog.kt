/*
 * Lists the four promotion pieces as chess symbols in the mover's colour. It sets the chosen piece
 * on the move taken from the arguments and posts it as message 1001 to the board state found by
 * "board_id"; a cancel posts 1002 instead. The caller builds the whole argument bundle for
 * newInstance, with "black_to_move", "show_auto", "promotion_move" and "board_id".
 */
package com.beldano.android.chessboard.ui.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.beldano.android.chessboard.ChessBoardPreferences
import com.beldano.android.chessboard.ui.ChessBoardFragment
import com.beldano.android.chessboardlibrary.R
import com.beldano.gamer.Move

/**
 * Asks for the promotion piece, then sends the move to the board whose state id it was given;
 * cancelling has the board drawn again without the move.
 */
class PawnPromotionDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // Queen, rook, bishop and knight: promotion pieces 5 down to 2.
        val pieces = if (args.getBoolean("black_to_move")) "♛♜♝♞" else "♕♖♗♘"
        // The list position maps to a piece: the first entry gives 5 - 0 = 5, the last gives 5 - 3
        // = 2.
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(R.string.promotion_title)
            .setItems(pieces.map { it.toString() }.toTypedArray()) { _, which -> promote(5 - which) }
        if (args.getBoolean("show_auto")) {
            // Turns auto-promotion on in the preferences, then promotes to a queen, piece 5.
            builder.setNeutralButton(R.string.promotion_auto) { _, _ ->
                ChessBoardPreferences.putAutoPromote(requireContext(), true)
                promote(5)
            }
        }
        return builder.create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        ChessBoardFragment.getState(requireArguments().getString("board_id"))?.post(1002, null)
    }

    private fun promote(piece: Int) {
        val args = requireArguments()
        @Suppress("DEPRECATION")
        val move = args.getSerializable("promotion_move") as Move
        move.PromotionPiece = piece.toByte()
        // Nothing is posted when no board state is registered under the id.
        ChessBoardFragment.getState(args.getString("board_id"))?.post(1001, move)
    }

    companion object {
        @JvmStatic
        fun newInstance(args: Bundle): PawnPromotionDialog {
            val dialog = PawnPromotionDialog()
            dialog.arguments = args
            return dialog
        }
    }
}
