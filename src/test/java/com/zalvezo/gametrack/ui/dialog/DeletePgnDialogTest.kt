/*
 * Runs DeletePgnDialog inside a Robolectric-built AboutActivity, which serves only as a host with
 * a support fragment manager. One test shows the dialog, presses its OK button and checks what
 * reaches the result Handler. The other recreates the activity and checks that the restored
 * dialog, found by its tag, still shows its game text. The main looper is idled after each show,
 * click and recreation, because the fragment transactions and the Handler message are queued on
 * that looper and run when it is drained.
 */
package com.zalvezo.gametrack.ui.dialog

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.Button
import android.widget.TextView
import com.zalvezo.android.chessvision.ui.activity.AboutActivity
import com.zalvezo.gametrack.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeletePgnDialogTest {

    @Test
    fun okSendsGameIndexToResultHandler() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // Each message is recorded as its what code and obj, so the whole sequence is compared and
        // not just the last message.
        val received = mutableListOf<Pair<Int, Any?>>()
        val handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                received.add(msg.what to msg.obj)
            }
        }
        val dialog = DeletePgnDialog.getInstance(3, "1. e4 e5").setDialogResult(handler)
        dialog.show(activity.supportFragmentManager, "delete")
        shadowOf(Looper.getMainLooper()).idle()

        dialog.requireView().findViewById<Button>(R.id.dialog_delete_pgn_ok).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one message arrives, with what 120 and, as obj, the game index 3 passed to
        // getInstance.
        assertEquals(listOf(120 to 3), received)
    }

    @Test
    fun dialogComesBackWithItsGameAfterRecreation() {
        val controller = Robolectric.buildActivity(AboutActivity::class.java).setup()
        DeletePgnDialog.getInstance(3, "1. e4 e5").show(controller.get().supportFragmentManager, "delete")
        shadowOf(Looper.getMainLooper()).idle()

        // recreate destroys and rebuilds the activity, and the dialog comes back through the
        // fragment manager's saved state under the tag it was shown with.
        val dialog = controller.recreate().get().supportFragmentManager.findFragmentByTag("delete") as DeletePgnDialog
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1. e4 e5", dialog.requireView().findViewById<TextView>(R.id.dialog_delete_pgn_game).text.toString())
    }
}
