/*
 * Shows the details of one catalog item, fetched by the "ID" and "TOKEN" intent extras. The fetch
 * runs on the IO dispatcher and then calls setupUI on the main thread, which fills in the banner,
 * the logo or title, the meta line, the description, favorites, cast, episodes grouped by season
 * and similar titles. The play button and episode taps build a server list and open a bottom
 * sheet. Picking a server starts PlayerActivity with the URL, a progress key and a title. The keys
 * "movie_<id>" and "serie_<id>_<season>_<episode>" are the same ones read back from
 * ProgressManager to choose between "Continuar" and "Reproducir". onResume relies on
 * currentContent being set only after setupUI has run, because rvEpisodes is assigned there.
 */
package com.miveto.com

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DetailActivity : AppCompatActivity() {

    /**
     * Season whose episodes are currently listed. It is chosen in setupUI and changed by the
     * season picker.
     */
    private var selectedSeasonNumber: Int = 1
    /**
     * Episodes grouped by their s field. Seasons that are missing from this map show an empty
     * list.
     */
    private var episodesBySeason: Map<Int, List<Episode>> = mapOf()
    private lateinit var tvSelectedSeason: TextView

    /**
     * Episode the play button starts for series, chosen by updatePlayButtonLogic. While it is
     * null, a series play tap does nothing.
     */
    private var targetPlayEpisode: Episode? = null
    private lateinit var btnPlay: MaterialButton
    private lateinit var rvEpisodes: RecyclerView

    // ✨ Variables para Read More/Less y Contenido Descargado
    private var isDescExpanded = false
    /**
     * Assigned just before setupUI on the main thread, so a non-null value means every view set up
     * in setupUI, including the lateinit rvEpisodes, is ready.
     */
    private var currentContent: ContentItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)

        // A missing extra yields id 0 and an empty token, which are sent to the API unchanged.
        val itemId = intent.getIntExtra("ID", 0)
        val token = intent.getStringExtra("TOKEN") ?: ""

        findViewById<View>(R.id.viewDetailGradient).background = createHBOBackgroundGradient()
        btnPlay = findViewById(R.id.btnPlayDetail)

        val btnBack = findViewById<View>(R.id.btnBack)
        val btnBackSticky = findViewById<View>(R.id.btnBackSticky)

        // Al presionar "Atrás", cierra esta vista
        btnBack.setOnClickListener { finish() }
        btnBackSticky.setOnClickListener { finish() }

        val stickyHeader = findViewById<View>(R.id.stickyHeader)
        // Moves the back button and the sticky header below the status bar, plus 12dp. For
        // example, at density 3 with a 72px status bar, the top margin becomes 72 + 36 = 108px.
        // The insets are returned unconsumed so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(btnBack) { v, insets ->
            val statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            val topMarginDp = (12 * resources.displayMetrics.density).toInt()
            (v.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
                params.topMargin = statusBars.top + topMarginDp
                v.layoutParams = params
            }
            stickyHeader.setPadding(stickyHeader.paddingLeft, statusBars.top + (12 * resources.displayMetrics.density).toInt(), stickyHeader.paddingRight, stickyHeader.paddingBottom)
            insets
        }

        val detailScroll = findViewById<NestedScrollView>(R.id.detailScroll)

        // Local flag captured by the scroll lambda. It flips before each animation starts, so
        // repeated scroll events past the same side of the 50dp threshold do not restart the fade.
        var isHeaderVisible = false
        val scrollThreshold = (50 * resources.displayMetrics.density).toInt()

        detailScroll.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            if (scrollY > scrollThreshold && !isHeaderVisible) {
                isHeaderVisible = true
                stickyHeader.visibility = View.VISIBLE
                stickyHeader.animate().alpha(1f).setDuration(200).start()
            } else if (scrollY <= scrollThreshold && isHeaderVisible) {
                isHeaderVisible = false
                // The flag is checked again when the fade ends. If the user scrolled back down
                // during the fade-out, the header has already been marked visible and must not be
                // hidden.
                stickyHeader.animate().alpha(0f).setDuration(200).withEndAction {
                    if (!isHeaderVisible) stickyHeader.visibility = View.GONE
                }.start()
            }
        }

        // Any exception from the request or from setupUI lands in the catch block. It hides the
        // loader, shows a toast and closes the screen, so no half-filled detail view remains.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Pedimos los detalles (con sinopsis y episodios) a la API
                val content = RetrofitClient.api.getDetails(token, itemId)
                withContext(Dispatchers.Main) {
                    currentContent = content
                    setupUI(content, token)
                    findViewById<ProgressBar>(R.id.detailLoader).visibility = View.GONE
                    detailScroll.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    findViewById<ProgressBar>(R.id.detailLoader).visibility = View.GONE
                    Toast.makeText(this@DetailActivity, "Error al cargar contenido.", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
    }

    /**
     * Returning from the player may have changed the saved positions, so the play label and the
     * episode rows are recomputed from the cached item instead of fetching again.
     */
    override fun onResume() {
        super.onResume()
        currentContent?.let {
            updatePlayButtonLogic(it)
            if (!it.episodes.isNullOrEmpty()) {
                rvEpisodes.adapter?.notifyDataSetChanged()
            }
        }
    }

    fun setupUI(item: ContentItem, token: String) {
        findViewById<TextView>(R.id.tvStickyTitle).text = item.title

        val imgBanner = findViewById<ImageView>(R.id.imgDetailBanner)
        // Falls back to the poster when there is no banner. The same fallback is passed to the
        // episode adapter.
        val imageUrl = item.bannerUrl ?: item.posterUrl
        val bannerLoader = Coil.imageLoader(imgBanner.context)
        val bannerRequest = ImageRequest.Builder(imgBanner.context).data(imageUrl).target(imgBanner).crossfade(true).build()
        bannerLoader.enqueue(bannerRequest)

        val imgLogo = findViewById<ImageView>(R.id.imgDetailLogo)
        val tvTitle = findViewById<TextView>(R.id.tvDetailTitle)
        if (!item.logoUrl.isNullOrEmpty()) {
            imgLogo.visibility = View.VISIBLE
            tvTitle.visibility = View.GONE
            val logoLoader = Coil.imageLoader(imgLogo.context)
            val logoRequest = ImageRequest.Builder(imgLogo.context).data(item.logoUrl).target(imgLogo).build()
            logoLoader.enqueue(logoRequest)
        } else {
            imgLogo.visibility = View.GONE
            tvTitle.visibility = View.VISIBLE
            tvTitle.text = item.title
        }

        // Builds the meta line from three parts and drops any that are empty. For example,
        // categories [" Drama "], year 2019 and rating "16+" give "Drama   •   2019   •   16+".
        // With no categories and type "movie", the first part becomes "Movie". A year of 0 or less
        // is omitted.
        val firstCategory = item.categories?.firstOrNull()?.trim() ?: item.type.replaceFirstChar { it.uppercase() }
        val year = if (item.year != null && item.year > 0) item.year.toString() else ""
        val rating = item.ageRating?.trim() ?: ""
        val finalMetaString = listOf(firstCategory, year, rating).filter { it.isNotEmpty() }.joinToString("   •   ")
        findViewById<TextView>(R.id.tvDetailMeta).text = finalMetaString

        val tvDesc = findViewById<TextView>(R.id.tvDetailDesc)
        val tvReadMore = findViewById<TextView>(R.id.tvReadMore)
        val cleanDesc = item.description?.trim() ?: ""

        if (cleanDesc.isNotBlank()) {
            tvDesc.text = cleanDesc
            // lineCount is only known after layout, so the check is posted. Only descriptions
            // longer than three lines are clamped and get the toggle shown.
            tvDesc.post {
                if (tvDesc.lineCount > 3) {
                    tvReadMore.visibility = View.VISIBLE
                    tvDesc.maxLines = 3
                }
            }
        } else {
            tvDesc.text = "Sin descripción."
        }

        // Toggles between an unlimited height and three lines. The listener is attached even when
        // the toggle stays hidden.
        tvReadMore.setOnClickListener {
            isDescExpanded = !isDescExpanded
            if (isDescExpanded) {
                tvDesc.maxLines = Integer.MAX_VALUE
                tvReadMore.text = "Ver menos"
            } else {
                tvDesc.maxLines = 3
                tvReadMore.text = "Ver más"
            }
        }

        updatePlayButtonLogic(item)

        // Movies parse their servers from embedUrl. Series use targetPlayEpisode, which
        // updatePlayButtonLogic set just above, and the key format matches the one that method
        // reads progress from.
        btnPlay.setOnClickListener {
            if (item.type == "movie") {
                val servers = parseServers(item.embedUrl)
                showServerDialog(servers, "movie_${item.id}", item.title)
            } else {
                val ep = targetPlayEpisode ?: return@setOnClickListener
                val titleToPlay = "${item.title} T${ep.s} E${ep.ep}"
                val servers = getServersFromEpisode(ep, item.embedUrl)
                val serieKey = "serie_${item.id}_${ep.s}_${ep.ep}"
                showServerDialog(servers, serieKey, titleToPlay)
            }
        }

        val imgFav = findViewById<ImageView>(R.id.imgFavDetailIcon)
        val btnFav = findViewById<View>(R.id.btnFavDetail)

        // The icon reflects the stored state at load time. Toggling uses the returned value rather
        // than reading the store again.
        val isFav = FavoritesManager.isFavorite(this, item.id)
        updateFavIcon(imgFav, isFav)

        btnFav.setOnClickListener {
            val newIsFav = FavoritesManager.toggleFavorite(this@DetailActivity, item)
            updateFavIcon(imgFav, newIsFav)
            Toast.makeText(this@DetailActivity, if (newIsFav) "Agregado a Mi Lista" else "Eliminado", Toast.LENGTH_SHORT).show()
        }

        val rvCast = findViewById<RecyclerView>(R.id.rvCast)
        if (!item.cast.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tvCastTitle).visibility = View.VISIBLE
            rvCast.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            rvCast.adapter = CastAdapter(item.cast)
        }

        // Assigned on every setupUI call, before any episode work, so onResume can safely reach it
        // once currentContent is set.
        rvEpisodes = findViewById(R.id.rvEpisodes)
        tvSelectedSeason = findViewById(R.id.tvSelectedSeason)
        val safeEpisodes = item.episodes ?: emptyList()

        if (safeEpisodes.isNotEmpty()) {
            findViewById<View>(R.id.layoutEpisodesHeader).visibility = View.VISIBLE
            rvEpisodes.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

            episodesBySeason = safeEpisodes.groupBy { it.s }
            val availableSeasons = episodesBySeason.keys.sorted()

            val lastSeason = ProgressManager.getLastSeason(this, item.id)
            // Season order of preference: first the saved last season if it still exists, then the
            // season of the episode picked for the play button, then the lowest season, and
            // finally 1. For example, with seasons [1,2,3], a saved 5 and a target episode in
            // season 2, season 2 is shown.
            selectedSeasonNumber = if (lastSeason != -1 && availableSeasons.contains(lastSeason)) lastSeason else (targetPlayEpisode?.s ?: availableSeasons.firstOrNull() ?: 1)

            updateEpisodesList(item)

            findViewById<View>(R.id.layoutSeasonSelector).setOnClickListener {
                showSeasonPicker(availableSeasons, item)
            }
        }

        loadSimilarContent(item, token)
    }

    /**
     * Movies show "Continuar" once more than 5000 ms have been saved. For series, every episode is
     * checked in list order. One counts as in progress when its position is over 5 s and the
     * duration is either unknown (0) or more than 10 s away. The last such episode in list order
     * wins, and without one the first episode is used. For example, position 600000 with duration
     * 605000 fails 600000 < 595000, so that episode is treated as finished.
     */
    private fun updatePlayButtonLogic(item: ContentItem) {
        if (item.type == "movie") {
            val movieKey = "movie_${item.id}"
            val savedPos = ProgressManager.getPosition(this, movieKey)
            btnPlay.text = if (savedPos > 5000) "Continuar" else "Reproducir"
        } else {
            val safeEpisodes = item.episodes ?: emptyList()
            if (safeEpisodes.isNotEmpty()) {
                var lastEpToWatch: Episode? = null
                var pos = 0L
                for (ep in safeEpisodes) {
                    val serieKey = "serie_${item.id}_${ep.s}_${ep.ep}"
                    val p = ProgressManager.getPosition(this, serieKey)
                    val d = ProgressManager.getDuration(this, serieKey)
                    if (p > 5000 && (d == 0L || p < d - 10000L)) {
                        lastEpToWatch = ep
                        pos = p
                    }
                }
                targetPlayEpisode = lastEpToWatch ?: safeEpisodes.first()
                // pos is only above 5000 when an in-progress episode was found, so this picks the
                // "Continuar" label exactly in that case.
                if (pos > 5000) btnPlay.text = "Continuar T${targetPlayEpisode!!.s} E${targetPlayEpisode!!.ep}"
                else btnPlay.text = "Reproducir T${targetPlayEpisode!!.s} E${targetPlayEpisode!!.ep}"
            } else {
                btnPlay.text = "Reproducir"
            }
        }
    }

    /**
     * Works in two passes. First it scores items already cached from the home sections, removing
     * duplicates by id, and shows the top 12 at once. Then, if the item has a category, it fetches
     * that category from the API and, when anything scores, replaces the list with the top 15.
     * Errors in the second pass are ignored and the local list stays.
     */
    private fun loadSimilarContent(item: ContentItem, activeToken: String) {
        val tvSimilarTitle = findViewById<TextView>(R.id.tvSimilarTitle)
        val rvSimilar = findViewById<RecyclerView>(R.id.rvSimilar)

        val allLocal = AppCache.homeSections.flatMap { it.items }.distinctBy { it.id }

        val filteredLocal = allLocal.mapNotNull { other ->
            val score = calculateSimilarityScore(item, other)
            if (score > 0) Pair(other, score) else null
        }.sortedByDescending { it.second }.map { it.first }.take(12)

        if (filteredLocal.isNotEmpty()) {
            tvSimilarTitle.visibility = View.VISIBLE
            rvSimilar.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            rvSimilar.adapter = SimilarAdapter(filteredLocal) { clickedId ->
                val intent = Intent(this, DetailActivity::class.java)
                intent.putExtra("ID", clickedId)
                intent.putExtra("TOKEN", activeToken)
                startActivity(intent)
            }
        }

        // Without a first category there is nothing to query, so only the local pass applies.
        val searchCategory = item.categories?.firstOrNull()?.trim() ?: ""
        if (searchCategory.isEmpty()) return

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val categoryResults = RetrofitClient.api.getCategoryContent(activeToken, searchCategory, item.type)
                val scoredList = categoryResults.mapNotNull { other ->
                    val score = calculateSimilarityScore(item, other)
                    if (score > 0) Pair(other, score) else null
                }.sortedByDescending { it.second }.map { it.first }.take(15)

                if (scoredList.isNotEmpty()) {
                    withContext(Dispatchers.Main) {
                        tvSimilarTitle.visibility = View.VISIBLE
                        rvSimilar.layoutManager = LinearLayoutManager(this@DetailActivity, LinearLayoutManager.HORIZONTAL, false)
                        rvSimilar.adapter = SimilarAdapter(scoredList) { clickedId ->
                            val intent = Intent(this@DetailActivity, DetailActivity::class.java)
                            intent.putExtra("ID", clickedId)
                            intent.putExtra("TOKEN", activeToken)
                            startActivity(intent)
                        }
                    }
                }
            } catch (e: Exception) {}
        }
    }

    /**
     * Returns -1 for the item itself or when one type is "movie" and the other is not. Otherwise
     * it adds 10 per shared category, 5 for the same first category, 15 per shared cast name, and
     * 4 for years within 2 or 2 for years within 5. Categories and names are compared trimmed and
     * lowercased. For example, a target in [Drama, Crime] from 2020 with actor A, against a
     * candidate in [Drama] from 2022 with A, scores 10+5+15+4 = 34. Callers keep only scores above
     * 0.
     */
    fun calculateSimilarityScore(target: ContentItem, candidate: ContentItem): Int {
        if (candidate.id == target.id) return -1

        val targetType = target.type.lowercase().trim()
        val candType = candidate.type.lowercase().trim()
        if (targetType == "movie" && candType != "movie") return -1
        if (targetType != "movie" && candType == "movie") return -1

        var points = 0

        val targetCats = target.categories?.map { it.trim().lowercase() }?.toSet() ?: emptySet()
        val candidateCats = candidate.categories?.map { it.trim().lowercase() }?.toSet() ?: emptySet()
        val sharedCats = targetCats.intersect(candidateCats)
        points += (sharedCats.size * 10)

        val targetFirstCat = target.categories?.firstOrNull()?.trim()?.lowercase()
        val candidateFirstCat = candidate.categories?.firstOrNull()?.trim()?.lowercase()
        if (!targetFirstCat.isNullOrEmpty() && targetFirstCat == candidateFirstCat) points += 5

        val getCastNames = { castList: List<CastItem>? -> castList?.mapNotNull { it.name?.trim()?.lowercase() }?.toSet() ?: emptySet<String>() }
        val targetActors = getCastNames(target.cast)
        val candidateActors = getCastNames(candidate.cast)
        val sharedActors = targetActors.intersect(candidateActors)
        points += (sharedActors.size * 15)

        val tYear = target.year ?: 0
        val cYear = candidate.year ?: 0
        if (tYear > 0 && cYear > 0) {
            val diff = Math.abs(tYear - cYear)
            if (diff <= 2) points += 4
            else if (diff <= 5) points += 2
        }

        // A same-type candidate with nothing in common still gets 1, so it passes the callers'
        // filter. Two different non-movie types with 0 points are dropped.
        if (points == 0 && targetType == candType) points = 1

        return points
    }

    /**
     * Server priority is the episode's urls list, then its single url named "Servidor 1", then
     * servers parsed from the item's embedUrl. The result may be empty, which showServerDialog
     * reports with a toast.
     */
    private fun getServersFromEpisode(ep: Episode, fallbackEmbedUrl: String?): List<ServerOption> {
        val servers = mutableListOf<ServerOption>()
        if (!ep.urls.isNullOrEmpty()) {
            servers.addAll(ep.urls)
        } else if (!ep.url.isNullOrBlank()) {
            servers.add(ServerOption("Servidor 1", ep.url))
        }
        if (servers.isEmpty() && !fallbackEmbedUrl.isNullOrBlank()) servers.addAll(parseServers(fallbackEmbedUrl))
        return servers
    }

    /**
     * Builds a new adapter for the selected season each time it is called. Episode taps use the
     * same key and title format as the play button, so progress saved by the player matches what
     * updatePlayButtonLogic reads.
     */
    private fun updateEpisodesList(item: ContentItem) {
        tvSelectedSeason.text = "Temporada $selectedSeasonNumber ▾"
        val currentEps = episodesBySeason[selectedSeasonNumber] ?: emptyList()
        rvEpisodes.adapter = EpisodeAdapter(currentEps, item.bannerUrl ?: item.posterUrl, item.id) { ep ->
            val servers = getServersFromEpisode(ep, item.embedUrl)
            val titleToPlay = "${item.title} T${ep.s} E${ep.ep}"
            val serieKey = "serie_${item.id}_${ep.s}_${ep.ep}"
            showServerDialog(servers, serieKey, titleToPlay)
        }
    }

    /**
     * Full-screen dialog with a transparent background listing every season. Choosing one saves it
     * through ProgressManager.saveLastSeason, which setupUI reads on the next visit, then rebuilds
     * the episode list and closes.
     */
    private fun showSeasonPicker(seasons: List<Int>, item: ContentItem) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val v = layoutInflater.inflate(R.layout.dialog_netflix_seasons, null)
        dialog.setContentView(v)

        dialog.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setWindowAnimations(android.R.style.Animation_Dialog)
        }

        v.findViewById<View>(R.id.btnCloseSeason).setOnClickListener { dialog.dismiss() }

        val rv = v.findViewById<RecyclerView>(R.id.rvSeasons)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = object : RecyclerView.Adapter<SeasonViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeasonViewHolder {
                val itemView = layoutInflater.inflate(R.layout.item_season, parent, false)
                return SeasonViewHolder(itemView)
            }
            override fun getItemCount() = seasons.size
            override fun onBindViewHolder(holder: SeasonViewHolder, position: Int) {
                val s = seasons[position]
                holder.tvName.text = "Temporada $s"

                // Each row is rebound fully in both branches, so recycled rows never keep the
                // highlighted style of another season.
                if (s == selectedSeasonNumber) {
                    holder.tvName.alpha = 1f
                    holder.tvName.textSize = 24f
                    holder.tvName.typeface = Typeface.DEFAULT_BOLD
                } else {
                    holder.tvName.alpha = 0.45f
                    holder.tvName.textSize = 20f
                    holder.tvName.typeface = Typeface.DEFAULT
                }

                holder.itemView.setOnClickListener {
                    selectedSeasonNumber = s
                    ProgressManager.saveLastSeason(this@DetailActivity, item.id, s)
                    updateEpisodesList(item)
                    dialog.dismiss()
                }
            }
        }
        dialog.show()
    }

    class SeasonViewHolder(v: View) : RecyclerView.ViewHolder(v) { val tvName: TextView = v.findViewById(R.id.tvSeasonName) }

    private fun updateFavIcon(iv: ImageView, isFav: Boolean) {
        iv.setImageResource(if (isFav) R.drawable.ic_check_minimal else R.drawable.ic_plus_minimal)
    }

    /**
     * An empty list only shows a toast. Otherwise a bottom sheet lists the servers, and tapping a
     * row dismisses it and opens the player with that server's URL.
     */
    private fun showServerDialog(servers: List<ServerOption>, progressKey: String, titleToPlay: String) {
        if (servers.isEmpty()) {
            Toast.makeText(this, "No hay servidores disponibles", Toast.LENGTH_SHORT).show()
            return
        }

        val dialog = BottomSheetDialog(this, R.style.CustomBottomSheetDialogTheme)
        val v = layoutInflater.inflate(R.layout.bottom_sheet_servers, null)
        dialog.setContentView(v)

        dialog.setOnShowListener {
            // The sheet container's default background is cleared so that only the inflated
            // layout's own background shows.
            val bottomSheet = dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
            bottomSheet?.let {
                it.setBackground(null)
                it.setBackgroundColor(Color.TRANSPARENT)
            }

            val window = dialog.window
            if (window != null) {
                window.navigationBarColor = Color.parseColor("#121212")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    // Clears just the light navigation bar flag with a bitwise and, keeping the
                    // other UI visibility flags. This applies on API 27 and above; the contrast
                    // setting below needs API 29.
                    window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    window.isNavigationBarContrastEnforced = false
                }
            }
        }

        v.findViewById<TextView>(R.id.tvSheetTitle).text = "Elige un servidor"
        v.findViewById<TextView>(R.id.tvSheetCount).text = "${servers.size} servidores disponibles"

        val rvServers = v.findViewById<RecyclerView>(R.id.rvServers)
        rvServers.layoutManager = LinearLayoutManager(this)

        rvServers.adapter = object : RecyclerView.Adapter<ServerViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServerViewHolder {
                val itemView = layoutInflater.inflate(R.layout.item_server, parent, false)
                return ServerViewHolder(itemView)
            }

            override fun getItemCount() = servers.size

            override fun onBindViewHolder(holder: ServerViewHolder, position: Int) {
                val server = servers[position]
                holder.tvName.text = server.name
                // The badge shows the server name's first character uppercased, or "S" when the
                // name is empty.
                holder.tvLetter.text = server.name.firstOrNull()?.toString()?.uppercase() ?: "S"

                holder.root.setOnClickListener {
                    dialog.dismiss()
                    val intent = Intent(this@DetailActivity, PlayerActivity::class.java).apply {
                        putExtra("URL", server.url)
                        putExtra("PROGRESS_KEY", progressKey)
                        putExtra("TITLE", titleToPlay)
                    }
                    startActivity(intent)
                }
            }
        }

        dialog.show()
    }

    /**
     * Holds the views of one item_server row. The click handler is attached to root in
     * onBindViewHolder.
     */
    class ServerViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val root: View = v.findViewById(R.id.btnServerRoot)
        val tvName: TextView = v.findViewById(R.id.tvServerName)
        val tvLetter: TextView = v.findViewById(R.id.tvServerLetter)
        val btnPlay: View = v.findViewById(R.id.btnPlayServer)
    }
}
