/*
 * Shows a position-check fragment and hands its result back to the caller or on to engine
 * analysis. IntentBuilder packs four required settings into a FragmentParams bundle under
 * "key_position_check_mode". onCreate reads that bundle and passes it to PositionCheckFragment as
 * its arguments; if the bundle is absent, it reports an error and closes. The fragment then calls
 * requestStart, which returns the FEN and rotation count to the caller with RESULT_OK and closes.
 * It can instead call requestAnalysis, which opens EngineActivity on the position and keeps this
 * screen open.
 */
package com.zalvezo.android.chessvision.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.zalvezo.android.chessvision.R
import com.zalvezo.android.chessvision.ui.fragment.PositionCheckFragment
import com.zalvezo.gametrack.ui.fragment.BasePositionCheckFragment
import com.beldano.android.chessboard.utils.ChessUtils
import com.beldano.gamer.Game
import com.google.firebase.crashlytics.FirebaseCrashlytics

class PositionCheckActivity : VisionCommonActivity(), BasePositionCheckFragment.Callback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_position_check)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.title = getString(R.string.preview_title)
            actionBar.setDisplayHomeAsUpEnabled(true)
        } else {
            // A missing action bar is only reported; the screen still opens without a title.
            FirebaseCrashlytics.getInstance().recordException(Exception("No toolbar found"))
        }

        // This key must match the one IntentBuilder.build writes.
        val previewBundle = intent.getBundleExtra("key_position_check_mode")
        if (previewBundle != null) {
            // A recreated activity keeps the fragment restored with the user's edits.
            if (savedInstanceState == null) supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, PositionCheckFragment().apply {
                    arguments = previewBundle
                })
                .commit()
        } else {
            // Without arguments the fragment cannot be configured, so the error is recorded and
            // the activity closes.
            val exception = Exception("No intent found")
            FirebaseCrashlytics.getInstance().recordException(exception)
            exception.printStackTrace()
            finish()
        }
    }

    override fun requestStart(fen: String, rotations: Int) {
        val intent = Intent().apply {
            putExtra("key_fen", fen)
            putExtra("key_rotations", rotations)
        }
        // The caller reads "key_fen" and "key_rotations" from the result intent.
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun requestAnalysis(fen: String) {
        val analysisActivityIntent = Intent(this, EngineActivity::class.java)
        // The FEN is loaded into a Game and turned into PGN because the analysis bundle is built
        // from PGN.
        val game = Game()
        game.loadFen(fen)
        val pgn = game.formPgn()
        analysisActivityIntent.putExtras(ChessUtils.formEngineAnalysisBundle(pgn, false))
        // This activity is not finished, so Back returns to the position check.
        startActivity(analysisActivityIntent)
    }

    /**
     * Each setter returns the builder for chaining, and all four must be called before build.
     */
    class IntentBuilder(private val context: Context) {
        private var reportEnabled: Boolean? = null
        private var mode: BasePositionCheckFragment.Mode? = null
        private var fen: String? = null
        private var enableAllRoque: Boolean? = null

        fun setEnableReport(value: Boolean) = this.apply { reportEnabled = value }
        fun setMode(value: BasePositionCheckFragment.Mode) = this.apply { mode = value }
        fun setFen(value: String) = this.apply { fen = value }
        fun setEnableAllRoque(value: Boolean) = this.apply { enableAllRoque = value }

        @Throws(Exception::class)
        fun build(): Intent {
            if (!allValuesSet()) {
                throw Exception("Not all values set")
            }

            return Intent(context, PositionCheckActivity::class.java).also {
                it.putExtra(
                    "key_position_check_mode", PositionCheckFragment.FragmentParams(
                        reportEnabled!!,
                        mode!!,
                        fen!!,
                        enableAllRoque!!
                    ).toBundle()
                )
            }
        }

        private fun allValuesSet() = fen != null && reportEnabled != null &&
                mode != null && enableAllRoque != null
    }
}
