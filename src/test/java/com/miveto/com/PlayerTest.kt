/*
 * Robolectric tests of the two player screens against media generated by the stub backend:
 * PlayerActivity for catalogue items and EventPlayerActivity for live events. Every test calls
 * phone() first, which starts the shared stub server before any URL is built from its base
 * address. ExoPlayer loads on its own thread, so waits go through until, which advances the main
 * looper's clock and also sleeps for real each round. Progress and subtitle settings reach the
 * screens through ProgressManager and SubtitleManager, which the tests write before building an
 * activity.
 */
package com.miveto.com

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.media.AudioManager
import android.media.AudioManager.STREAM_MUSIC
import android.os.Looper.getMainLooper
import android.os.SystemClock
import android.util.TypedValue
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private fun media(f: String) = Backend.server.baseUrl + "/media/" + f
    /**
     * Returns an unstarted controller, so each test chooses how far to drive the lifecycle; the
     * PROGRESS_KEY "movie_1" is the same key the progress test reads back through ProgressManager.
     */
    private fun movie(url: String = media("tone.wav")) = Robolectric.buildActivity(PlayerActivity::class.java, Intent(ctx, PlayerActivity::class.java)
        .putExtra("URL", url).putExtra("PROGRESS_KEY", "movie_1").putExtra("TITLE", "El Último Horizonte"))
    private fun Activity.player(id: Int = R.id.playerView) = findViewById<PlayerView>(id).player!!
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun idle(ms: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Advances the clock while ExoPlayer works on its own thread. */
    private fun until(cond: () -> Boolean) {
        // At most 1500 rounds of 10 ms looper time plus 3 ms real sleep, so up to 15 s of
        // simulated time; the sleep lets the player thread make progress between rounds. The final
        // assert fails the test if the condition never held.
        repeat(1500) { if (!cond()) { idle(10); Thread.sleep(3) } }
        assertTrue(cond())
    }

    /** Ready, or already played the 3 s tone to its end. */
    private fun Player.ready() = until { playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED }

    /**
     * Collects the formats of the tracks currently selected in every group of the given type, for
     * example [720] as heights after picking the 720p row.
     */
    private fun Player.selected(type: Int) = currentTracks.groups.filter { it.type == type }
        .flatMap { g -> (0 until g.length).filter { g.isTrackSelected(it) }.map { g.getTrackFormat(it) } }

    /** Opens a track sheet: its title and row labels, and the list to tap. */
    private fun Activity.sheet(btn: Int): Pair<List<String>, RecyclerView> {
        findViewById<View>(btn).performClick()
        val d = ShadowDialog.getLatestDialog()
        // The dialog's list has no size until it is measured and laid out, and until then it
        // creates no view holders, so the row lookups below would get null.
        val rv = d.findViewById<RecyclerView>(R.id.rvSelectionList).apply { measure(0, 0); layout(0, 0, 1080, 1920) }
        val rows = (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tvTrackName).text.toString() }
        // The title goes first, then one label per row, for example ["Audio", "es", "en"].
        return listOf(d.findViewById<TextView>(R.id.tvSelectionTitle).text.toString()) + rows to rv
    }

    @Test
    fun playsResumesAndSavesProgress() {
        phone()
        // Saved before create, so the player already sits at 1200 ms right after create, before
        // start or resume run.
        ProgressManager.saveProgress(ctx, "movie_1", 1200, 3000)
        val c = movie().create()
        val a = c.get(); val p = a.player()
        assertEquals(1200, p.currentPosition)
        c.start().resume().visible()
        assertEquals("El Último Horizonte", a.text(R.id.tvPlayerTitle))
        p.ready()
        assertEquals(3000, p.duration)
        a.findViewById<View>(R.id.btnQuality).performClick()
        // The plain WAV has no video tracks, so the quality button only shows a toast.
        assertEquals("No hay pistas disponibles", toast())
        p.seekTo(1700)
        // Pausing stores both the position (1700) and the duration (3000) under the intent's
        // progress key.
        c.pause()
        assertEquals(1700L to 3000L, ProgressManager.getPosition(ctx, "movie_1") to ProgressManager.getDuration(ctx, "movie_1"))
    }

    @Test
    fun volumeBarSetsStreamVolumeThenLoudnessGainAndControlsHide() {
        phone()
        val am = ctx.getSystemService(AudioManager::class.java)
        am.setStreamVolume(STREAM_MUSIC, 3, 0)
        val a = movie().setup().get()
        // Played out first, so that its threads are idle while the hide timer is timed against the clock.
        a.player().let { p -> until { p.playbackState == Player.STATE_ENDED } }
        val sb = a.findViewById<SeekBar>(R.id.sbVolume)
        val max = am.getStreamMaxVolume(STREAM_MUSIC)
        // The bar runs 0..100 over the stream volume, so level 3 maps to 300 / max; with a max of
        // 15 that is 20.
        assertEquals(300 / max, sb.progress)
        val drag = shadowOf(sb).onSeekBarChangeListener
        // From the user at 60, the stream volume is set to 60 * max / 100 and the enhancer stays
        // off; at 150 the volume is held at max and the enhancer is turned on.
        drag.onProgressChanged(sb, 60, true)
        val le = a.loudnessEnhancer!!
        assertEquals(listOf(60 * max / 100, "60%", false), listOf(am.getStreamVolume(STREAM_MUSIC), a.text(R.id.tvVolumeValue), le.enabled))
        drag.onProgressChanged(sb, 150, true)
        assertEquals(listOf(max, "150%", true, 600f), listOf(am.getStreamVolume(STREAM_MUSIC), a.text(R.id.tvVolumeValue), le.enabled, le.targetGain))
        // A change with fromUser false must leave the stream volume as it was.
        sb.progress = 20 // set from code: volume untouched
        assertEquals(max, am.getStreamVolume(STREAM_MUSIC))
        val overlay = a.findViewById<View>(R.id.playerOverlay)
        // While the bar is being touched the overlay stays up, even after 5 s of clock time.
        drag.onStartTrackingTouch(sb); idle(5000)
        assertEquals(View.VISIBLE, overlay.visibility)
        drag.onStopTrackingTouch(sb); val released = SystemClock.uptimeMillis()
        until { overlay.visibility == View.GONE }
        // The hide is measured from release in looper time; until steps in 10 ms, so the window
        // allows for that step.
        assertTrue(SystemClock.uptimeMillis() - released in 4000..4500)
    }

    @Test
    fun trackSheetsListDashTracksAndSelectThem() {
        phone()
        val a = movie(media("multi.mpd")).setup().get(); val p = a.player()
        p.ready()
        assertEquals(listOf("Audio", "es", "en"), a.sheet(R.id.btnAudio).first)
        val (subs, subRows) = a.sheet(R.id.btnSubtitles)
        assertEquals(listOf("Subtítulos", "es"), subs)
        subRows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        until { p.selected(C.TRACK_TYPE_TEXT).map { it.language } == listOf("es") }
        val (quality, rows) = a.sheet(R.id.btnQuality)
        // The manifest lists heights as 1080, 480, 720, so the sheet's rows come out sorted from
        // highest to lowest.
        assertEquals(listOf("Calidad", "1080p", "720p", "480p"), quality)
        rows.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        until { p.selected(C.TRACK_TYPE_VIDEO).map { it.height } == listOf(720) }
        // Only the row of the selected 720p track shows its check mark.
        val marks = a.sheet(R.id.btnQuality).second.let { rv -> (0..2).map { rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.imgTrackCheck).visibility } }
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), marks)
    }

    @Test
    fun subtitleStyleFollowsSubtitleManager() {
        phone()
        fun style(a: Activity): List<Any> {
            val sv = a.findViewById<PlayerView>(R.id.playerView).subtitleView!!
            // The applied caption style and text size are private fields of SubtitleView, read by
            // reflection.
            fun f(n: String) = SubtitleView::class.java.getDeclaredField(n).apply { isAccessible = true }.get(sv)
            val s = f("style") as CaptionStyleCompat
            return listOf(s.foregroundColor, s.backgroundColor, s.edgeType, f("defaultTextSize"))
        }
        val px = { sp: Float -> TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, ctx.resources.displayMetrics) }
        // Defaults with nothing saved: white text on semi-transparent black, no edge, 16 sp.
        assertEquals(listOf(Color.WHITE, Color.parseColor("#80000000"), CaptionStyleCompat.EDGE_TYPE_NONE, px(16f)), style(movie().setup().get()))
        SubtitleManager.saveSize(ctx, 24f); SubtitleManager.saveColor(ctx, "#FFEB3B"); SubtitleManager.saveBackground(ctx, false)
        // Turning the background off gives a transparent background with a drop-shadow edge in its
        // place.
        assertEquals(listOf(Color.parseColor("#FFEB3B"), Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW, px(24f)), style(movie().setup().get()))
    }

    @Test
    fun eventPlayerPlaysStreamWithClearKeyAndBackCloses() {
        phone()
        fun event(url: String?, key: String? = null) = launch<EventPlayerActivity> { putExtra("EVENT_NAME", "Clásico Nacional"); putExtra("STREAM_URL", url); putExtra("DRM_KEY", key) }.get()
        val e = event(media("tone.wav"), "8a7f3c2e1d4b5a6978c0e1f2a3b4c5d6:1f2e3d4c5b6a79881726354453627180")
        val p = e.player(R.id.playerViewFullscreen)
        assertEquals("Clásico Nacional", e.text(R.id.tvFullscreenChannelName))
        p.ready()
        assertEquals(3000, p.duration)
        assertEquals(View.GONE, e.findViewById<View>(R.id.loaderFullscreen).visibility)
        val item = p.currentMediaItem!!.localConfiguration!!
        // With a key the media item carries a ClearKey DRM configuration; the DASH event below,
        // launched without one, carries none.
        assertEquals(media("tone.wav") to C.CLEARKEY_UUID, item.uri.toString() to item.drmConfiguration!!.scheme)
        e.findViewById<View>(R.id.btnBackFullscreen).performClick()
        assertTrue(e.isFinishing)
        val dash = event(media("multi.mpd")).player(R.id.playerViewFullscreen)
        dash.ready()
        assertNull(dash.currentMediaItem!!.localConfiguration!!.drmConfiguration)
        // All three video heights from the manifest end up in one video group.
        assertEquals(3, dash.currentTracks.groups.single { it.type == C.TRACK_TYPE_VIDEO }.length)
        // The stub answers 404 for this file, so the player reports an error and the screen shows
        // a toast.
        event(media("missing.wav")).player(R.id.playerViewFullscreen).let { until { it.playerError != null } }
        assertEquals("No se pudo reproducir el evento", toast())
        // With no stream URL the screen only shows a toast; no playback is attempted here.
        event(null)
        assertEquals("Evento no disponible", toast())
    }
}
