/*
 * Hosts the app's main screen: it refuses to run on television devices, sends users without a
 * saved session to login, and otherwise binds the home, events, search and favorites panels under
 * a bottom tab bar. Each tab handler first calls resetTabsUI to hide every panel and gray every
 * tab, then fades in one panel and highlights its own tab. Data arrives through RetrofitClient on
 * coroutines tied to the activity lifecycle, and results are posted back to the main thread before
 * views are touched. The bearer token built in onCreate goes with every API call and into the
 * extras of each activity this screen opens.
 */
package com.miveto.com

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Views are lateinit because they are bound in onCreate only after the TV and session checks pass,
 * so any code that may run on an early-return path must test isInitialized first.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var rvMain: RecyclerView
    private lateinit var rvFavorites: RecyclerView
    private lateinit var rvGenres: RecyclerView
    private lateinit var rvSearch: RecyclerView
    private lateinit var rvEvents: RecyclerView

    private lateinit var swipeRefreshEvents: SwipeRefreshLayout

    private lateinit var layoutFavorites: View
    private lateinit var layoutSearch: View
    private lateinit var tvEmptyFavs: TextView
    private lateinit var tvEmptySearch: TextView
    /**
     * Left public, unlike the other views, so code outside this class can reach the home loader.
     */
    lateinit var mainLoader: ProgressBar
    private lateinit var searchLoader: ProgressBar

    private lateinit var topHeader: View
    private lateinit var bottomBar: View

    private lateinit var tabHome: View
    private lateinit var tabChannels: View
    private lateinit var tabEvents: View
    private lateinit var tabSearch: View
    private lateinit var tabMyList: View

    private lateinit var iconHome: ImageView
    private lateinit var iconChannels: ImageView
    private lateinit var iconEvents: ImageView
    private lateinit var iconSearch: ImageView
    private lateinit var iconMyList: ImageView

    private lateinit var tvHome: TextView
    private lateinit var tvChannels: TextView
    private lateinit var tvEvents: TextView
    private lateinit var tvSearch: TextView
    private lateinit var tvMyList: TextView

    private lateinit var etSearch: EditText
    private lateinit var btnClearSearch: ImageView

    /**
     * Holds the pending debounced search so that each new keystroke can cancel it before
     * scheduling another.
     */
    private var searchJob: Job? = null

    /**
     * Stays empty until onCreate has found a saved token, after which it holds "Bearer " followed
     * by that token, ready for use as an authorization value.
     */
    private var tokenStr: String = ""

    // URL del JSON de eventos
    private val EVENTS_JSON_URL = System.getProperty("miveto.events.url", "https://events.example/eventos.json")

    /**
     * The two checks run before setContentView, so on a TV or without a session no layout is
     * inflated and no view field is assigned.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bloqueo de TV y Smart TV
        if (isTvDevice(this)) {
            showTvBlockedDialog()
            return
        }

        val savedToken = SessionManager.getToken(this)
        if (savedToken == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        // With a saved token of abc123, tokenStr becomes "Bearer abc123", and that exact string is
        // what performSearch, loadHomeData and the activity extras pass on.
        tokenStr = "Bearer $savedToken"

        setContentView(R.layout.activity_main)

        // --- VINCULACIÓN DE TODOS LOS ELEMENTOS ---
        topHeader = findViewById(R.id.topHeader)
        bottomBar = findViewById(R.id.bottomBar)
        rvMain = findViewById(R.id.rvMain)
        rvFavorites = findViewById(R.id.rvFavorites)
        rvGenres = findViewById(R.id.rvGenres)
        rvSearch = findViewById(R.id.rvSearch)
        rvEvents = findViewById(R.id.rvEvents)
        layoutFavorites = findViewById(R.id.layoutFavorites)
        layoutSearch = findViewById(R.id.layoutSearch)
        swipeRefreshEvents = findViewById(R.id.swipeRefreshEvents)
        tvEmptyFavs = findViewById(R.id.tvEmptyFavs)
        tvEmptySearch = findViewById(R.id.tvEmptySearch)
        mainLoader = findViewById(R.id.mainLoader)
        searchLoader = findViewById(R.id.searchLoader)

        tabHome = findViewById(R.id.tabHome)
        tabChannels = findViewById(R.id.tabChannels)
        tabEvents = findViewById(R.id.tabEvents)
        tabSearch = findViewById(R.id.tabSearch)
        tabMyList = findViewById(R.id.tabMyList)

        iconHome = findViewById(R.id.iconHome)
        iconChannels = findViewById(R.id.iconChannels)
        iconEvents = findViewById(R.id.iconEvents)
        iconSearch = findViewById(R.id.iconSearch)
        iconMyList = findViewById(R.id.iconMyList)

        tvHome = findViewById(R.id.tvHome)
        tvChannels = findViewById(R.id.tvChannels)
        tvEvents = findViewById(R.id.tvEvents)
        tvSearch = findViewById(R.id.tvSearch)
        tvMyList = findViewById(R.id.tvMyList)

        etSearch = findViewById(R.id.etSearch)
        btnClearSearch = findViewById(R.id.btnClearSearch)

        // Botón de Perfil
        findViewById<View>(R.id.btnProfile).setOnClickListener {
            val profileIntent = Intent(this, ProfileActivity::class.java)
            profileIntent.putExtra("TOKEN", tokenStr)
            startActivity(profileIntent)
        }

        // Márgenes dinámicos para las barras del celular/tablet
        ViewCompat.setOnApplyWindowInsetsListener(topHeader) { view, insets ->
            val statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            // Adds 8dp to the status bar height: with a density of 2.75 and a 24px status bar, the
            // top padding is 24 + 22 = 46px; left, right and bottom padding are kept.
            view.setPadding(view.paddingLeft, statusBarInsets.top + (8 * resources.displayMetrics.density).toInt(), view.paddingRight, view.paddingBottom)
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(layoutFavorites) { view, insets ->
            val statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            // Same pattern with 16dp of extra space for the favorites panel.
            view.setPadding(view.paddingLeft, statusBarInsets.top + (16 * resources.displayMetrics.density).toInt(), view.paddingRight, view.paddingBottom)
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(layoutSearch) { view, insets ->
            val statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            view.setPadding(view.paddingLeft, statusBarInsets.top + (8 * resources.displayMetrics.density).toInt(), view.paddingRight, view.paddingBottom)
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(swipeRefreshEvents) { view, insets ->
            val statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            // The events panel only clears the status bar, with no extra spacing.
            view.setPadding(view.paddingLeft, statusBarInsets.top, view.paddingRight, view.paddingBottom)
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(bottomBar) { view, insets ->
            val navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            // Left, top and right padding are forced to 0 here, so any padding set on the bar in
            // the layout is replaced once insets arrive.
            view.setPadding(0, 0, 0, navInsets.bottom)
            insets
        }

        rvMain.layoutManager = LinearLayoutManager(this)
        // Favorites and search results share the three-column poster grid that GridPosterAdapter
        // fills.
        rvFavorites.layoutManager = GridLayoutManager(this, 3)
        rvSearch.layoutManager = GridLayoutManager(this, 3)
        rvEvents.layoutManager = LinearLayoutManager(this)
        rvGenres.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)

        setupBottomNavigation()
        setupSearch()
        // Only the home tab is loaded up front; events wait until their tab is first opened and
        // favorites are read on each visit.
        loadHomeData()

        // Listener para refrescar la pestaña de Eventos desde el gesto
        swipeRefreshEvents.setOnRefreshListener {
            // A pull gesture always refetches, even when an events list is already shown.
            loadEventsData()
        }

        // Verificar actualizaciones al abrir la app
        UpdateManager(this).checkForUpdate()
    }

    // --- DETECCIÓN DE SMART TV ---
    private fun isTvDevice(context: Context): Boolean {
        // Si el fabricante del TV pone esta bandera oficial
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        if (uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true
        }

        // Si tiene las características declaradas de Android TV en el hardware
        val pm = context.packageManager
        if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION) ||
            pm.hasSystemFeature("amazon.hardware.fire_tv")) {
            return true
        }

        // Detector de "TV Boxes" y Amazon Fire TV que no declaran las banderas
        if (Build.MANUFACTURER.equals("Amazon", ignoreCase = true) && Build.MODEL.startsWith("AFT", ignoreCase = true)) {
            return true // ¡Bloqueo total para todas las Amazon Fire TV!
        }

        // Bloqueo absoluto: Si el hardware NO tiene pantalla táctil, 100% es TV o TV Box.
        return !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap, so its single button is the only
     * way out.
     */
    private fun showTvBlockedDialog() {
        AlertDialog.Builder(this)
            .setTitle("Dispositivo no compatible")
            .setMessage("FireGo Móvil no se puede instalar ni utilizar en televisores o TV Boxes.\n\nEsta versión está diseñada exclusivamente para teléfonos y tablets. Para tu televisor, utiliza nuestra versión oficial para Smart TV.")
            .setCancelable(false)
            .setPositiveButton("Salir") { _, _ ->
                finishAffinity()
            }
            .show()
    }

    override fun onResume() {
        super.onResume()
        // On a TV device onCreate returned before binding any view, and only the blocking dialog shows.
        if (!::layoutFavorites.isInitialized) return
        // Favorites are reread on return because another screen may have changed the stored list
        // while this one was paused.
        if (layoutFavorites.visibility == View.VISIBLE) refreshFavorites()
        if (rvMain.visibility == View.VISIBLE && rvMain.adapter != null) {
            // Rebinds only position 0 of the home list each time the activity resumes while home
            // is visible.
            rvMain.adapter?.notifyItemChanged(0)
        }
    }

    /**
     * Every tab listener except Channels calls this first, so at most one panel is left visible
     * after the tab shows its own.
     */
    private fun resetTabsUI() {
        iconHome.setColorFilter(Color.parseColor("#AAAAAA")); tvHome.setTextColor(Color.parseColor("#AAAAAA"))
        iconChannels.setColorFilter(Color.parseColor("#AAAAAA")); tvChannels.setTextColor(Color.parseColor("#AAAAAA"))
        iconEvents.setColorFilter(Color.parseColor("#AAAAAA")); tvEvents.setTextColor(Color.parseColor("#AAAAAA"))
        iconSearch.setColorFilter(Color.parseColor("#AAAAAA")); tvSearch.setTextColor(Color.parseColor("#AAAAAA"))
        iconMyList.setColorFilter(Color.parseColor("#AAAAAA")); tvMyList.setTextColor(Color.parseColor("#AAAAAA"))

        rvMain.visibility = View.GONE
        topHeader.visibility = View.GONE
        layoutSearch.visibility = View.GONE
        layoutFavorites.visibility = View.GONE
        swipeRefreshEvents.visibility = View.GONE
    }

    /**
     * Alpha is set to 0 before the view is made visible so it never flashes at full opacity before
     * the 200ms fade starts.
     */
    private fun crossfadeView(view: View) {
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(200).start()
    }

    private fun setupBottomNavigation() {
        tabHome.setOnClickListener {
            resetTabsUI()
            crossfadeView(rvMain); crossfadeView(topHeader)
            iconHome.setColorFilter(Color.WHITE); tvHome.setTextColor(Color.WHITE)
        }

        // Channels opens a separate activity and leaves the current panel and tab colors
        // untouched.
        tabChannels.setOnClickListener {
            val intent = Intent(this, ChannelsActivity::class.java)
            intent.putExtra("TOKEN", tokenStr)
            startActivity(intent)
        }

        tabEvents.setOnClickListener {
            resetTabsUI()
            crossfadeView(swipeRefreshEvents)
            iconEvents.setColorFilter(Color.WHITE); tvEvents.setTextColor(Color.WHITE)

            // Events are fetched only while rvEvents has no adapter, meaning before the first
            // successful load; a failed load leaves it null, so the next tap tries again.
            if (rvEvents.adapter == null) {
                swipeRefreshEvents.isRefreshing = true
                loadEventsData()
            }
        }

        tabSearch.setOnClickListener {
            resetTabsUI()
            crossfadeView(layoutSearch)
            iconSearch.setColorFilter(Color.WHITE); tvSearch.setTextColor(Color.WHITE)
            etSearch.requestFocus()
        }

        tabMyList.setOnClickListener {
            resetTabsUI()
            crossfadeView(layoutFavorites)
            iconMyList.setColorFilter(Color.WHITE); tvMyList.setTextColor(Color.WHITE)
            refreshFavorites()
        }
    }

    /**
     * Runs the request on the IO dispatcher and switches to Main for every view change, whether it
     * succeeds or fails.
     */
    private fun loadEventsData() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Appends the current time in milliseconds so each request has a distinct URL,
                // which keeps HTTP caches from returning an older copy of the file.
                val antiCacheUrl = "$EVENTS_JSON_URL?t=${System.currentTimeMillis()}"
                val events = RetrofitClient.api.getEventsFromJson(antiCacheUrl)

                withContext(Dispatchers.Main) {
                    swipeRefreshEvents.isRefreshing = false
                    rvEvents.adapter = EventAdapter(events) { clickedEvent ->
                        if (clickedEvent.status.uppercase() == "LIVE" || clickedEvent.status.uppercase() == "EN VIVO") {
                            val intent = Intent(this@MainActivity, EventPlayerActivity::class.java)
                            intent.putExtra("EVENT_NAME", clickedEvent.title)
                            intent.putExtra("STREAM_URL", clickedEvent.streamUrl)
                            intent.putExtra("DRM_KEY", clickedEvent.drmKey)
                            startActivity(intent)
                        } else {
                            Toast.makeText(this@MainActivity, "El evento aún no empieza", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } catch (e: Exception) {
                // A failure keeps whatever event list was already shown and only stops the refresh
                // spinner.
                withContext(Dispatchers.Main) {
                    swipeRefreshEvents.isRefreshing = false
                    Toast.makeText(this@MainActivity, "Error al cargar eventos", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun setupSearch() {
        btnClearSearch.setOnClickListener { etSearch.text.clear() }
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Queries are trimmed before checking, so "a " counts as one character and clears the
            // results instead of searching.
            override fun afterTextChanged(s: Editable?) {
                val query = s.toString().trim()
                btnClearSearch.visibility = if (query.isNotEmpty()) View.VISIBLE else View.GONE
                // The previous pending or running search is cancelled on every edit, so only the
                // text left in place for 600ms reaches performSearch.
                searchJob?.cancel()
                if (query.length >= 2) {
                    tvEmptySearch.visibility = View.GONE; rvSearch.visibility = View.GONE; searchLoader.visibility = View.VISIBLE
                    // lifecycleScope launches on the main dispatcher by default, so performSearch
                    // may touch views directly; the job is also cancelled when the activity is
                    // destroyed.
                    searchJob = lifecycleScope.launch { delay(600); performSearch(query) }
                } else {
                    // Under two characters an empty adapter replaces the old results and the
                    // prompt text is restored.
                    rvSearch.adapter = GridPosterAdapter(emptyList()) {}; tvEmptySearch.visibility = View.VISIBLE; tvEmptySearch.text = "Realiza una búsqueda."; searchLoader.visibility = View.GONE
                }
            }
        })
    }

    /**
     * Runs inside searchJob on the main thread, so the cancellation from afterTextChanged can stop
     * it.
     */
    suspend fun performSearch(query: String) {
        try {
            val results = RetrofitClient.api.searchContent(tokenStr, query)
            searchLoader.visibility = View.GONE; rvSearch.visibility = View.VISIBLE
            if (results.isNotEmpty()) rvSearch.adapter = GridPosterAdapter(results) { itemId -> openDetail(itemId) }
            else {
                rvSearch.visibility = View.GONE
                tvEmptySearch.visibility = View.VISIBLE
                tvEmptySearch.text = "No encontramos resultados para \"$query\""
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            searchLoader.visibility = View.GONE; tvEmptySearch.visibility = View.VISIBLE; tvEmptySearch.text = "Error de conexión."
        }
    }

    private fun refreshFavorites() {
        // Favorites are read fresh on each call, and a new adapter is built every time the list is
        // not empty.
        val favs = FavoritesManager.getFavorites(this)
        if (favs.isEmpty()) { tvEmptyFavs.visibility = View.VISIBLE; rvFavorites.visibility = View.GONE }
        else {
            tvEmptyFavs.visibility = View.GONE; rvFavorites.visibility = View.VISIBLE
            rvFavorites.adapter = GridPosterAdapter(favs) { itemId -> openDetail(itemId) }
        }
    }

    /**
     * The home and genre requests run one after the other, and both must succeed before either
     * list is shown; if either fails, both stay empty.
     */
    private fun loadHomeData() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val homeSections = RetrofitClient.api.getHome(tokenStr)
                val genres = RetrofitClient.api.getGenres(tokenStr)

                // Asignamos la respuesta a nuestro caché estático al abrir la App con éxito
                AppCache.homeSections = homeSections

                withContext(Dispatchers.Main) {
                    mainLoader.visibility = View.GONE; rvMain.visibility = View.VISIBLE
                    // HomeAdapter gets two callbacks: one opens an item by id and the other opens
                    // a category by name.
                    rvMain.adapter = HomeAdapter(homeSections, { id -> openDetail(id) }, { categoryName ->
                        openCategory(categoryName)
                    })
                    rvGenres.adapter = GenreAdapter(genres) { categoryName -> openCategory(categoryName) }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { mainLoader.visibility = View.GONE; Toast.makeText(this@MainActivity, "Error de red", Toast.LENGTH_SHORT).show() }
            }
        }
    }

    /**
     * Public so that adapters or other classes holding this activity can open a category screen
     * with the current token.
     */
    fun openCategory(categoryName: String) {
        val intent = Intent(this, CategoryActivity::class.java)
        intent.putExtra("CATEGORY_NAME", categoryName)
        intent.putExtra("TOKEN", tokenStr)
        startActivity(intent)
    }

    /**
     * Passes the item id and the bearer token under the keys "ID" and "TOKEN".
     */
    fun openDetail(itemId: Int) {
        val intent = Intent(this, DetailActivity::class.java)
        intent.putExtra("ID", itemId); intent.putExtra("TOKEN", tokenStr); startActivity(intent)
    }
}
