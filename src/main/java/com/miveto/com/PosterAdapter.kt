/*
 * Shows ContentItem posters in a RecyclerView, loading each image from its URL with Coil and
 * reporting taps through onClick with the item's id, not its position.
 */
package com.miveto.com

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import coil.load

class PosterAdapter(
    private val items: List<ContentItem>,
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<PosterAdapter.PosterViewHolder>() {

    class PosterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val img: ImageView = view.findViewById(R.id.imgPoster)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PosterViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_poster, parent, false)
        return PosterViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: PosterViewHolder, position: Int) {
        // Coil loads posterUrl asynchronously into the recycled ImageView and cross-fades it in
        // once ready.
        holder.img.load(items[position].posterUrl) {
            crossfade(true)
        }
        // The id is read from the bound position when the tap happens.
        holder.itemView.setOnClickListener { onClick(items[position].id) }
    }
}
