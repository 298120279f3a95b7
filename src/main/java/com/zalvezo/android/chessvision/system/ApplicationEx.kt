/*
 * Sets up process-wide services when the app starts. Native GameTrack code is loaded when the
 * instance is built. onCreate then starts debug info and crash reporting, queues start-up work
 * messages and installs chess settings with this app's defaults. It also applies night mode and
 * detects a language, whose code drives both the app locale and the Locale given to VisionTTS, so
 * detection must come before those two calls. Last, it creates the game log notification channel
 * and moves any game history left in shared preferences into the GamesDb-backed history.
 */
package com.zalvezo.android.chessvision.system

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.zalvezo.android.chessvision.R
import com.zalvezo.android.chessvision.sound.VisionMoveAudio
import com.zalvezo.android.chessvision.sound.VisionTTS
import com.zalvezo.android.chessvision.utils.logging.GameTrackWorkManager
import com.zalvezo.gametrack.utils.gamehistory.GameData
import com.zalvezo.gametrack.utils.gamehistory.GamesDb
import com.zalvezo.gametrack.utils.gamehistory.GamesHistory
import com.beldano.android.DebugInfo
import com.beldano.android.chessboard.utils.ChessSettings
import com.beldano.android.chessboard.utils.ChessSettingsManager
import com.beldano.android.chessboard.utils.ChessUtils
import com.beldano.android.utils.LocaleUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.LinkedList
import java.util.Locale

@Suppress("unused")
class ApplicationEx : Application() {
    init {
        // Runs when the instance is constructed, before onCreate, so the native library is loaded
        // before any service below is set up.
        System.loadLibrary("GameTrack")
    }

    override fun onCreate() {
        super.onCreate()

        // initialize debug info and crashlytics
        DebugInfo.init(this)
        FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled = true

        // send start-up messages to the work manager
        GameTrackWorkManager.sendMessage(this, 19)
        GameTrackWorkManager.sendMessage(this, 1)

        // install settings manager
        ChessSettingsManager.init(this, VisionChessSettings())

        // apply selected theme
        ChessUtils.applyNightMode(this)

        // detect language
        val languages = resources.getStringArray(R.array.preference_language_codes)
        // The same detected code feeds setLocale here and the TTS Locale below, so the interface
        // and speech use one language.
        val lang = ChessUtils.detectLanguage(this, languages)
        LocaleUtils.setLocale(applicationContext, lang)

        // initialize sound module
        VisionMoveAudio.init(this)

        // initialize text-to-speech module
        VisionTTS.init(this, Locale(lang))

        // create notification channel for game log
        createGameLogChannel()

        // move game history from preferences to the database
        migrateDatabase_v1_v2()
    }

    /* Creates notification channel for game log */
    private fun createGameLogChannel() {
        // Notification channels exist only from API 26 (O); on older versions nothing is created.
        // Notifications meant for this channel must post with the same id "game_log".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = getString(R.string.game_log_channel)
            val notificationChannel = NotificationChannel("game_log", name, NotificationManager.IMPORTANCE_DEFAULT)
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    /* Migrates Local Database v1 to v2 */
    private fun migrateDatabase_v1_v2() {
        val database = GamesDb(this)
        val history = GamesHistory.getInstance(database)
        val sp = getSharedPreferences(getString(R.string.pref_key_game_history), MODE_PRIVATE)
        val games: Map<String, *> = sp.all
        // Each key must parse as a Long game id and each value must be a String. Otherwise toLong
        // or the cast throws and onCreate fails partway.
        if (games.isNotEmpty()) {
            // Keys are gathered first and removed only after every game is added. If a game fails
            // mid-loop, the preferences stay unchanged.
            val processing = LinkedList<String>()
            for ((key, value) in games) {
                history.addGame(GameData(key.toLong(), value as String, GameData.Mode.Local))
                processing.add(key)
            }

            val edit = sp.edit()
            for (it in processing)
                edit.remove(it)
            // commit writes synchronously, so the entries are gone before onCreate returns. Later
            // launches then find an empty map and skip migration.
            edit.commit()
        }
    }

    /**
     * Passed to ChessSettingsManager.init, it overrides the default board theme (returned as 1)
     * and shows coordinates by default.
     */
    private class VisionChessSettings : ChessSettings() {
        override fun getDefaultBoardTheme(): Int {
            return 1
        }

        override fun getDefaultShowCoordinates(): Boolean {
            return true
        }
    }
}
