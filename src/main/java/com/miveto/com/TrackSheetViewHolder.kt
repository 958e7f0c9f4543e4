/*
 * Bare RecyclerView holder that only wraps its view, holding no fields.
 */
package com.miveto.com

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class TrackSheetViewHolder(view: View) : RecyclerView.ViewHolder(view)
