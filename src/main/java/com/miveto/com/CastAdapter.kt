/*
 * Binds a fixed list of cast members to item_cast rows, one photo and one name per row; the list
 * is read by position and never changed here.
 */
package com.miveto.com

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load

class CastAdapter(private val cast: List<CastItem>) : RecyclerView.Adapter<CastAdapter.CastViewHolder>() {

    class CastViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val img: ImageView = view.findViewById(R.id.imgCast)
        val tvName: TextView = view.findViewById(R.id.tvCastName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CastViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_cast, parent, false)
        return CastViewHolder(view)
    }

    override fun getItemCount() = cast.size

    override fun onBindViewHolder(holder: CastViewHolder, position: Int) {
        val member = cast[position]
        // Each bind starts a new Coil load into the recycled ImageView, and crossfade fades the
        // photo in when it arrives.
        holder.img.load(member.photoUrl) {
            crossfade(true)
        }
        // A null name leaves the text empty.
        holder.tvName.text = member.name
    }
}
