/*
 * Checks that ClipboardUtils.copyPlainText puts a FEN string on the system clipboard as the first
 * item of the primary clip, and that getPlainText reads the same text back, starting from a
 * clipboard that holds nothing.
 */
package com.beldano.android.utils

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ClipboardUtilsTest {

    @Test
    fun copiedTextIsOnClipboardAndReadBack() {
        val context = RuntimeEnvironment.getApplication()
        // Before anything has been copied, getPlainText returns null rather than an empty string.
        assertNull(ClipboardUtils.getPlainText(context))
        ClipboardUtils.copyPlainText(context, "8/8/8/8/8/8/8/K6k w - - 0 1")
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("8/8/8/8/8/8/8/K6k w - - 0 1", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("8/8/8/8/8/8/8/K6k w - - 0 1", ClipboardUtils.getPlainText(context))
    }
}
