package com.zalvezo.android.chessvision

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.os.bundleOf
import com.beldano.android.chessboard.utils.ChessUtils
import com.beldano.gamer.Game
import com.beldano.gamer.PlayerColor
import com.zalvezo.android.chessvision.ui.activity.PositionCheckActivity
import com.zalvezo.gametrack.ui.fragment.BasePositionCheckFragment

/** The intent that starts each activity of the manifest, with the extras its caller in the app passes. */
object ScreenIntents {
    const val START_FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"

    /** Class names of the manifest's activities. */
    fun activities(context: Context): List<String> =
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES).activities!!.map { it.name }

    /** [name]: the activity's simple class name. */
    fun intent(context: Context, name: String): Intent {
        val intent = Intent().setClassName(context, activities(context).single { it.endsWith(".$name") })
        return when (name) {
            // MainActivity after a board scan
            "PositionCheckActivity" -> PositionCheckActivity.IntentBuilder(context).setEnableReport(true)
                .setMode(BasePositionCheckFragment.Mode.FOR_ANALYSE).setFen(START_FEN).setEnableAllRoque(false).build()
            // HistoryActivity.requestAnalysis
            "EngineActivity" -> intent.putExtras(ChessUtils.formEngineBundle(Game().formPgn(), 0, false, false, false))
            // MainActivity after the position check: its result and the game params dialog's bundle
            "LocalTrackActivity" -> intent.putExtra("key_fen", START_FEN).putExtra("key_rotations", 0)
                .putExtra("key_local_game_args", bundleOf("key_white_name" to "White", "key_black_name" to "Black"))
            "EngineTrackActivity" -> intent.putExtra("key_fen", START_FEN).putExtra("key_rotations", 0)
                .putExtra("key_engine_game_args", ChessUtils.formEngineBundle(playSide = PlayerColor.white, playMode = true,
                    engineElo = 1600, engineTime = 1000, engineDepth = 5))
            else -> intent
        }
    }
}
