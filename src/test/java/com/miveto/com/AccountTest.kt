/*
 * Runs the account screens under Robolectric against a test backend: login, registration, profile
 * options, device removal and subtitle settings. Each test first calls phone(), then starts an
 * activity, fills its fields and clicks. The screens do their network work in background
 * coroutines, so waitUntil polls for the resulting toast, finish or view state before any
 * assertion. Tokens saved through SessionManager carry a sign-in into the screens that need one.
 */
package com.miveto.com

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    /**
     * The TOKEN extra gets the same Bearer prefix that ApiService expects; with no saved token the
     * string would end in null, so tests sign in before using it.
     */
    private inline fun <reified T : android.app.Activity> withToken() =
        launch<T> { putExtra("TOKEN", "Bearer " + SessionManager.getToken(ctx)) }.get()

    /**
     * Returns right after the click; the outcome arrives later, which is why callers wait for it.
     */
    private fun login(email: String, pass: String) = launch<LoginActivity>().get().apply {
        val v = window.decorView
        v.type(R.id.etEmail, email); v.type(R.id.etPassword, pass)
        findViewById<View>(R.id.btnLogin).performClick()
    }

    @Test
    fun loginSavesTokenOrShowsRefusal() {
        phone(); val email = Backend.newUser()
        // A wrong password must leave the activity open, save no token and start nothing; the
        // refusal text is the server message that LoginActivity shows.
        val bad = login(email, "otra123")
        waitUntil { toast() == "Contraseña incorrecta" }
        assertFalse(bad.isFinishing); assertNull(SessionManager.getToken(ctx)); assertNull(bad.nextStarted())
        // A fresh LoginActivity is used for the right password, which the test expects
        // Backend.newUser to have set as secreto1.
        val good = login(email, "secreto1")
        waitUntil { good.isFinishing }
        assertTrue(SessionManager.getToken(ctx)!!.isNotBlank())
        assertEquals(MainActivity::class.java.name, good.nextStarted()!!.component!!.className)
    }

    private fun register(email: String) = launch<RegisterActivity>().get().apply {
        val v = window.decorView
        v.type(R.id.etRegEmail, email); v.type(R.id.etRegPassword, "secreto1")
        findViewById<CheckBox>(R.id.cbTerms).isChecked = true
        findViewById<View>(R.id.btnRegister).performClick()
    }

    @Test
    fun registerClosesOnSuccessAndShowsRefusals() {
        phone()
        // nanoTime makes the address new on each run, so the first registration cannot collide
        // with an earlier one.
        val email = "nuevo${System.nanoTime()}@test.com"
        val ok = register(email)
        waitUntil { ok.isFinishing }
        assertEquals("Cuenta creada correctamente", toast())
        val taken = register(email)
        waitUntil { toast() == "El correo ya está registrado" }
        assertFalse(taken.isFinishing)
        // An address without @ is refused before any request is made, so the toast is checked at
        // once and the button and loader must be untouched.
        val local = register("sinarroba.test.com")
        assertEquals("Ingresa un correo electrónico válido (debe contener @)", toast())
        assertTrue(local.findViewById<View>(R.id.btnRegister).isEnabled)
        assertEquals(View.GONE, local.findViewById<View>(R.id.loaderRegister).visibility)
    }

    private fun profile(email: String) = withToken<ProfileActivity>().also { p ->
        waitUntil { p.window.decorView.text(R.id.tvValueEmail) == email }
    }

    @Test
    fun profileShowsEmailAndCodeAndAllows18WithPlan() {
        phone(); val email = Backend.signIn()
        Backend.server.grantTvPlan(email, "TV-4821")
        val p = profile(email); val v = p.window.decorView
        assertEquals(email, v.text(R.id.tvProfileEmail))
        // The TV code is masked as six dots, and each toggle click flips between the mask and the
        // real code.
        assertEquals("••••••", v.text(R.id.tvValueTvCode))
        p.findViewById<View>(R.id.btnToggleCode).performClick()
        assertEquals("TV-4821", v.text(R.id.tvValueTvCode))
        p.findViewById<View>(R.id.btnToggleCode).performClick()
        assertEquals("••••••", v.text(R.id.tvValueTvCode))
        val sw = p.findViewById<SwitchMaterial>(R.id.switchPack18)
        sw.performClick()
        assertTrue(sw.isChecked && SessionManager.isPack18Enabled(ctx))
    }

    @Test
    fun profileRefuses18WithoutPlan() {
        phone(); val p = profile(Backend.signIn())
        val sw = p.findViewById<SwitchMaterial>(R.id.switchPack18)
        sw.performClick()
        assertFalse(sw.isChecked || SessionManager.isPack18Enabled(ctx))
        assertEquals("Solo disponible para usuarios de pago con código de TV. Adquiéralo en Telegram.", toast())
    }

    @Test
    fun profileBufferModeChosenInSheet() {
        phone(); val p = profile(Backend.signIn())
        assertEquals("Estándar (Recomendado)", p.window.decorView.text(R.id.tvBufferDesc))
        p.findViewById<View>(R.id.btnBufferSettings).performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        // Row 2 is the third option, which the test expects to be stored as BufferManager mode 2.
        sheet.findViewById<RecyclerView>(R.id.rvSelectionList)!!.row(2).performClick()
        waitUntil { !sheet.isShowing }
        assertEquals(2, BufferManager.getBufferMode(ctx))
        assertEquals("Pesado (Anti-cortes)", p.window.decorView.text(R.id.tvBufferDesc))
    }

    @Test
    fun profileLogoutClearsTokenAndOpensLogin() {
        phone(); val p = profile(Backend.signIn())
        p.findViewById<View>(R.id.btnLogout).performClick()
        assertNull(SessionManager.getToken(ctx))
        val next = p.nextStarted()!!
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // CLEAR_TASK together with finishing means that back cannot return to the profile after
        // logout.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0 && p.isFinishing)
    }

    @Test
    fun devicesAreListedAndRemoved() {
        phone(); val email = Backend.signIn()
        Backend.server.addTvDevice(email, "TV Sala")
        Backend.server.addTvDevice(email, "TV Cuarto")
        val a = withToken<ManageDevicesActivity>()
        val rv = a.rvDevices
        waitUntil { rv.visibility == View.VISIBLE }
        // Rows must appear in the order the devices were added.
        assertEquals(listOf("TV Sala", "TV Cuarto"), (0..1).map { rv.row(it).text(R.id.tvDeviceName) })
        rv.row(0).findViewById<View>(R.id.btnRemoveDevice).performClick()
        // The list is reloaded after removal, so the test waits for it to be visible again before
        // checking that only TV Cuarto remains.
        waitUntil { rv.visibility == View.VISIBLE }
        assertEquals("Dispositivo eliminado", toast())
        assertEquals(1, rv.adapter!!.itemCount)
        assertEquals("TV Cuarto", rv.row(0).text(R.id.tvDeviceName))
        assertEquals(View.GONE, a.tvEmpty.visibility)
    }

    @Test
    fun noDevicesShowsEmptyText() {
        phone(); Backend.signIn()
        val a = withToken<ManageDevicesActivity>()
        waitUntil { a.tvEmpty.visibility == View.VISIBLE }
        assertEquals(View.GONE, a.rvDevices.visibility)
    }

    @Test
    fun subtitleSettingsAreSavedAndShownAgain() {
        phone()
        val a = launch<SubtitleSettingsActivity>().get()
        // The test expects slider position 14 to be saved as a 24 sp size.
        a.findViewById<SeekBar>(R.id.sbSize).progress = 14
        a.findViewById<View>(R.id.btnColorYellow).performClick()
        // One click turns the background off, so the switch must start on.
        a.findViewById<SwitchMaterial>(R.id.switchBg).performClick()
        assertEquals(24f, SubtitleManager.getSize(ctx))
        assertEquals(Color.parseColor("#FFEB3B"), SubtitleManager.getColor(ctx))
        assertFalse(SubtitleManager.hasBackground(ctx))
        val b = launch<SubtitleSettingsActivity>().get()
        val tv = b.findViewById<TextView>(R.id.tvPreviewSubtitle)
        // textSize is in pixels, so the expected value is 24 sp times the screen's scaledDensity.
        assertEquals(24f * b.resources.displayMetrics.scaledDensity, tv.textSize)
        assertEquals(Color.parseColor("#FFEB3B"), tv.currentTextColor)
        assertEquals(Color.TRANSPARENT, (tv.background as ColorDrawable).color)
        assertEquals(14, b.findViewById<SeekBar>(R.id.sbSize).progress)
        assertFalse(b.findViewById<SwitchMaterial>(R.id.switchBg).isChecked)
        // Turning the background back on must remove the preview's shadow, leaving shadowRadius at
        // 0.
        b.findViewById<SwitchMaterial>(R.id.switchBg).performClick()
        assertEquals(0f, tv.shadowRadius)
    }
}
