/*
 * Shows TV channels as grid cards with logo and name, and hands the tapped TvChannel itself, not
 * its position, to the caller's onClick.
 */
package com.miveto.com

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load

class ChannelGridAdapter(
    private val channels: List<TvChannel>,
    private val onClick: (TvChannel) -> Unit
) : RecyclerView.Adapter<ChannelGridAdapter.ChannelViewHolder>() {

    class ChannelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val card: View = view.findViewById(R.id.cardChannel)
        val imgLogo: ImageView = view.findViewById(R.id.imgChannelLogo)
        val tvName: TextView = view.findViewById(R.id.tvChannelName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_channel_grid, parent, false)
        return ChannelViewHolder(view)
    }

    override fun getItemCount() = channels.size

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        val channel = channels[position]
        holder.tvName.text = channel.name
        holder.imgLogo.load(channel.logoUrl) {
            crossfade(true)
        }
        // The listener sits on cardChannel rather than itemView, so only taps on the card count.
        // It is set again on each bind, so a recycled card reports its new channel.
        holder.card.setOnClickListener { onClick(channel) }
    }
}
