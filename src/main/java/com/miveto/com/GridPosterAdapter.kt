package com.miveto.com

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import coil.load

/**
 * The list is read directly rather than copied, so a caller that changes it must follow with a
 * notify call. The click callback receives the item's id, not its position.
 */
class GridPosterAdapter(
    private val items: List<ContentItem>,
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<GridPosterAdapter.GridViewHolder>() {

    class GridViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val img: ImageView = view.findViewById(R.id.imgGridPoster)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_grid_poster, parent, false)
        return GridViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: GridViewHolder, position: Int) {
        val item = items[position]
        holder.img.load(item.posterUrl) {
            crossfade(true)
        }
        holder.itemView.setOnClickListener { onClick(item.id) }
    }
}
