package com.miveto.com

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Category chips for the channel grid. The first chip ("Todos") starts selected; a tap moves the
 * selection and passes the category to onClick.
 */
class ChannelCategoryAdapter(
    private val categories: List<String>,
    private val onClick: (String) -> Unit
) : RecyclerView.Adapter<ChannelCategoryAdapter.ChipViewHolder>() {

    private var selectedPosition = 0

    class ChipViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvCategoryName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChipViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_category_chip, parent, false)
        return ChipViewHolder(view)
    }

    override fun getItemCount() = categories.size

    override fun onBindViewHolder(holder: ChipViewHolder, position: Int) {
        val category = categories[position]
        val isSelected = position == selectedPosition
        holder.tvName.text = category
        // The selected chip is white with black text; the others keep the chip's own background
        // with white text.
        holder.tvName.backgroundTintList = if (isSelected) ColorStateList.valueOf(Color.WHITE) else null
        holder.tvName.setTextColor(if (isSelected) Color.BLACK else Color.WHITE)

        holder.itemView.setOnClickListener {
            val previous = selectedPosition
            selectedPosition = position
            notifyItemChanged(previous)
            notifyItemChanged(position)
            onClick(category)
        }
    }
}
