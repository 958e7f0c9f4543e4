/*
 * Tests DetailActivity for a series (id 101), a movie (id 1) and an unknown id (999). open()
 * resets the cached home sections and returns the controller, so tests can pause and resume. Each
 * test waits until the detail scroll view is visible. The tests check the meta line, the cast,
 * seasons and episodes, the server sheet that starts PlayerActivity, the similar list, and how
 * saved progress changes the play button.
 */
package com.miveto.com

import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DetailTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    /**
     * Clearing AppCache.homeSections before the launch keeps data cached by an earlier screen from
     * feeding this one.
     */
    private fun open(id: Int): ActivityController<DetailActivity> {
        phone(); Backend.signIn(); AppCache.homeSections = emptyList()
        return launch { putExtra("ID", id); putExtra("TOKEN", "Bearer " + SessionManager.getToken(ctx)) }
    }

    /**
     * The scroll view becomes visible only after the content loads, so text read before this would
     * not match.
     */
    private fun DetailActivity.ready() = waitUntil { findViewById<View>(R.id.detailScroll).visibility == View.VISIBLE }
    private fun DetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun DetailActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Row texts are joined with " | ", so episode rows read as "title | subtitle".
     */
    private fun RecyclerView.rows() = (0 until adapter!!.itemCount).map { row(it).texts().joinToString(" | ") }
    /**
     * Fetched from the latest dialog on every call, because each tap may open a new sheet.
     */
    private fun sheet() = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvServers)

    @Test
    fun seriesShowsMetaCastAndSeasonEpisodes() {
        val d = open(101).get(); d.ready()
        // The meta line is genre, year and rating, separated by a bullet with three spaces on each
        // side.
        assertEquals("Ciencia ficción   •   2020   •   16+", d.text(R.id.tvDetailMeta))
        assertTrue(d.shown(R.id.tvCastTitle))
        assertEquals(listOf("Luis Romero", "Sofía León"), d.findViewById<RecyclerView>(R.id.rvCast).rows())
        // With no saved progress, the button names season 1 episode 1.
        assertEquals("Reproducir T1 E1", d.text(R.id.btnPlayDetail))
        val eps = d.findViewById<RecyclerView>(R.id.rvEpisodes)
        assertEquals(3, eps.adapter!!.itemCount)
        d.findViewById<View>(R.id.layoutSeasonSelector).performClick()
        val picker = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvSeasons)
        assertEquals(listOf("Temporada 1", "Temporada 2"), picker.rows())
        picker.row(1).performClick()
        // Picking a season stores it as the last season for id 101, then relabels the selector and
        // reloads the episode list.
        assertEquals(2, ProgressManager.getLastSeason(ctx, 101))
        assertEquals("Temporada 2 ▾", d.text(R.id.tvSelectedSeason))
        assertEquals(listOf("1. Nuevo rumbo | Episodio 1 • Temporada 2", "2. Aurora | Episodio 2 • Temporada 2"), eps.rows())
        eps.row(1).performClick()
        assertEquals(listOf("S | Servidor 1", "S | Servidor DASH"), sheet().rows())
        // The second server, "Servidor DASH", is chosen, which gives the .mpd URL below.
        sheet().row(1).performClick()
        val play = d.nextStarted()!!
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        assertEquals(Backend.server.baseUrl + "/media/multi.mpd", play.getStringExtra("URL"))
        // The progress key combines the series id, the season and the episode: 101, 2, 2.
        assertEquals("serie_101_2_2", play.getStringExtra("PROGRESS_KEY"))
        assertEquals("Código Estelar T2 E2", play.getStringExtra("TITLE"))
    }

    @Test
    fun movieShowsSimilarPlaysAndOffersToContinue() {
        val c = open(1); val d = c.get(); d.ready()
        assertEquals("Acción   •   2021   •   16+", d.text(R.id.tvDetailMeta))
        val similar = d.findViewById<RecyclerView>(R.id.rvSimilar)
        waitUntil { similar.adapter != null }
        assertTrue(d.shown(R.id.tvSimilarTitle))
        // The similar list holds 15 items, and its first item opens id 5.
        assertEquals(15, similar.adapter!!.itemCount)
        similar.row(0).performClick()
        assertEquals(5, d.nextStarted()!!.getIntExtra("ID", 0))
        d.findViewById<View>(R.id.btnPlayDetail).performClick()
        // The server sheet header shows how many servers are available.
        assertEquals("2 servidores disponibles", (ShadowDialog.getLatestDialog() as Dialog).findViewById<TextView>(R.id.tvSheetCount).text.toString())
        sheet().row(0).performClick()
        val play = d.nextStarted()!!
        assertEquals(Backend.server.baseUrl + "/media/tone.wav", play.getStringExtra("URL"))
        assertEquals("movie_1", play.getStringExtra("PROGRESS_KEY"))
        assertEquals("El Último Horizonte", play.getStringExtra("TITLE"))
        // Progress of 6000 out of 100000 is saved after the player launch. The pause and resume
        // must be enough for the button to switch to "Continuar".
        ProgressManager.saveProgress(ctx, "movie_1", 6000, 100000)
        c.pause().resume()
        assertEquals("Continuar", d.text(R.id.btnPlayDetail))
    }

    @Test
    fun savedEpisodeProgressAndLoadErrors() {
        phone()
        // Three saved entries: S1E1 with a duration of 0, S2E1 at 9000 of 100000, and S2E2 at
        // 95000 of 100000.
        ProgressManager.saveProgress(ctx, "serie_101_1_1", 60000, 0)
        ProgressManager.saveProgress(ctx, "serie_101_2_1", 9000, 100000)
        ProgressManager.saveProgress(ctx, "serie_101_2_2", 95000, 100000)
        val d = open(101).get(); d.ready()
        // With those entries, the button is expected to offer T2 E1, and season 2 is selected on
        // open.
        assertEquals("Continuar T2 E1", d.text(R.id.btnPlayDetail))
        assertEquals("Temporada 2 ▾", d.text(R.id.tvSelectedSeason))
        // An unknown id makes the screen finish and show a load error toast.
        val bad = open(999).get()
        waitUntil { bad.isFinishing }
        assertEquals("Error al cargar contenido.", toast())
    }
}
