/*
 * Lists the available network versions with their version label, release date, size and
 * improvement text, and shows an icon on the selected one. Selection state lives on each
 * NetworkInfo's isSelected flag. The adapter also remembers the selected entry it last saw while
 * binding or tapping. Tapping an unselected row clears the previous entry's flag, rebinds that row
 * through onInfoUpdated, flags the tapped entry and reports it through Callback.onSelectRequest.
 */
package com.zalvezo.android.chessvision.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalvezo.android.chessvision.R
import com.zalvezo.vision.tools.NetworkManager

class NetworkAdapter(
    private val callback: Callback,
    private val networkList: List<NetworkManager.NetworkInfo>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Set whenever a bound item has isSelected, and again on each tap, so the next tap knows which
     * row to clear.
     */
    private var currentSelectedInfo: NetworkManager.NetworkInfo? = null
    private lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_network_list, parent, false)

        // Captured here for use in onBindViewHolder, which only receives holders created by this
        // method.
        context = view.context
        return EngineViewHolder(view)
    }

    override fun getItemCount() = networkList.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val info = networkList[position]
        if (info.isSelected)
            currentSelectedInfo = info

        with(holder as EngineViewHolder) {
            // The version "default" stands for the preinstalled network and gets a fixed label
            // instead of a version number.
            title.text = if (info.version == "default")
                context.getString(R.string.engine_download_preinstalled_version)
            else
                context.getString(R.string.engine_download_version, info.version)

            date.text = if (info.version != "default") info.releaseDate else "20.09.2021"
            selectedIcon.visibility = if (info.isSelected) View.VISIBLE else View.INVISIBLE
            // Size in megabytes, cut to at most four characters
            size.text = context.getString(R.string.engine_download_size, (info.size / 1024.0 / 1024.0).toString().take(4))
            improved.text = info.improved
            root.setOnClickListener {
                // Tapping the row that is already selected does nothing.
                if (info.isSelected)
                    return@setOnClickListener

                currentSelectedInfo?.let {
                    it.isSelected = false
                    onInfoUpdated(it)
                }

                info.isSelected = true
                currentSelectedInfo = info
                // Only the previously selected row is rebound here; the tapped row's icon changes
                // the next time that row is bound.
                callback.onSelectRequest(info)
            }
        }
    }

    fun onInfoUpdated(info: NetworkManager.NetworkInfo) {
        // indexOf matches by equals; an entry that is not in the list gives -1 and is skipped.
        val position = networkList.indexOf(info)
        if (position != -1)
            // A null payload makes the row rebind fully, which refreshes its icon and texts.
            notifyItemChanged(position, null)
    }

    private class EngineViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val selectedIcon: ImageView = v.findViewById(R.id.item_selected_icon)
        val title: TextView = v.findViewById(R.id.item_version_text)
        val improved: TextView = v.findViewById(R.id.item_sub_text)
        val date: TextView = v.findViewById(R.id.item_release_date)
        val size: TextView = v.findViewById(R.id.item_size)
        val root: View = v
    }

    interface Callback {
        fun onSelectRequest(info: NetworkManager.NetworkInfo)
    }
}
