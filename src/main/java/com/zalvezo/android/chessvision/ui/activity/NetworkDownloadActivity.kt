/*
 * Lists the neural networks that NetworkManager reports as available in a RecyclerView and lets
 * the user choose one. onCreate sets up the list and then fills it. NetworkAdapter calls back
 * through onSelectRequest when the user picks a network. That call makes the pick current in
 * NetworkManager, shows a toast naming the version and has the adapter redraw the changed entry.
 */
package com.zalvezo.android.chessvision.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalvezo.android.chessvision.R
import com.zalvezo.android.chessvision.utils.NetworkAdapter
import com.zalvezo.vision.tools.NetworkManager

class NetworkDownloadActivity : VisionCommonActivity(), NetworkAdapter.Callback {
    /**
     * Stays null until showNetworkList runs, so the safe call in onSelectRequest skips the redraw
     * if a selection arrives earlier.
     */
    private var adapter: NetworkAdapter? = null
    private lateinit var enginesHolder: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_network_download)

        supportActionBar?.title = getString(R.string.preference_engines)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // initEngineHolder must run first because enginesHolder is lateinit, and showNetworkList
        // would throw if it were not yet assigned.
        initEngineHolder()
        showNetworkList(NetworkManager.getInstance(this).getAvailableNetworks())
    }

    private fun initEngineHolder() {
        enginesHolder = findViewById(R.id.engine_download_available_list)
        enginesHolder.layoutManager = LinearLayoutManager(this)
        enginesHolder.setHasFixedSize(true)
    }

    private fun showNetworkList(networks: List<NetworkManager.NetworkInfo>) {
        adapter = NetworkAdapter(this, networks)
        enginesHolder.adapter = adapter
        enginesHolder.visibility = View.VISIBLE
    }

    override fun onSelectRequest(networkInfo: NetworkManager.NetworkInfo) {
        val manager = NetworkManager.getInstance(this)
        manager.setCurrent(networkInfo.version)
        toastNewVersion(networkInfo.version)
        // The adapter is told only after setCurrent, so it can show the new current network.
        adapter?.onInfoUpdated(networkInfo)
    }

    private fun toastNewVersion(version: String) {
        // The version "default" is shown as the localized preinstalled label; any other version,
        // such as "2", is shown as it is.
        val versionString = if (version == "default") {
            getString(R.string.engine_download_preinstalled_version)
        } else {
            version
        }
        val message = getString(R.string.engine_download_current, versionString)
        Toast.makeText(contextEx, message, Toast.LENGTH_SHORT).show()
    }
}
