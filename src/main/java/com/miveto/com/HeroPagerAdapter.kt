/*
 * Turns each ContentItem into one full-width hero slide with a banner, a logo or title, an info
 * line, a play button and a favourite toggle. The item list and click callback are fixed at
 * construction. Each bind reads progress and favourite state again from ProgressManager and
 * FavoritesManager. A favourite tap updates only its own holder.
 */
package com.miveto.com

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.google.android.material.button.MaterialButton
import java.util.Locale

class HeroPagerAdapter(
    private val items: List<ContentItem>,
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<HeroPagerAdapter.SlideViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SlideViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_hero_slide, parent, false)
        return SlideViewHolder(view)
    }

    override fun onBindViewHolder(holder: SlideViewHolder, position: Int) {
        val item = items[position]
        val context = holder.itemView.context

        // Cargar banner o póster
        val imageUrl = if (!item.bannerUrl.isNullOrEmpty()) item.bannerUrl else item.posterUrl
        holder.imgBanner.load(imageUrl) {
            crossfade(true)
        }

        // Manejo de Logos o Títulos
        if (!item.logoUrl.isNullOrEmpty()) {
            holder.imgLogo.visibility = View.VISIBLE
            holder.tvTitle.visibility = View.GONE
            holder.imgLogo.load(item.logoUrl)
        } else {
            holder.imgLogo.visibility = View.GONE
            holder.tvTitle.visibility = View.VISIBLE
            holder.tvTitle.text = item.title
        }

        // Construir texto de información con categoría, año y clasificación de edad
        val genreText = item.categories?.firstOrNull()?.trim()
            ?: item.type.replaceFirstChar { it.uppercase(Locale.ROOT) }
        val yearText = if (item.year != null && item.year > 0) item.year.toString() else ""
        val ratingText = item.ageRating?.trim() ?: ""
        
        // Empty parts are dropped so no separator is left dangling. For example, "Drama", 2020 and
        // no rating give "Drama   •   2020", and a year of 0 or less is left out.
        val infoParts = listOf(genreText, yearText, ratingText).filter { it.isNotEmpty() }
        holder.tvInfo.text = infoParts.joinToString("   •   ")

        // Verificar si la película ya se comenzó a ver para mostrar "Continuar"
        if (item.type == "movie") {
            val lastPos = ProgressManager.getPosition(context, "movie_${item.id}")
            // Only movies look up progress, under the key movie_<id>. A stored value above 5000
            // shows Continuar, and anything else shows Ver Ahora.
            if (lastPos > 5000) {
                holder.btnPlay.text = "Continuar"
            } else {
                holder.btnPlay.text = "Ver Ahora"
            }
        } else {
            holder.btnPlay.text = "Ver Ahora"
        }

        // Listeners
        holder.btnPlay.setOnClickListener { onClick(item.id) }
        holder.itemView.setOnClickListener { onClick(item.id) }

        // Favorito
        val isFav = FavoritesManager.isFavorite(context, item.id)
        holder.imgFav.setImageResource(if (isFav) R.drawable.ic_check_minimal else R.drawable.ic_plus_minimal)

        holder.btnFav.setOnClickListener {
            // toggleFavorite returns the new state, which drives both the icon and the toast.
            val newFavStatus = FavoritesManager.toggleFavorite(context, item)
            holder.imgFav.setImageResource(if (newFavStatus) R.drawable.ic_check_minimal else R.drawable.ic_plus_minimal)
            
            val msg = if (newFavStatus) "Agregado a Mi Lista" else "Eliminado de Mi Lista"
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }

    override fun getItemCount() = items.size

    class SlideViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgBanner: ImageView = view.findViewById(R.id.imgHeroBanner)
        val imgLogo: ImageView = view.findViewById(R.id.imgHeroLogo)
        val tvTitle: TextView = view.findViewById(R.id.tvHeroTitle)
        val tvInfo: TextView = view.findViewById(R.id.tvHeroInfo)
        val btnPlay: MaterialButton = view.findViewById(R.id.btnPlayHero)
        val btnFav: View = view.findViewById(R.id.btnFavHero)
        val imgFav: ImageView = view.findViewById(R.id.imgFavHeroIcon)

        /**
         * The gradient overlay's background is built once per holder rather than on every bind.
         */
        init {
            view.findViewById<View>(R.id.viewHeroGradient).background = createHBOBackgroundGradient()
        }
    }
}
