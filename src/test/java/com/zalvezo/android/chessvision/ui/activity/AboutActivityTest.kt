/*
 * Checks AboutActivity's recommend and privacy buttons, and StaticHandler, which hands a message
 * to whichever activity is registered as its callback. Each test builds fresh activities.
 * privacyDialog looks up the fragment tag privacy_policy, which is also the object carried by the
 * handler's message, so delivery is seen by whether that fragment shows up in a given activity.
 */
package com.zalvezo.android.chessvision.ui.activity

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.Message
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.beldano.android.ui.StaticHandler
import com.beldano.android.ui.dialogs.PrivacyPolicyDialog
import com.zalvezo.android.chessvision.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AboutActivityTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun about() = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
    private fun privacyDialog(a: AboutActivity) = a.supportFragmentManager.findFragmentByTag("privacy_policy")

    @Test
    fun recommendSharesTextAndPrivacyShowsDialog() {
        val activity = about()
        activity.findViewById<Button>(R.id.about_recommend).performClick()
        // The button starts a chooser, and the send intent it wraps is read from EXTRA_INTENT.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text is the recommend string, then a newline and the app's share link.
        assertEquals(activity.getString(R.string.about_recommend_message) + "\nhttps://share.example/app",
            send.getStringExtra(Intent.EXTRA_TEXT))

        activity.findViewById<Button>(R.id.about_privacy_policy).performClick()
        // The dialog fragment is committed asynchronously, so the looper is drained before the
        // lookup.
        idle()
        val dialog = (privacyDialog(activity) as PrivacyPolicyDialog).dialog as AlertDialog
        assertEquals(activity.getString(R.string.button_ok), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).text)
    }

    @Test
    fun staticHandlerDeliversOnlyToRegisteredHost() {
        val first = about()
        val second = about()
        val handler = StaticHandler()
        // Sends the message through the handler and drains the looper so that any dialog it opens
        // is committed.
        val show = { Message.obtain(handler, 255, "privacy_policy").sendToTarget(); idle() }

        handler.setCallback(first)
        show()
        assertNotNull(privacyDialog(first))
        (privacyDialog(first) as PrivacyPolicyDialog).dismiss()
        idle()

        // Once first is dropped no host remains, so nothing is shown.
        handler.dropCallback(first)
        show()
        assertNull(privacyDialog(first))

        // a late drop by the old host keeps the newer one
        handler.setCallback(second)
        // Dropping a host that is no longer registered leaves the newer registration in place.
        handler.dropCallback(first)
        show()
        assertNull(privacyDialog(first))
        assertNotNull(privacyDialog(second))
    }
}
