/*
 * Lets the user pick a side and a difficulty level for a game against the engine, restoring both
 * from preferences when the view is created and saving them in onDestroy. The params property
 * reads the current widgets and turns the level into engine depth, time and Elo, returning the
 * bundle built by ChessUtils.formEngineBundle. It needs onViewCreated to have run first, since
 * both it and onDestroy read lateinit views.
 */
package com.beldano.android.chessboard.ui.widget

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.edit
import com.beldano.android.Preferences
import com.beldano.android.chessboard.utils.ChessUtils
import com.beldano.android.chessboardlibrary.R
import com.beldano.android.ui.FragmentEx
import com.beldano.gamer.PlayerColor
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.slider.Slider
import kotlin.random.Random

class EngineParamsFragment : FragmentEx() {
    companion object {}

    override val layoutResource: Int = R.layout.fragment_engine_params

    private lateinit var sideGroup: MaterialButtonToggleGroup
    private lateinit var difficulty: Slider
    private lateinit var difficultyValue: TextView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        difficulty = view.findViewById(R.id.engine_params_difficulty_bar)
        difficultyValue = view.findViewById(R.id.engine_params_difficulty_value)
        // Keeps the label in step with the slider as the user drags; the restore step below also
        // sets the text directly.
        difficulty.addOnChangeListener { _, value, _ ->
            difficultyValue.text = value.toInt().toString()
        }

        val context = requireContext()

        // Restore saved engine level and user side
        getEngineGameLevel(context).let {
            difficulty.value = it.toFloat()
            difficultyValue.text = it.toString()
        }
        sideGroup = view.findViewById(R.id.engine_params_side)
        // Stored side codes are 0 for white, 1 for black and anything else for random; the default
        // 2 picks random.
        sideGroup.check(when (getUserSide(context)) {
            0 -> R.id.white_side
            1 -> R.id.black_side
            else -> R.id.random_side
        })
    }

    /**
     * Each read recomputes the bundle, so with the random side the color may differ between reads.
     */
    val params: Bundle
        get() {
        // Get user color
        val userColor = when (sideGroup.checkedButtonId) {
            R.id.white_side -> PlayerColor.white
            R.id.black_side -> PlayerColor.black
            else -> if (Random(System.currentTimeMillis()).nextInt() % 2 == 0) {
                PlayerColor.white
            } else {
                PlayerColor.black
            }
        }

        // Get engine parameters: time, depth and elo
        val p = when (difficulty.value.toInt()) {
            1 -> Params(depth = 1, time = 200, elo = 800)
            2 -> Params(depth = 2, time = 400, elo = 1000)
            3 -> Params(depth = 3, time = 600, elo = 1200)
            4 -> Params(depth = 4, time = 800, elo = 1400)
            5 -> Params(depth = 5, time = 1000, elo = 1600)
            6 -> Params(depth = 6, time = 1200, elo = 1800)
            7 -> Params(depth = 7, time = 1500, elo = 2000)
            8 -> Params(depth = 8, time = 1800, elo = 2200)
            9 -> Params(depth = 10, time = 2100, elo = 2500)
            10 -> Params(depth = 16, time = 3000, elo = 2800)
            else -> Params(depth = 5, time = 1000, elo = 1600)
        }

        // Games started from these parameters are always endless: play mode that is not strict.
        return ChessUtils.formEngineBundle(
            playSide = userColor, playMode = true,
            engineElo = p.elo, engineTime = p.time, engineDepth = p.depth
        )
    }

    // Save user's selected side
    private fun putUserSide(context: Context, value: Int) {
        val pref = Preferences.getPreferences(context)
        pref.edit {
            putInt("key_user_side", value)
        }
    }

    private fun getUserSide(context: Context): Int {
        val pref = Preferences.getPreferences(context)
        return pref.getInt("key_user_side", 2)
    }

    // Save user's selected engine level
    private fun putEngineGameLevel(context: Context, value: Int) {
        val pref = Preferences.getPreferences(context)
        pref.edit {
            putInt("key_engine_game_difficulty", value)
        }
    }

    private fun getEngineGameLevel(context: Context): Int {
        val pref = Preferences.getPreferences(context)
        // Level 1 is used until a level has been saved.
        return pref.getInt("key_engine_game_difficulty", 1)
    }

    override fun onDestroy() {
        val context = requireContext()
        // Saves before super.onDestroy while the view fields still hold the last selection; the
        // side codes match those read in onViewCreated.
        putEngineGameLevel(context, difficulty.value.toInt())
        putUserSide(context, when (sideGroup.checkedButtonId) {
            R.id.white_side -> 0
            R.id.black_side -> 1
            else -> 2
        })
        super.onDestroy()
    }

    // Engine time, depth and elo for a difficulty level
    data class Params(
        val time: Int,
        val depth: Int,
        val elo: Int
    )
}
