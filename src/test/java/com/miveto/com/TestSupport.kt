package com.miveto.com

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/** One stub backend for the JVM; the app's three addresses are pointed at it before first use. */
object Backend {
    val server: StubServer by lazy {
        StubServer().start().also {
            System.setProperty("miveto.api.url", it.baseUrl + "/")
            System.setProperty("miveto.events.url", it.baseUrl + "/events.json")
            System.setProperty("miveto.update.url", it.baseUrl + "/update.json")
        }
    }
    private var counter = 0

    /** Registers a new user through the app's API and returns its email. */
    fun newUser(): String {
        server
        val email = "user${System.nanoTime()}${counter++}@test.com"
        runBlocking { RetrofitClient.api.register(mapOf("email" to email, "password" to "secreto1")) }
        return email
    }

    /** Logs a new (or given) user in and saves the token as LoginActivity does. */
    fun signIn(email: String = newUser()): String {
        val token = runBlocking { RetrofitClient.api.login(mapOf("email" to email, "password" to "secreto1")) }.token!!
        SessionManager.saveToken(RuntimeEnvironment.getApplication(), token)
        return email
    }
}

/** A phone (touchscreen on) whose app talks to the stub backend. */
fun phone() {
    Backend.server
    shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true)
}

/** Runs the main looper until cond holds: the app's IO coroutines finish on their own threads. */
fun waitUntil(timeoutMs: Long = 15000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

inline fun <reified T : Activity> launch(extras: Intent.() -> Unit = {}): ActivityController<T> {
    val intent = Intent(RuntimeEnvironment.getApplication(), T::class.java).apply(extras)
    return Robolectric.buildActivity(T::class.java, intent).setup()
}

fun Activity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity

/** Lays the list out, scrolled to row i, and returns that row's view. */
fun RecyclerView.row(i: Int): View {
    scrollToPosition(i)
    val size = View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY)
    measure(size, size)
    layout(0, 0, 4000, 4000)
    return findViewHolderForAdapterPosition(i)!!.itemView
}

fun toast(): String? = ShadowToast.getTextOfLatestToast()

fun View.texts(): List<String> = when {
    visibility != View.VISIBLE -> emptyList()
    this is TextView -> listOf(text.toString())
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}
