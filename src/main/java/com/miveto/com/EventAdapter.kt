/*
 * Binds EventItem entries to item_event rows with a title, a Coil-loaded image and a status badge,
 * and passes the tapped item to onClick.
 */
package com.miveto.com

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load

class EventAdapter(
    private val items: List<EventItem>,
    private val onClick: (EventItem) -> Unit
) : RecyclerView.Adapter<EventAdapter.EventViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_event, parent, false)
        return EventViewHolder(view)
    }

    override fun onBindViewHolder(holder: EventViewHolder, position: Int) {
        val event = items[position]

        holder.tvTitle.text = event.title

        // Carga imagen con Coil
        holder.img.load(event.imageUrl) {
            crossfade(true)
        }

        // Badge dinámico según status
        val isLive = event.status.uppercase() == "LIVE" ||
                event.status.uppercase() == "EN VIVO"
        // Both sides are uppercased, so LIVE or EN VIVO match in any letter case. Every other
        // status shows the not-started badge.
        holder.tvBadge.text = if (isLive) "EN VIVO" else "AÚN NO EMPIEZA"
        // Live badges are white with black text and the others dark grey with white text. Both
        // branches set the tint and the text color because rows are recycled.
        holder.tvBadge.backgroundTintList = if (isLive)
            ColorStateList.valueOf(Color.WHITE)
        else
            ColorStateList.valueOf(Color.parseColor("#555555"))
        holder.tvBadge.setTextColor(if (isLive) Color.BLACK else Color.WHITE)

        // The listener is reset on each bind, so a recycled row reports its current event.
        holder.itemView.setOnClickListener { onClick(event) }
    }

    override fun getItemCount(): Int = items.size

    class EventViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val img: ImageView = view.findViewById(R.id.imgEvent)
        val tvTitle: TextView = view.findViewById(R.id.tvEventTitle)
        val tvBadge: TextView = view.findViewById(R.id.tvEventBadge)
    }
}
