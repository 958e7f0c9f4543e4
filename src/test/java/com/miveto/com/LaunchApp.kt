/*
 * Follows the app's startup chain in a Robolectric run. Each screen is only created until one
 * stays alive, and then that one alone is taken through the full lifecycle. describe then flattens
 * its visible view tree into one text line per field, button or label, and native graphics mode
 * adds a PNG of the whole window.
 */
package com.miveto.com

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry

/**
 * The start command (README): boots the app as a phone against the stub backend, launches the
 * manifest's launcher activity, follows the screens it hands over to, and prints what the screen
 * shows; with native graphics (x86_64) it also saves target/screen.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun start() {
        phone()
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var screen: Activity
        while (true) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            screen = Robolectric.buildActivity(type, intent).create().get()
            // A screen that finishes itself during onCreate is treated as a hand-over; the next
            // intent it started names the following screen, and if it started none the loop stops
            // on it.
            if (!screen.isFinishing) break
            intent = shadowOf(screen).nextStartedActivity ?: break
        }
        // The surviving screen is built a second time with setup (create, start, resume, visible),
        // replacing the created-only instance from the loop; it reuses the intent that launched
        // it.
        Robolectric.buildActivity(screen.javaClass, intent).setup().get().let { screen = it }
        waitUntil(3000) { true }
        println("== ${app.packageManager.getApplicationLabel(app.applicationInfo)}: ${screen.javaClass.simpleName}")
        describe(screen.window.decorView).forEach { println("  $it") }
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE) {
            val root = screen.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== target/screen.png")
        }
    }

    /**
     * Depth-first walk in child order; a hidden view drops its whole subtree. EditText and Button
     * are checked before TextView because both are TextView subclasses, and an empty EditText
     * shows its hint instead, or an empty string.
     */
    private fun describe(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is EditText -> listOf("campo: ${v.text.ifEmpty { v.hint ?: "" }}")
        v is Button -> listOf("[botón] ${v.text}")
        v is TextView -> if (v.text.isBlank()) emptyList() else listOf((if (v.isClickable) "[botón] " else "") + v.text)
        v is ImageView && v.isClickable -> listOf("[botón] ${v.contentDescription ?: v.resources.getResourceEntryName(v.id)}")
        v is ViewGroup -> (0 until v.childCount).flatMap { describe(v.getChildAt(it)) }
        else -> emptyList()
    }
}
