/*
 * Builds a vertical home feed. Position 0 is a header with an auto-scrolling ViewPager2 of hero
 * slides, and each later position shows one ContentSection as a titled horizontal row of posters.
 * Section i is drawn at position i + 1, so the count is sections.size + 1. The slider takes at
 * most the first six items of the first section, and that section still appears as the first row.
 * Item taps pass an id to onClick, and title or see-more taps pass the section title to onSeeMore.
 */
package com.miveto.com

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

class HomeAdapter(
    private val sections: List<ContentSection>,
    private val onClick: (Int) -> Unit,
    private val onSeeMore: (String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This is computed once at construction. With no sections it is empty, and the slider shows no
     * pages or dots.
     */
    private val sliderItems = sections.firstOrNull()?.items?.take(6) ?: emptyList()

    override fun getItemViewType(position: Int): Int {
        // Only position 0 is the header (type 0), and every other position is a category row (type
        // 1).
        return if (position == 0) 0 else 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_home_header, parent, false)
            // The header gets 62% of the screen height, so a screen 2000 px tall gives 1240 px.
            view.layoutParams.height = (parent.context.resources.displayMetrics.heightPixels * 0.62).toInt()
            HeaderViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_category_row, parent, false)
            CategoryViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            holder.setupSlider(sliderItems, onClick)
        } else if (holder is CategoryViewHolder) {
            // Subtract one because the header takes position 0.
            val section = sections[position - 1]
            holder.tvTitle.text = section.title
            // btnSeeMore is nullable because the row layout may not contain it. The title opens
            // the same section either way.
            holder.btnSeeMore?.setOnClickListener { onSeeMore(section.title) }
            holder.tvTitle.setOnClickListener { onSeeMore(section.title) }
            // A new layout manager and PosterAdapter are set on every bind, so a recycled row
            // shows only the current section's items.
            holder.rvItems.layoutManager = LinearLayoutManager(
                holder.itemView.context, LinearLayoutManager.HORIZONTAL, false
            )
            holder.rvItems.adapter = PosterAdapter(section.items, onClick)
        }
    }

    override fun getItemCount() = sections.size + 1

    /**
     * Keeps the page callback and runnable it registered so the next setupSlider call can remove
     * them before adding new ones.
     */
    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val viewPager: ViewPager2 = view.findViewById(R.id.vpSlider)
        private val layoutDots: LinearLayout = view.findViewById(R.id.layoutDots)
        private var autoScrollRunnable: Runnable? = null
        private var pageChangeCallback: ViewPager2.OnPageChangeCallback? = null

        fun setupSlider(items: List<ContentItem>, onClick: (Int) -> Unit) {
            viewPager.adapter = HeroPagerAdapter(items, onClick)

            viewPager.offscreenPageLimit = 1

            setupDots(items.size, 0)

            // A rebind replaces the previous callback, so only the current items draw the dots.
            pageChangeCallback?.let { viewPager.unregisterOnPageChangeCallback(it) }
            pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    setupDots(items.size, position)
                }
            }
            viewPager.registerOnPageChangeCallback(pageChangeCallback!!)

            autoScrollRunnable?.let { viewPager.removeCallbacks(it) }

            autoScrollRunnable = object : Runnable {
                override fun run() {
                    // The count check also keeps the modulo below from dividing by zero, since the
                    // adapter was built from items. With six items, page 5 wraps to 0. After each
                    // step the runnable posts itself again with a 5000 delay. With no pages it
                    // stops.
                    val adapterCount = viewPager.adapter?.itemCount ?: 0
                    if (adapterCount > 0) {
                        val nextItem = (viewPager.currentItem + 1) % items.size
                        viewPager.setCurrentItem(nextItem, true)
                        viewPager.postDelayed(this, 5000)
                    }
                }
            }
            // Posted on the pager, the loop waits while the header is detached (recycled or its
            // screen destroyed) and goes on when it is attached again.
            viewPager.postDelayed(autoScrollRunnable!!, 5000)
        }

        private fun setupDots(count: Int, currentPosition: Int) {
            layoutDots.removeAllViews()
            // With zero or one page the dots are cleared and none are drawn.
            if (count <= 1) return

            val context = layoutDots.context
            val density = context.resources.displayMetrics.density

            for (i in 0 until count) {
                val dot = View(context)
                // The selected dot is 8 dp and the others are 6 dp, with a 6 dp gap after each dot
                // but the last. At density 3 that gives 24 px and 18 px dots with 18 px gaps.
                val dotSize = ((if (i == currentPosition) 8 else 6) * density).toInt()

                val params = LinearLayout.LayoutParams(dotSize, dotSize)
                params.marginEnd = if (i < count - 1) (6 * density).toInt() else 0
                dot.layoutParams = params

                val shape = GradientDrawable()
                shape.shape = GradientDrawable.OVAL
                shape.setColor(if (i == currentPosition) Color.WHITE else Color.parseColor("#66FFFFFF"))
                dot.background = shape
                layoutDots.addView(dot)
            }
        }
    }

    /**
     * Holds the views of one category row, which onBindViewHolder fills for each section.
     */
    class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvCategoryTitle)
        val btnSeeMore: View? = view.findViewById(R.id.btnSeeMore)
        val rvItems: RecyclerView = view.findViewById(R.id.rvHorizontalItems)
    }
}
