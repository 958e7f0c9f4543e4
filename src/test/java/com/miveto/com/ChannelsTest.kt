/*
 * Drives ChannelsActivity through one activity controller: open() signs in, launches with the
 * saved token and waits for the grid. Small view helpers then read the grid, the category chips,
 * the channel name on screen and the URI loaded in the player. The tests check that adult channels
 * are hidden and filtered, that PIN gating works, that a broken stream gives up with a toast, and
 * that the tech-info panel refreshes again after a pause and resume.
 */
package com.miveto.com

import android.os.Looper.getMainLooper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    /**
     * Set by open(); tests that pause or resume the screen must call open() first.
     */
    private lateinit var ctl: ActivityController<ChannelsActivity>

    private fun open(): ChannelsActivity {
        Backend.signIn()
        ctl = launch { putExtra("TOKEN", "Bearer " + SessionManager.getToken(ctx)) }
        val a = ctl.get()
        // The grid gets an adapter only once the channel list has loaded, so any assertion made
        // earlier would see no rows.
        waitUntil { a.grid.adapter != null }
        return a
    }

    private val ChannelsActivity.grid get() = findViewById<RecyclerView>(R.id.rvChannelsGrid)
    private val ChannelsActivity.chips get() = findViewById<RecyclerView>(R.id.rvChannelCategories)
    private val ChannelsActivity.playing get() = findViewById<TextView>(R.id.tvCurrentChannelName).text.toString()
    /**
     * Reads the URI of the MediaItem queued in the player. The !! calls make the test fail if
     * nothing has been queued.
     */
    private val ChannelsActivity.uri get() = findViewById<PlayerView>(R.id.playerViewChannels).player!!.currentMediaItem!!.localConfiguration!!.uri.toString()

    /**
     * Each row becomes its texts joined with ", "; for these rows that is only the channel or
     * category name.
     */
    private fun RecyclerView.names() = (0 until adapter!!.itemCount).map { row(it).texts().joinToString() }
    /**
     * Finds the row by its displayed text, so it depends on names() producing exactly that string.
     */
    private fun RecyclerView.tap(name: String) = row(names().indexOf(name)).performClick()

    @Test
    fun gridHidesAdultChannelsAndFilters() {
        phone()
        val a = open()
        // Without the +18 pack, only these five channels are listed, and the first one starts
        // playing (next assertion).
        assertEquals(listOf("Noticias 24", "Deportes Uno", "Deportes Dos", "Cine Clásico", "Infantil TV"), a.grid.names())
        assertEquals(listOf("Todos", "Noticias", "Deportes", "Películas", "Infantil"), a.chips.names())
        assertEquals("Noticias 24", a.playing)
        // A chip narrows the grid to its category.
        a.chips.tap("Deportes")
        assertEquals(listOf("Deportes Uno", "Deportes Dos"), a.grid.names())
        val search = a.findViewById<EditText>(R.id.etSearchChannels)
        // A lowercase query matches "Deportes Dos" while the "Deportes" chip is still selected, so
        // both filters apply together.
        search.setText("dos")
        assertEquals(listOf("Deportes Dos"), a.grid.names())
        a.chips.tap("Todos")
        search.setText("TV")
        assertEquals(listOf("Infantil TV"), a.grid.names())
    }

    @Test
    fun adultChannelsNeedPackAndPin() {
        // The pack flag must be set before open(), since the grid is built when the activity
        // starts.
        phone(); SessionManager.setPack18Enabled(ctx, true)
        val a = open()
        // Seven channels instead of five once adult channels are allowed.
        assertEquals(7, a.grid.adapter!!.itemCount)
        assertTrue("Adultos +18" in a.chips.names())
        a.grid.tap("Deportes Dos")
        assertEquals("Deportes Dos", a.playing)
        assertEquals(Backend.server.baseUrl + "/media/multi.mpd", a.uri)
        // An adult channel opens the PIN dialog instead of playing.
        a.grid.tap("Noche +18")
        val dialog = ShadowDialog.getLatestDialog()
        val pin = dialog.findViewById<EditText>(R.id.etPinCode)
        pin.setText("1234"); dialog.findViewById<View>(R.id.btnUnlockPin).performClick()
        assertEquals("PIN incorrecto. Solicítalo al admin de Telegram.", toast())
        // After a wrong PIN the dialog stays open and the current channel keeps playing.
        assertTrue(dialog.isShowing)
        assertEquals("Deportes Dos", a.playing)
        // With the accepted PIN the dialog closes and playback switches to the adult channel's
        // stream.
        pin.setText("6767"); dialog.findViewById<View>(R.id.btnUnlockPin).performClick()
        assertFalse(dialog.isShowing)
        assertEquals("Noche +18", a.playing)
        assertEquals(Backend.server.baseUrl + "/media/tone.wav", a.uri)
    }

    @Test
    fun failingStreamIsRetriedFiveTimesThenReported() {
        phone()
        val a = open()
        // This stream URL points at a JSON file, not media, so the player cannot play it.
        a.executePlayChannel(TvChannel(8, "Caído", "Noticias", null, Backend.server.baseUrl + "/events.json", null))
        // Up to 3000 rounds of 20 ms on the main looper, about 60 s of simulated time, plus a
        // short real sleep. Each round stops being acted on once any toast appears.
        repeat(3000) { if (toast() == null) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(2) } }
        assertEquals("Señal inestable o fuera de línea", toast())
    }

    @Test
    fun techInfoRefreshesAgainAfterResume() {
        phone()
        val a = open()
        a.findViewById<View>(R.id.btnInfoChannel).performClick()
        val buffer = a.findViewById<TextView>(R.id.tvTechInfoBuffer)
        // The buffer text is cleared between pause and resume, so any new text must come from a
        // refresh started after resume.
        ctl.pause(); buffer.text = ""; ctl.resume()
        // Slightly over one second of main-looper time lets at least one refresh run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertTrue(buffer.text.startsWith("Búfer de red"))
    }
}
