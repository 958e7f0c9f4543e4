/*
 * Binds TvDevice entries to item_device rows, showing each name and last-active text, and reports
 * a removal through onRemove.
 */
package com.miveto.com

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class DeviceAdapter(private val devices: List<TvDevice>, private val onRemove: (Int) -> Unit) : RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_device, parent, false)
        return DeviceViewHolder(view)
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        val dev = devices[position]
        holder.tvName.text = dev.name
        // A null lastActive shows as Desconocido after the Activo prefix.
        holder.tvDate.text = "Activo: ${dev.lastActive ?: "Desconocido"}"
        // The callback receives dev.id, not the row position, so the owner must find the device by
        // id before changing the list.
        holder.btnRemove.setOnClickListener {
            onRemove(dev.id)
        }
    }

    override fun getItemCount()= devices.size

    class DeviceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvDeviceName)
        val tvDate: TextView = view.findViewById(R.id.tvDeviceDate)
        val btnRemove: ImageView = view.findViewById(R.id.btnRemoveDevice)
    }
    
}
