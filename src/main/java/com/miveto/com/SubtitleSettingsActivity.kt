/*
 * Lets the user pick subtitle color, size and background, showing each choice on a preview text
 * view and saving it at once through SubtitleManager. onCreate reads the stored values and applies
 * them to the preview and controls. Only after that does it attach the listeners, so restoring the
 * initial state writes nothing back. Each listener follows the same path: update the preview, then
 * call the matching SubtitleManager save method.
 */
package com.miveto.com

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.material.switchmaterial.SwitchMaterial

class SubtitleSettingsActivity : AppCompatActivity() {

    private lateinit var tvPreview: TextView
    private lateinit var sbSize: SeekBar
    private lateinit var switchBg: SwitchMaterial

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subtitle_settings)

        // Ajuste de Padding para el Header elegante
        val header = findViewById<View>(R.id.headerSubSettings)
        // Top padding becomes 8dp plus the status bar inset, so at density 2.75 with a 72px bar it
        // is 22 + 72 = 94px. The insets are returned unconsumed so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(header) { v, insets ->
            val statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            val margin = (8 * resources.displayMetrics.density).toInt()
            v.setPadding(v.paddingLeft, margin + statusBarHeight, v.paddingRight, v.paddingBottom)
            insets
        }

        findViewById<ImageView>(R.id.btnBackSub).setOnClickListener { finish() }

        // These lateinit fields must be assigned before updatePreviewBackground or any listener
        // uses them.
        tvPreview = findViewById(R.id.tvPreviewSubtitle)
        sbSize = findViewById(R.id.sbSize)
        switchBg = findViewById(R.id.switchBg)

        // Cargar valores iniciales desde el Manager
        val currentColor = SubtitleManager.getColor(this)
        val currentSize = SubtitleManager.getSize(this)
        val hasBg = SubtitleManager.hasBackground(this)

        tvPreview.setTextColor(currentColor)
        tvPreview.textSize = currentSize
        updatePreviewBackground(hasBg)

        switchBg.isChecked = hasBg
        // This runs before the listener is attached, so startup saves nothing; a stored 18f shows
        // as progress 8.
        sbSize.progress = (currentSize - 10).toInt() // El offset del progreso es +10

        // Configurar Clicks en Paletas de Color
        findViewById<View>(R.id.btnColorWhite).setOnClickListener { updateColor("#FFFFFF") }
        findViewById<View>(R.id.btnColorYellow).setOnClickListener { updateColor("#FFEB3B") }
        findViewById<View>(R.id.btnColorCyan).setOnClickListener { updateColor("#00BCD4") }
        findViewById<View>(R.id.btnColorGreen).setOnClickListener { updateColor("#4CAF50") }

        // Configurar Listener de Tamaño
        sbSize.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // fromUser is ignored, so every step of a drag is saved. Progress 0 gives 10sp.
                val newSize = progress.toFloat() + 10f
                tvPreview.textSize = newSize
                // Guardado inmediato del tamaño
                SubtitleManager.saveSize(this@SubtitleSettingsActivity, newSize)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // Configurar Listener de Fondo
        switchBg.setOnCheckedChangeListener { _, isChecked ->
            updatePreviewBackground(isChecked)
            SubtitleManager.saveBackground(this, isChecked)
        }
    }

    private fun updateColor(hex: String) {
        // The preview needs the parsed int, while the manager keeps the hex string. parseColor
        // throws on malformed input, so only the fixed literals above reach it.
        val colorInt = Color.parseColor(hex)
        tvPreview.setTextColor(colorInt)
        SubtitleManager.saveColor(this, hex)
    }

    /**
     * Background and shadow are mutually exclusive: radius 0 clears the shadow, and the branch
     * without a background adds a blurred shadow offset 2px right and down.
     */
    private fun updatePreviewBackground(hasBg: Boolean) {
        if (hasBg) {
            // Fondo semitransparente negro para legibilidad
            tvPreview.setBackgroundColor(Color.parseColor("#80000000"))
            tvPreview.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
        } else {
            tvPreview.setBackgroundColor(Color.TRANSPARENT)
            // Si no hay fondo, ponemos una sombra para que el texto se lea
            tvPreview.setShadowLayer(4f, 2f, 2f, Color.BLACK)
        }
    }
}
