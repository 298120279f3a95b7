/*
 * Drives the settings screen through its list preference dialogs and checks that each choice
 * reaches the part of the app that reads it: board theme, notation, night mode, and language
 * together with text-to-speech. pick clicks a preference, then clicks an entry of the dialog it
 * opens, idling after each step. The @After reset restores the night mode, notation table and
 * default locale, which are JVM-wide and would otherwise carry over into later tests.
 */
package com.zalvezo.android.chessvision.ui.activity

import android.app.Application
import android.graphics.BitmapFactory
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.Preference
import com.beldano.android.chessboard.BoardFactory
import com.beldano.android.chessboard.ChessBoardPreferences
import com.beldano.android.chessboard.utils.ChessSettings
import com.beldano.android.chessboard.utils.ChessSettingsManager
import com.beldano.android.chessboard.utils.ChessUtils
import com.beldano.gamer.Game
import com.zalvezo.android.chessvision.R
import com.zalvezo.android.chessvision.sound.VisionTTS
import com.zalvezo.android.chessvision.ui.activity.cameratrack.CameraScreens
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Picks entry [index] of the list preference [key] of the settings screen, as a user does. */
    private fun SettingsActivity.pick(key: Int, index: Int) {
        // The screen is expected to hold exactly one fragment, the preference fragment; preference
        // keys are string resources and are resolved here.
        supportFragmentManager.fragments.single().let { it as androidx.preference.PreferenceFragmentCompat }
            .findPreference<Preference>(getString(key))!!.performClick()
        idle()
        // The list preference opens an AlertDialog, and its list view is taken from the latest
        // dialog shown.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // performItemClick needs a row view, so getView builds one for the entry and the dialog's
        // click listener receives the index.
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        idle()
    }

    @After
    fun reset() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        Game.setNationalTable("")
        Locale.setDefault(Locale.US)
    }

    @Test
    fun aStoredBoardThemePastTheListPreviewsTheFirstTheme() {
        ChessSettingsManager.init(app, ChessSettings())
        // Stores theme index 99, which lies past the list; clearing drops any cached factory so
        // that getInstance reads the stored value again.
        ChessBoardPreferences.putBoardPreferences(app, 99)
        BoardFactory.clear()
        val factory = BoardFactory.getInstance(app)
        // The test expects the out-of-range index to preview theme 0; sameAs compares the two
        // 64-pixel bitmaps.
        assertTrue(factory.getCurrentThemePreviewImage(64).sameAs(factory.getThemePreviewImage(0, 64)))
        // Cleared again so that later tests do not reuse a factory built from index 99.
        BoardFactory.clear()
    }

    @Test
    fun boardThemeNotationAndNightModeAreReadBack() {
        CameraScreens.prepare(emptyList())
        // as ApplicationEx starts
        ChessSettingsManager.init(app, ChessSettings())
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

        // Entry 2 is stored as board index 2, and the factory's black square must match the blue
        // theme's raw image.
        settings.pick(R.string.pref_board_board_key, 2)
        assertEquals(2, ChessBoardPreferences.getBoardPreferences(app))
        assertTrue(BoardFactory.getInstance(app).black.sameAs(BitmapFactory.decodeResource(app.resources, R.raw.themes_board_blue_black)))

        settings.pick(R.string.pref_nota_nationalize_key, 2)
        // With notation entry 2 chosen, the main line writes the knight as a figurine instead of
        // the letter N.
        assertEquals("1. ♘f3", Game().apply { loadPgn("1. Nf3") }.formPgnMainLine(0, true))

        // AppCompat would also recreate the activities earlier tests left in this JVM
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
            .get(null) as MutableCollection<*>).clear()
        // Entry 1 turns night mode on, and a newly built activity must see it.
        settings.pick(R.string.pref_common_night_mode_key, 1)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertTrue(ChessUtils.isNightModeOn(Robolectric.buildActivity(AboutActivity::class.java).setup().get()))
        // the next start applies the stored mode
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        // applyNightMode must bring back the stored choice, overriding the NO set just before.
        ChessUtils.applyNightMode(app)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun newLanguageRestartsMainInItAndSpeechFollows() {
        CameraScreens.prepare(emptyList())
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY)
        // Main is paused while settings are open, as when the user leaves it for the settings
        // screen.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.pause()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val codes = app.resources.getStringArray(R.array.preference_language_codes)
        // The entry index is looked up in the codes array, so the test does not depend on the
        // order of the list.
        settings.pick(R.string.pref_common_language_key, codes.indexOf("de"))
        assertTrue(settings.isFinishing)
        // Changing the language finishes the settings screen and starts it again.
        assertEquals(SettingsActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)

        // On resume, main sees the new language, finishes itself and starts a fresh MainActivity.
        main.resume()
        assertTrue(main.get().isFinishing)
        val restarted = Robolectric.buildActivity(MainActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup().get()
        // The restarted main's resources use the new language.
        assertEquals("de", restarted.resources.configuration.locales[0].language)
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The restarted main has created a TextToSpeech, and reporting a successful init lets the
        // speech language be set to German.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("de", shadowOf(tts).currentLanguage.language)
    }

    @Test
    fun newLanguageStopsTheOldSpeechAndSpeaksWhereTheDeviceHasTheLanguageAsAWhole() {
        CameraScreens.prepare(emptyList())
        // Only the country-less GERMAN locale is available, so speech must accept a match on
        // language alone.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN)
        // as ApplicationEx starts
        VisionTTS.init(app, Locale.ENGLISH)
        val english = ShadowTextToSpeech.getLastTextToSpeechInstance()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.pick(R.string.pref_common_language_key, app.resources.getStringArray(R.array.preference_language_codes).indexOf("de"))
        // The English engine created at init is shut down once the language changes.
        assertTrue(shadowOf(english).isShutdown)

        val german = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(german).onInitListener.onInit(TextToSpeech.SUCCESS)
        // synthesize returns true, and the text goes to the German instance's synthesizeToFile.
        assertTrue(VisionTTS.synthesize("e2 e4", {}))
        assertEquals("e2 e4", shadowOf(german).lastSynthesizeToFileText)
    }
}
