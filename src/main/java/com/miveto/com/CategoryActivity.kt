/*
 * Shows a category's content as a three-column poster grid, loaded page by page from
 * RetrofitClient.api.getCategoryContent. onCreate reads the category name, type and token from the
 * intent, sets up the grid and a scroll listener, then calls loadInitialData for page 1. Scrolling
 * down near the end calls loadMoreItems for the next page. The listener and both loaders share
 * currentPage, isLoading and isLastPage, and the loaders fill allItems, the list handed to
 * GridPosterAdapter. Requests run on the IO dispatcher, and every state and view update switches
 * back to Main.
 */
package com.miveto.com

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CategoryActivity : AppCompatActivity() {

    private lateinit var rvCategory: RecyclerView
    private lateinit var loader: ProgressBar
    private lateinit var bottomLoader: ProgressBar
    private var adapter: GridPosterAdapter? = null

    // --- Variables para Paginación ---
    private var currentPage = 1
    /**
     * A page shorter than this ends paging: if 20 items are requested and 13 come back, isLastPage
     * becomes true and no further page is requested.
     */
    private val pageSize = 20
    /**
     * Keeps the scroll listener from starting overlapping requests: it is set before a request
     * launches and cleared on Main after both success and failure.
     */
    private var isLoading = false
    private var isLastPage = false
    private val allItems = mutableListOf<ContentItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category)

        // The name falls back from CATEGORY_NAME to NAME to a default title, and it is both shown
        // as the title and sent as a query parameter. The type falls back to an empty string.
        val catName = intent.getStringExtra("CATEGORY_NAME") ?: intent.getStringExtra("NAME") ?: "Categoría"
        val catType = intent.getStringExtra("CATEGORY_TYPE") ?: intent.getStringExtra("TYPE") ?: ""
        val token = intent.getStringExtra("TOKEN") ?: ""

        val tvTitle = findViewById<TextView>(R.id.tvCategoryTitle)
        tvTitle.text = catName

        val btnBack = findViewById<ImageView>(R.id.btnBackCategory)
        btnBack.setOnClickListener { finish() }

        // Deja espacio para la barra de estado sobre la cabecera
        val header = findViewById<View>(R.id.headerCategory)
        ViewCompat.setOnApplyWindowInsetsListener(header) { view, windowInsets ->
            val statusBarHeight = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            // Sets the top padding to the status bar inset plus 12dp rather than adding to the
            // current padding, so repeated inset passes don't pile up; at density 3.0 with a 72px
            // bar the padding is 108px.
            view.setPadding(view.paddingLeft, statusBarHeight + (12 * resources.displayMetrics.density).toInt(), view.paddingRight, view.paddingBottom)
            windowInsets
        }

        rvCategory = findViewById(R.id.rvCategory)
        loader = findViewById(R.id.loaderCategory)
        bottomLoader = findViewById(R.id.bottomLoaderCategory)

        val layoutManager = GridLayoutManager(this, 3)
        rvCategory.layoutManager = layoutManager

        // Opens DetailActivity with the clicked item's id and the same token this screen received.
        adapter = GridPosterAdapter(allItems) { clickedId: Int ->
            val intent = Intent(this, DetailActivity::class.java)
            intent.putExtra("ID", clickedId)
            intent.putExtra("TOKEN", token)
            startActivity(intent)
        }
        rvCategory.adapter = adapter

        // --- SCROLL LISTENER PARA CARGAR MÁS PÁGINAS ---
        rvCategory.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only downward scrolls (positive dy) check whether another page is needed.
                if (dy > 0) {
                    val visibleItemCount = layoutManager.childCount
                    val totalItemCount = layoutManager.itemCount
                    val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

                    // Disparar carga si estamos a menos de 4 items del final
                    if (!isLoading && !isLastPage) {
                        // With 60 items, 12 visible and the first visible at 45, 57 >= 56 triggers
                        // a load. The >= 0 check skips the case where findFirstVisibleItemPosition
                        // returns NO_POSITION (-1).
                        if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount - 4 &&
                            firstVisibleItemPosition >= 0) {
                            loadMoreItems(token, catName, catType)
                        }
                    }
                }
            }
        })

        loadInitialData(token, catName, catType)
    }

    private fun loadInitialData(token: String, catName: String, catType: String) {
        isLoading = true
        // Resets paging so a load always starts again from page 1.
        currentPage = 1
        isLastPage = false
        loader.visibility = View.VISIBLE

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Página 1
                val items = RetrofitClient.api.getCategoryContent(token, catName, catType, currentPage, pageSize)
                withContext(Dispatchers.Main) {
                    loader.visibility = View.GONE
                    isLoading = false
                    // An empty first page marks the last page and shows a toast without touching
                    // allItems.
                    if (items.isNotEmpty()) {
                        allItems.clear()
                        allItems.addAll(items)
                        adapter?.notifyDataSetChanged()
                        if (items.size < pageSize) isLastPage = true
                    } else {
                        isLastPage = true
                        Toast.makeText(this@CategoryActivity, "No hay contenido en esta categoría.", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    loader.visibility = View.GONE
                    isLoading = false
                    Toast.makeText(this@CategoryActivity, "Error al cargar.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun loadMoreItems(token: String, catName: String, catType: String) {
        isLoading = true
        bottomLoader.visibility = View.VISIBLE
        // Incremented before the request so the call asks for the next page. On failure it is
        // decremented again, so the next scroll retries the same page.
        currentPage++

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Página 2+
                val newItems = RetrofitClient.api.getCategoryContent(token, catName, catType, currentPage, pageSize)
                withContext(Dispatchers.Main) {
                    isLoading = false
                    bottomLoader.visibility = View.GONE
                    if (newItems.isNotEmpty()) {
                        val startPos = allItems.size
                        allItems.addAll(newItems)
                        // Notifies only the appended range: 20 existing items plus 20 new ones
                        // insert at position 20 with count 20.
                        adapter?.notifyItemRangeInserted(startPos, newItems.size)
                        if (newItems.size < pageSize) isLastPage = true
                    } else {
                        isLastPage = true
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    isLoading = false
                    bottomLoader.visibility = View.GONE
                    currentPage--
                }
            }
        }
    }
}
