/*
 * Checks that the network download screen lists stored networks with the preinstalled one last,
 * and that tapping a row makes that network the current one for scans. Two networks are added
 * straight into NetworkManager. Rows are read from the RecyclerView's laid-out children, and a row
 * counts as selected when its check icon is visible.
 */
package com.zalvezo.android.chessvision.ui.activity

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalvezo.android.chessvision.R
import com.zalvezo.android.chessvision.ui.activity.cameratrack.CameraScreens
import com.zalvezo.vision.tensorflow.modelprovider.AndroidChessModelProvider
import com.zalvezo.vision.tools.NetworkManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetworkDownloadActivityTest {

    @Test
    fun tappedNetworkBecomesTheOneScansUse() {
        CameraScreens.prepare(emptyList())
        val networks = NetworkManager.getInstance(RuntimeEnvironment.getApplication())
        // Makes the network named default current, so the test expects the preinstalled row to be
        // the only one selected when the screen opens.
        networks.setCurrent("default")
        // as the start-up download stores them
        networks.addNewNetwork(NetworkManager.NetworkInfo("hist-2", "02.01.2024", "", 5, false), ByteArray(5))
        networks.addNewNetwork(NetworkManager.NetworkInfo("hist-1", "01.01.2024", "", 3, false), ByteArray(3))

        val activity = Robolectric.buildActivity(NetworkDownloadActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.engine_download_available_list)
        // A lambda, so that rows are read again after a click rebinds the list.
        val rows = { (0 until list.childCount).map { list.getChildAt(it) } }
        fun View.title() = findViewById<TextView>(R.id.item_version_text).text.toString()
        fun View.selected() = findViewById<View>(R.id.item_selected_icon).visibility == View.VISIBLE
        // newest first, the preinstalled one last
        val titles = rows().map { it.title() }
        val ours = listOf("hist-2", "hist-1").map { activity.getString(R.string.engine_download_version, it) }
        // Filtering ignores other rows, and hist-2 must come before hist-1.
        assertEquals(ours, titles.filter { it in ours })
        assertEquals(activity.getString(R.string.engine_download_preinstalled_version), titles.last())
        assertEquals(listOf(titles.last()), rows().filter { it.selected() }.map { it.title() })

        rows().single { it.title() == ours[1] }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("hist-1", networks.getCurrentNetworkVersion())
        assertEquals(activity.getString(R.string.engine_download_current, "hist-1"), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(ours[1]), rows().filter { it.selected() }.map { it.title() })
        // The loaded model holds 3 bytes, the size stored for hist-1, so scans now use the tapped
        // network.
        assertEquals(3, AndroidChessModelProvider.tryCreate(activity)!!.model.capacity())
    }
}
