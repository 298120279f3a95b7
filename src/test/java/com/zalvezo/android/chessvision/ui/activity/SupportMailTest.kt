package com.zalvezo.android.chessvision.ui.activity

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.zalvezo.android.chessvision.R
import com.zalvezo.android.chessvision.ui.activity.cameratrack.CameraScreens
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SupportMailTest {

    @Test
    fun supportMailCarriesTheDeviceIdThatIsCopied() {
        CameraScreens.prepare(emptyList())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.action_uuid)
        val id = (main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        UUID.fromString(id)
        assertEquals(id, ShadowToast.getTextOfLatestToast())

        shadowOf(main).clickMenuItem(R.id.action_support)
        val mail = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("message/rfc822", mail.type)
        assertArrayEquals(arrayOf("support@company.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("ChessVision $id", mail.getStringExtra(Intent.EXTRA_SUBJECT))
    }
}
