/*
 * Shows a list of ContentItem posters. Each cell loads its image asynchronously with Coil's shared
 * loader, and a tap reports that item's id to onClick.
 */
package com.miveto.com

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import android.view.View

class SimilarAdapter(
    private val items: List<ContentItem>,
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<SimilarAdapter.SimilarViewHolder>() {

    class SimilarViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val img: ImageView = view.findViewById(R.id.imgPoster)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimilarViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_poster, parent, false)
        return SimilarViewHolder(view)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: SimilarViewHolder, position: Int) {
        val posterUrl = items[position].posterUrl
        val context = holder.img.context

        // --- CARGA DEL PÓSTER CON COIL ---
        val loader = Coil.imageLoader(context)
        // The request targets the holder's ImageView, and crossfade fades the poster in once it
        // has loaded.
        val request = ImageRequest.Builder(context)
            .data(posterUrl)
            .target(holder.img)
            .crossfade(true)
            .build()
        loader.enqueue(request)

        holder.itemView.setOnClickListener {
            // The item's id is passed out rather than its position, so the caller does not need to
            // index into items itself.
            onClick(items[position].id)
        }
    }
}
