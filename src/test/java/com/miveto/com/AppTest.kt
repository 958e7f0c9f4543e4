/*
 * Robolectric tests for how MainActivity routes a launch based on the saved token and touchscreen
 * support, for whether each activity opens with the extras its callers send, and for helper logic:
 * server-list parsing, similarity scoring, favorites and quality ordering. UI tests call phone()
 * first and often Backend.signIn(), then launch a screen and wait on a view state instead of
 * asserting right after creation.
 */
package com.miveto.com

import android.view.View
import androidx.appcompat.app.AlertDialog
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * A getter rather than a stored value, so every use asks RuntimeEnvironment for the
     * application of the test that is running now.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test
    fun phoneWithTokenShowsHome() {
        // Both calls run before the launch so MainActivity starts signed in. The test waits for
        // rvMain to become visible because the home content is not shown straight after creation.
        phone(); Backend.signIn()
        val main = launch<MainActivity>().get()
        waitUntil { main.findViewById<View>(R.id.rvMain).visibility == View.VISIBLE }
        // Once the list is visible, the header, the bottom bar and all five tabs must be visible
        // too.
        for (id in listOf(R.id.topHeader, R.id.bottomBar, R.id.tabHome, R.id.tabChannels, R.id.tabEvents, R.id.tabSearch, R.id.tabMyList))
            assertEquals(View.VISIBLE, main.findViewById<View>(id).visibility)
    }

    @Test
    fun withoutTokenOpensLogin() {
        phone()
        // Only create() is run. The redirect to LoginActivity and the finish are expected to have
        // happened by the end of onCreate when no session exists.
        val main = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertEquals(LoginActivity::class.java.name, main.nextStarted()!!.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun withoutTouchscreenIsBlocked() {
        // The feature has to be switched off before setup(), because the check is expected to run
        // while the activity starts.
        org.robolectric.Shadows.shadowOf(ctx.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_TOUCHSCREEN, false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // rvMain being null shows that the main layout was never set when the device is rejected.
        assertTrue(dialog.isShowing && main.findViewById<View>(R.id.rvMain) == null)
        // AppCompat's AlertDialog has no title getter, so the title is read from the view with the
        // library's alertTitle id.
        assertEquals("Dispositivo no compatible", dialog.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
    }

    @Test
    fun everyActivityOpensWithItsCallersExtras() {
        phone(); Backend.signIn()
        launch<LoginActivity>(); launch<RegisterActivity>(); launch<SubtitleSettingsActivity>()
        launch<DetailActivity> { putExtra("ID", 1); putExtra("TOKEN", "Bearer x") }
        launch<CategoryActivity> { putExtra("CATEGORY_NAME", "Acción"); putExtra("TOKEN", "Bearer x") }
        launch<ChannelsActivity> { putExtra("TOKEN", "Bearer x") }
        launch<ProfileActivity> { putExtra("TOKEN", "Bearer x") }
        launch<ManageDevicesActivity> { putExtra("TOKEN", "Bearer x") }
        launch<UpdateActivity> { putExtra("APK_URL", "http://127.0.0.1:1/a.apk"); putExtra("NEW_VERSION", "1.1") }
        launch<EventPlayerActivity> { putExtra("EVENT_NAME", "Final"); putExtra("STREAM_URL", Backend.server.baseUrl + "/media/tone.wav") }
        launch<PlayerActivity> { putExtra("URL", Backend.server.baseUrl + "/media/tone.wav"); putExtra("PROGRESS_KEY", "movie_1"); putExtra("TITLE", "T") }
    }

    /**
     * Creates the activity with an intent carrying the given extras, then destroys it at once
     * without start or resume. Anything begun in onCreate therefore finishes after the screen is
     * gone.
     */
    private inline fun <reified T : android.app.Activity> closedAtOnce(extras: android.content.Intent.() -> Unit = {}) {
        Robolectric.buildActivity(T::class.java, android.content.Intent(ctx, T::class.java).apply(extras)).create().destroy()
    }

    @Test
    fun screensClosedBeforeTheirAnswerShowNothing() {
        // Each screen below gets this saved token with the "Bearer " prefix, the same form that
        // open helpers in other tests build.
        phone(); SessionManager.saveToken(ctx, "caducado")
        val token = "Bearer caducado"
        closedAtOnce<MainActivity>()
        closedAtOnce<DetailActivity> { putExtra("ID", 1); putExtra("TOKEN", token) }
        closedAtOnce<CategoryActivity> { putExtra("CATEGORY_NAME", "Acción"); putExtra("TOKEN", token) }
        closedAtOnce<ChannelsActivity> { putExtra("TOKEN", token) }
        closedAtOnce<ProfileActivity> { putExtra("TOKEN", token) }
        closedAtOnce<ManageDevicesActivity> { putExtra("TOKEN", token) }
        // The predicate turns true only after two seconds of wall-clock time, which gives work
        // from the destroyed screens time to post a toast.
        val end = System.currentTimeMillis() + 2000
        waitUntil { System.currentTimeMillis() > end }
        assertNull(toast())
    }

    @Test
    fun parseServersReadsListsAndFallsBack() {
        // Four entries: name and URL under "server"/"url", under "name"/"link", a URL with no
        // name, and a named entry whose URL is empty.
        val json = JSONArray("""[{"server":"Uno","url":"http://a"},{"name":"Dos","link":"http://b"},{"url":"http://c"},{"server":"Vacío","url":""}]""").toString()
        // The entry with the empty URL is dropped. The nameless one is called "Servidor 3" after
        // its 1-based position, not after its place in the result.
        assertEquals(listOf(ServerOption("Uno", "http://a"), ServerOption("Dos", "http://b"), ServerOption("Servidor 3", "http://c")), parseServers(json))
        // Malformed JSON, like a plain URL on the next line, becomes a single "Servidor Principal"
        // entry holding the raw input unchanged.
        assertEquals(listOf(ServerOption("Servidor Principal", "[{\"url\":")), parseServers("[{\"url\":"))
        assertEquals(listOf(ServerOption("Servidor Principal", "http://x")), parseServers("http://x"))
        // Blank and null input both give an empty list, not a fallback entry.
        assertTrue(parseServers("  ").isEmpty() && parseServers(null).isEmpty())
    }

    /**
     * Builds a ContentItem whose title is "T" plus the id and whose other fields are null. Cast
     * names are wrapped as CastItem with a null second field.
     */
    private fun item(id: Int, type: String = "movie", cats: List<String>? = null, cast: List<String>? = null, year: Int? = null) =
        ContentItem(id, "T$id", type, null, null, null, null, null, null, year, cats, cast?.map { CastItem(it, null) }, null)

    @Test
    fun similarityScoreFollowsItsRules() {
        // The activity is built but not created; it is needed only to call the scoring method.
        val detail = Robolectric.buildActivity(DetailActivity::class.java).get()
        val target = item(1, cats = listOf("Drama", "Acción"), cast = listOf("Ana"), year = 2020)
        // Scoring an item against an item with the same id gives -1.
        assertEquals(-1, detail.calculateSimilarityScore(target, item(1)))
        assertEquals(-1, detail.calculateSimilarityScore(target, item(2, "series")))
        // The categories and cast are padded and differently cased, yet the expected score of 44
        // is the highest here. Compare 12 for a single exact category and a year four away.
        assertEquals(44, detail.calculateSimilarityScore(target, item(2, cats = listOf(" drama", "ACCIÓN"), cast = listOf("ana "), year = 2021)))
        assertEquals(12, detail.calculateSimilarityScore(target, item(2, cats = listOf("Acción"), year = 2024)))
        // With no categories, cast or year, the candidate still scores 1.
        assertEquals(1, detail.calculateSimilarityScore(target, item(2)))
        assertEquals(0, detail.calculateSimilarityScore(item(1, "series"), item(2, "anime")))
    }

    @Test
    fun favoritesToggleAndReadBack() {
        // Favorites persist through ctx. toggleFavorite returns true when it adds an item and
        // false when it removes one.
        val a = item(7); val b = item(8, "series")
        assertTrue(FavoritesManager.toggleFavorite(ctx, a))
        assertTrue(FavoritesManager.toggleFavorite(ctx, b))
        assertTrue(FavoritesManager.isFavorite(ctx, 7))
        assertEquals(setOf(7, 8), FavoritesManager.getFavorites(ctx).map { it.id }.toSet())
        assertFalse(FavoritesManager.toggleFavorite(ctx, a))
        assertFalse(FavoritesManager.isFavorite(ctx, 7))
        // After item 7 is removed, the stored list must equal exactly [b], so it keeps the item
        // with its fields intact.
        assertEquals(listOf(b), FavoritesManager.getFavorites(ctx))
    }

    @Test
    fun qualitiesSortTallestFirst() {
        // All three candidates share one TrackGroup built from a default Format, because only the
        // height is compared.
        val group = androidx.media3.common.TrackGroup(androidx.media3.common.Format.Builder().build())
        val list = listOf(480, 1080, 720).map { VideoCandidate("${it}p", it, 0, group, 0, false) }
        assertEquals(listOf(1080, 720, 480), list.sortedWith(HeightDescendingComparator()).map { it.height })
    }
}
