/*
 * Shows the animation-duration and piece-theme preference dialogs over a small preference screen,
 * and checks what they read from and write to shared preferences. show hosts the Host preference
 * fragment in an activity and makes it the dialog's target fragment. This matters because a
 * PreferenceDialogFragmentCompat finds its DialogPreference through that target and the key given
 * to newInstance. show then opens the dialog and drains the looper before handing back the
 * AlertDialog.
 */
package com.beldano.android.chessboard.ui.dialog

import android.app.Application
import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceDialogFragmentCompat
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.beldano.android.Preferences
import com.beldano.android.chessboard.ui.preference.AnimationDurationPreference
import com.beldano.android.chessboard.ui.preference.PieceThemePreference
import com.beldano.android.chessboardlibrary.R
import com.beldano.android.ui.dialogs.PreviewListDialog
import com.google.android.material.slider.Slider
import com.zalvezo.android.chessvision.ui.activity.AboutActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsDialogsTest {

    /**
     * The screen is built in code from an empty attribute set; the keys anim and piece must match
     * the ones passed to newInstance in the tests.
     */
    class Host : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            val attrs = Robolectric.buildAttributeSet().build()
            preferenceScreen = preferenceManager.createPreferenceScreen(requireContext()).apply {
                addPreference(AnimationDurationPreference(context, attrs).apply { key = "anim" })
                addPreference(PieceThemePreference(context, attrs).apply {
                    key = "piece"
                    // Labels and stored values pair by index, so picking item 1 stores "1".
                    entries = arrayOf("Classic", "Modern")
                    entryValues = arrayOf("0", "1")
                })
            }
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun show(dialog: PreferenceDialogFragmentCompat): AlertDialog {
        // The activity only serves as an AppCompat host that has a content container for the
        // fragment.
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val host = Host()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, host).commitNow()
        // The deprecated target-fragment link is how the dialog reaches its preference; without it
        // the dialog has no preference for its key.
        @Suppress("DEPRECATION")
        dialog.setTargetFragment(host, 0)
        (dialog as DialogFragment).show(activity.supportFragmentManager, "d")
        idle()
        // The dialog field is only set once show has run and the looper has been drained.
        return dialog.dialog as AlertDialog
    }

    @Test
    fun animationDurationReadsAndWritesDefaultPreferences() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so the dialog reads 300 when it builds its view.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("anim", 300).commit()
        val dialog = show(AnimationDurationDialog.newInstance("anim"))
        val slider = dialog.findViewById<Slider>(R.id.animation_speed_seek)!!
        // slider runs 0..1400 with the longest duration at its left end
        assertEquals(1200f, slider.value)
        // Both directions follow duration = 1500 - slider value: the stored 300 showed as 1200,
        // and slider value 500 is saved as 1000.
        slider.value = 500f
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(1000, Preferences.getPreferences(app).getInt("anim", 0))
    }

    @Test
    fun previewListClickStoresEntryValue() {
        val dialog = show(PreviewListDialog.newInstance("piece"))
        val list = dialog.listView
        // A real row view is passed as the clicked view; position 1 is the second entry, whose
        // stored value is "1".
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        idle()
        assertEquals("1", Preferences.getPreferences(list.context).getString("piece", null))
        // Picking an entry also closes the dialog.
        assertEquals(false, dialog.isShowing)
    }
}
