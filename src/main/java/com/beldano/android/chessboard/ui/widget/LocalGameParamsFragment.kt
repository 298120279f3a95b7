package com.beldano.android.chessboard.ui.widget

import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.beldano.android.chessboardlibrary.R
import com.beldano.android.ui.FragmentEx

/**
 * Player names for a game over the board, read by ui.LocalGameFragment.setLocalGameInfo.
 */
class LocalGameParamsFragment : FragmentEx() {

    override val layoutResource: Int = R.layout.fragment_local_game_params

    private lateinit var whiteName: EditText
    private lateinit var blackName: EditText

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        whiteName = view.findViewById(R.id.local_game_params_white)
        blackName = view.findViewById(R.id.local_game_params_black)
    }

    val params: Bundle
        get() = Bundle().apply {
            // A blank name is left out, so the player stays unnamed.
            putString("key_white_name", whiteName.text.toString().trim().ifEmpty { null })
            putString("key_black_name", blackName.text.toString().trim().ifEmpty { null })
        }
}
