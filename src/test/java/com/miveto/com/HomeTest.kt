/*
 * Tests the home flow of MainActivity and CategoryActivity: the hero slider and sections, genre
 * and "see more" navigation, paging in a category, debounced search, My List, events, and the
 * update check that leads to downloading and installing an APK. home() signs in, launches and
 * waits for the main list. Lists are measured and laid out at a fixed size before rows are read,
 * because RecyclerView creates child views only during layout. Time-based behavior is driven by
 * advancing the main looper by set amounts.
 */
package com.miveto.com

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import java.io.File
import java.time.Duration
import kotlin.reflect.KClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Set by home(); only tests that called it may pause or destroy through it.
     */
    private lateinit var ctl: ActivityController<MainActivity>

    private fun home(): MainActivity {
        phone(); Backend.signIn()
        ctl = launch()
        return ctl.get().also { m -> waitUntil { m.findViewById<RecyclerView>(R.id.rvMain).adapter != null } }
    }

    /**
     * EXACTLY specs force the given pixel size, whatever the layout params say.
     */
    private fun spec(px: Int) = View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY)
    /**
     * Lays out the list at 1080 by h pixels so that rows within that height exist. Taller values
     * bind more rows.
     */
    private fun Activity.rv(id: Int, h: Int = 1920) = findViewById<RecyclerView>(id).apply { measure(spec(1080), spec(h)); layout(0, 0, 1080, h) }
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    /** The next started activity of that class; skips others (the update check starts UpdateActivity at any time). */
    private fun Activity.started(c: KClass<*>) = generateSequence { nextStarted() }.firstOrNull { it.component?.className == c.java.name }
    /**
     * Row 0 of the main list holds the ViewPager2 slider. Child 0 of a ViewPager2 is its internal
     * RecyclerView, and its row 0 is the first hero page.
     */
    private fun slide(rvMain: RecyclerView) = (rvMain.row(0).findViewById<ViewPager2>(R.id.vpSlider).getChildAt(0) as RecyclerView).row(0)
    /**
     * Moves the main looper forward 700 ms, past the search input delay the tests rely on.
     */
    private fun debounce() = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(700))

    @Test
    fun homeShowsSectionsAndHeroAndOpensCategories() {
        val m = home()
        // 20000 px is tall enough for every section to be laid out. Row 0 is the slider, so titles
        // start at row 1.
        val rows = m.rv(R.id.rvMain, 20000)
        assertEquals(listOf("Tendencias", "Acción", "Ciencia ficción", "Comedia", "Drama", "Animación"),
            (1 until rows.adapter!!.itemCount).map { rows.row(it).findViewById<TextView>(R.id.tvCategoryTitle).text.toString() })
        val hero = slide(rows)
        // The first hero page shows the meta line and its two button labels, with the logo
        // visible.
        assertEquals(listOf("Ciencia ficción   •   2020   •   16+", "Ver Ahora", "Mi Lista"), hero.texts())
        assertEquals(View.VISIBLE, hero.findViewById<View>(R.id.imgHeroLogo).visibility)
        hero.findViewById<View>(R.id.btnPlayHero).performClick()
        assertEquals(101, m.started(DetailActivity::class)!!.getIntExtra("ID", 0))
        // Genre row 2 is "Comedia". The category screen gets that name and the token with the
        // "Bearer " prefix.
        m.rv(R.id.rvGenres).row(2).performClick()
        val cat = m.started(CategoryActivity::class)!!
        assertEquals("Comedia", cat.getStringExtra("CATEGORY_NAME"))
        assertEquals("Bearer " + SessionManager.getToken(m), cat.getStringExtra("TOKEN"))
        // "See more" on the first section opens its category.
        rows.row(1).findViewById<View>(R.id.btnSeeMore).performClick()
        assertEquals("Tendencias", m.started(CategoryActivity::class)!!.getStringExtra("CATEGORY_NAME"))
        val pager = rows.row(0).findViewById<ViewPager2>(R.id.vpSlider)
        // After the activity is destroyed, the slider's page is recorded once 6 s have passed and
        // must be the same 11 s later, so auto-advance has stopped.
        ctl.pause().stop().destroy()
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6))
        val page = pager.currentItem
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals(page, pager.currentItem)
    }

    @Test
    fun categoryAppendsPagesOnScrollUntilAShortPage() {
        phone(); Backend.signIn()
        val token = "Bearer " + SessionManager.getToken(RuntimeEnvironment.getApplication())
        // CATEGORY_TYPE is passed along with the name and token when the category is opened
        // directly.
        val c = launch<CategoryActivity> { putExtra("CATEGORY_NAME", "Acción"); putExtra("CATEGORY_TYPE", "movie"); putExtra("TOKEN", token) }.get()
        val rv = c.findViewById<RecyclerView>(R.id.rvCategory)
        val more = c.findViewById<View>(R.id.bottomLoaderCategory)
        waitUntil { rv.adapter!!.itemCount > 0 }
        // The first page holds 20 items.
        assertEquals(20, rv.adapter!!.itemCount)
        // With a 400 px viewport, scrolling 5000 px reaches the end and shows the bottom loader.
        c.rv(R.id.rvCategory, 400).scrollBy(0, 5000)
        assertEquals(View.VISIBLE, more.visibility)
        waitUntil { more.visibility == View.GONE }
        // The second page adds 6 items, for 26 in total. Because it is shorter than the first, it
        // is treated as the last page.
        assertEquals(26, rv.adapter!!.itemCount)
        val offset = c.rv(R.id.rvCategory, 400).computeVerticalScrollOffset()
        // The list still scrolls, but no loader appears and the count stays at 26, so no further
        // page is requested.
        rv.scrollBy(0, 5000)
        assertTrue(rv.computeVerticalScrollOffset() > offset)
        assertEquals(View.GONE, more.visibility)
        waitUntil { true }
        assertEquals(26, rv.adapter!!.itemCount)
    }

    @Test
    fun searchShowsResultsAfterDebounceOrNoMatchText() {
        val m = home()
        m.tap(R.id.tabSearch)
        val et = m.findViewById<EditText>(R.id.etSearch)
        val empty = m.findViewById<TextView>(R.id.tvEmptySearch)
        // Right after typing, with no time advanced, the loader is already visible. Results come
        // only after the debounce.
        et.setText("fuego")
        shadowOf(getMainLooper()).idle()
        assertEquals(View.VISIBLE, m.findViewById<View>(R.id.searchLoader).visibility)
        debounce()
        waitUntil { m.findViewById<View>(R.id.rvSearch).visibility == View.VISIBLE }
        val grid = m.rv(R.id.rvSearch)
        assertEquals(1, grid.adapter!!.itemCount)
        grid.row(0).performClick()
        // The single result for "fuego" opens id 5.
        assertEquals(5, m.started(DetailActivity::class)!!.getIntExtra("ID", 0))
        et.setText("zzz")
        debounce()
        waitUntil { empty.visibility == View.VISIBLE }
        // When nothing matches, the message quotes the query and the grid is hidden.
        assertEquals("No encontramos resultados para \"zzz\"", empty.text.toString())
        assertEquals(View.GONE, grid.visibility)
        // A search is debounced, then the field is cleared. The prompt text must replace any
        // result state.
        et.setText("fuego")
        debounce()
        et.setText("")
        waitUntil { true }
        assertEquals("Realiza una búsqueda.", empty.text.toString())
    }

    @Test
    fun myListShowsWhatTheHeroAddsAndDropsWhatItRemoves() {
        val m = home()
        // The hero's favorite button is looked up before switching tabs and is reused for both
        // toggles.
        val fav = slide(m.rv(R.id.rvMain)).findViewById<View>(R.id.btnFavHero)
        val empty = m.findViewById<View>(R.id.tvEmptyFavs)
        m.tap(R.id.tabMyList)
        assertEquals(View.VISIBLE, empty.visibility)
        fav.performClick()
        assertEquals("Agregado a Mi Lista", toast())
        // Tapping the tab again rebuilds the list, so the added item appears.
        m.tap(R.id.tabMyList)
        assertEquals(View.GONE, empty.visibility)
        val grid = m.rv(R.id.rvFavorites)
        assertEquals(1, grid.adapter!!.itemCount)
        grid.row(0).performClick()
        assertEquals(101, m.started(DetailActivity::class)!!.getIntExtra("ID", 0))
        fav.performClick()
        assertEquals("Eliminado de Mi Lista", toast())
        // After removal, the pause and resume must refresh My List so it shows the empty text
        // again.
        ctl.pause().resume()
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(View.GONE, grid.visibility)
    }

    @Test
    fun eventsOpenLiveOnesAndToastTheOthers() {
        val m = home()
        m.tap(R.id.tabEvents)
        waitUntil { m.findViewById<RecyclerView>(R.id.rvEvents).adapter != null }
        // The refresh spinner must be off once the events have loaded.
        assertFalse(m.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshEvents).isRefreshing)
        val rv = m.rv(R.id.rvEvents)
        rv.row(0).performClick()
        assertEquals("Final de Copa", m.started(EventPlayerActivity::class)!!.getStringExtra("EVENT_NAME"))
        rv.row(1).performClick()
        val live = m.started(EventPlayerActivity::class)!!
        // The live event passes its name, stream URL and DRM_KEY extra on to EventPlayerActivity.
        assertEquals(listOf("Clásico Nacional", Backend.server.baseUrl + "/media/tone.wav", "8a7f3c2e1d4b5a6978c0e1f2a3b4c5d6:1f2e3d4c5b6a79881726354453627180"),
            listOf("EVENT_NAME", "STREAM_URL", "DRM_KEY").map { live.getStringExtra(it) })
        // The third event carries the "AÚN NO EMPIEZA" label. Tapping it only shows a toast and
        // starts no player.
        assertEquals(listOf("AÚN NO EMPIEZA", "Gran Premio de Montaña"), rv.row(2).texts())
        rv.row(2).performClick()
        assertEquals("El evento aún no empieza", toast())
        assertNull(m.started(EventPlayerActivity::class))
    }

    @Test
    fun updateCheckOpensUpdateThatDownloadsAndInstalls() {
        val m = home()
        var i: Intent? = null
        // The update check runs on its own after home loads. The intent is captured once
        // UpdateActivity is started.
        waitUntil { m.started(UpdateActivity::class)?.also { i = it } != null }
        assertEquals(listOf(Backend.server.baseUrl + "/files/app-update.apk", "1.1", "Mejoras de rendimiento y corrección de errores.", "1.0"),
            listOf("APK_URL", "NEW_VERSION", "NOTES", "CURRENT_VERSION").map { i!!.getStringExtra(it) })
        // A separate UpdateActivity is built from the captured intent, so it receives exactly the
        // extras that MainActivity sent.
        val u = Robolectric.buildActivity(UpdateActivity::class.java, i).setup().get()
        val seen = mutableListOf<String>()
        // Every change to the progress text is recorded, so both the 100% step and the final
        // message can be checked.
        u.tvProgressText.doAfterTextChanged { seen += it.toString() }
        u.btnDownload.performClick()
        assertEquals(View.VISIBLE, u.layoutProgress.visibility)
        assertEquals(View.GONE, u.btnDownload.visibility)
        waitUntil { u.btnInstall.visibility == View.VISIBLE }
        assertTrue(seen.toString(), "Descargando... 100%" in seen && seen.last() == "¡Descarga completa!")
        assertEquals(100, u.progressBar.progress)
        // The downloaded file must be 64 KiB and be stored in the app's external Downloads
        // directory.
        assertEquals(64 * 1024L, File(u.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "firego_update.apk").length())
        // The install intent opens the APK through the app's FileProvider, using the
        // package-archive MIME type and a read grant.
        val install = u.nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.miveto.com.fileprovider", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
