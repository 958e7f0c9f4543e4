/*
 * Binds episodes to item_episode rows with a title, season text, thumbnail and a bar of saved
 * progress from ProgressManager, and passes the tapped Episode to onClick.
 */
package com.miveto.com

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load

class EpisodeAdapter(
    private val eps: List<Episode>,
    private val fallbackImage: String?,
    private val serieId: Int,
    private val onClick: (Episode) -> Unit
) : RecyclerView.Adapter<EpisodeAdapter.EpViewHolder>() {

    class EpViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgThumbnail: ImageView = view.findViewById(R.id.imgEpThumbnail)
        val tvTitle: TextView = view.findViewById(R.id.tvEpTitle)
        val tvDesc: TextView = view.findViewById(R.id.tvEpDesc)
        val pbProgress: ProgressBar = view.findViewById(R.id.pbEpisodeProgress)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpViewHolder {
        return EpViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false)
        )
    }

    override fun onBindViewHolder(holder: EpViewHolder, position: Int) {
        val ep = eps[position]
        val ctx = holder.itemView.context
        // A blank title falls back to Episodio N, so episode 3 with an empty title shows 3.
        // Episodio 3.
        holder.tvTitle.text = "${ep.ep}. ${ep.title.ifEmpty { "Episodio ${ep.ep}" }}"
        holder.tvDesc.text = "Episodio ${ep.ep} • Temporada ${ep.s}"
        
        // An episode without its own image uses fallbackImage, which may be null.
        val imageUrl = ep.img.ifEmpty { fallbackImage }
        holder.imgThumbnail.load(imageUrl) {
            crossfade(true)
        }

        // Position and duration share the key serie_<serieId>_<season>_<episode>, for example
        // serie_7_2_5.
        val pos = ProgressManager.getPosition(ctx, "serie_${serieId}_${ep.s}_${ep.ep}")
        val dur = ProgressManager.getDuration(ctx, "serie_${serieId}_${ep.s}_${ep.ep}")

        if (dur > 0 && pos > 0) {
            holder.pbProgress.visibility = View.VISIBLE
            // The bar shows only when both values are positive. The ratio is clamped to 0..1 and
            // scaled to thousandths, so a position of 30 with a duration of 120 gives 250, and a
            // position past the duration gives 1000.
            val progressFract = (pos.toFloat() / dur.toFloat()).coerceIn(0f, 1f)
            holder.pbProgress.progress = (progressFract * 1000).toInt()
        } else {
            holder.pbProgress.visibility = View.GONE
        }

        holder.itemView.setOnClickListener { onClick(ep) }
    }

    override fun getItemCount() = eps.size
}
