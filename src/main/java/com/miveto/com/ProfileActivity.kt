/*
 * Builds the user's profile screen. It reads a session token from the launching intent, wires the
 * buttons and settings controls, fills in app and device details right away, then fetches the
 * profile on an IO coroutine and applies it on the main thread. Three fields link the network
 * result to the controls: actualCode feeds the show/hide code toggle, and hasActiveTvPlan decides
 * whether the Pack18 switch may be turned on. The listeners are attached before loadProfile runs,
 * so until the response arrives the code stays masked and any attempt to enable the switch is
 * rejected.
 */
package com.miveto.com

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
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

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.switchmaterial.SwitchMaterial

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProfileActivity : AppCompatActivity() {

    private lateinit var loader: ProgressBar
    private lateinit var layoutContent: View
    private lateinit var tvTvCode: TextView
    private lateinit var btnToggleCode: ImageView
    private lateinit var switchPack18: SwitchMaterial
    /**
     * Holds an empty string when the intent has no "TOKEN" extra. It is passed unchanged both to
     * the device manager screen and to the profile request.
     */
    private lateinit var tokenStr: String

    /**
     * Stays empty until loadProfile succeeds, so revealing the code before then shows blank text.
     */
    private var actualCode = ""
    private var isCodeVisible = false
    /**
     * Stays false until a profile with a real TV code arrives, so the switch listener rejects
     * enabling Pack18 in the meantime.
     */
    private var hasActiveTvPlan = false

    private lateinit var scrollProfile: NestedScrollView
    private lateinit var headerProfile: View
    private lateinit var headerProfileDivider: View
    /**
     * Tracks which side of the threshold the scroll last reported, so each fade animation starts
     * once per crossing and not on every scroll event.
     */
    private var isHeaderSticky = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        tokenStr = intent.getStringExtra("TOKEN") ?: ""

        loader = findViewById(R.id.loaderProfile)
        layoutContent = findViewById(R.id.layoutProfileContent)
        tvTvCode = findViewById(R.id.tvValueTvCode)
        btnToggleCode = findViewById(R.id.btnToggleCode)
        switchPack18 = findViewById(R.id.switchPack18)

        scrollProfile = findViewById(R.id.scrollProfile)
        headerProfile = findViewById(R.id.headerProfile)
        headerProfileDivider = findViewById(R.id.headerProfileDivider)
        
        // El divisor queda oculto hasta que se hace scroll
        headerProfileDivider.alpha = 0f 
        
        // Pushes the header below the status bar and offsets the content by the header's height.
        // For example, with density 2.75 and a 66px status bar, the header's top padding is 66 +
        // 22 = 88px and its bottom padding is 27px (27.5 truncated). The content's top padding is
        // 154 + 66 = 220px. The insets are returned unconsumed, so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(headerProfile) { v, windowInsets ->
            val statusBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())
            val topPaddingPx = (8 * resources.displayMetrics.density).toInt()
            val bottomPaddingPx = (10 * resources.displayMetrics.density).toInt()
            v.setPadding(v.paddingLeft, statusBarInsets.top + topPaddingPx, v.paddingRight, bottomPaddingPx)
            
            val expectedHeight = (56 * resources.displayMetrics.density).toInt() + statusBarInsets.top
            layoutContent.setPadding(layoutContent.paddingLeft, expectedHeight, layoutContent.paddingRight, layoutContent.paddingBottom)
            
            windowInsets
        }

        // The 15dp threshold is converted to pixels once. At density 3 it is 45px.
        val scrollThresholdPx = (15 * resources.displayMetrics.density).toInt()
        scrollProfile.setOnScrollChangeListener { _: View, _: Int, scrollY: Int, _: Int, _: Int ->
            if (scrollY > scrollThresholdPx && !isHeaderSticky) {
                isHeaderSticky = true
                headerProfileDivider.animate().alpha(1f).setDuration(150).start()
            } else if (scrollY <= scrollThresholdPx && isHeaderSticky) {
                isHeaderSticky = false
                headerProfileDivider.animate().alpha(0f).setDuration(150).start()
            }
        }

        findViewById<View>(R.id.btnBackProfile).setOnClickListener { finish() }

        // The cleared, new task stops the back button from returning to this screen after logout.
        findViewById<View>(R.id.btnLogout).setOnClickListener {
            SessionManager.logout(this)
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finishAffinity()
        }

        // 🚨 BOTÓN GESTIONAR DISPOSITIVOS
        findViewById<View>(R.id.btnManageDevices).setOnClickListener {
            val i = Intent(this, ManageDevicesActivity::class.java)
            i.putExtra("TOKEN", tokenStr)
            startActivity(i)
        }

        // The catch covers devices where no installed app can handle the link, since starting the
        // intent then throws.
        findViewById<View>(R.id.btnTelegram).setOnClickListener {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://group.example/invite"))
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "No tienes una aplicación instalada para abrir este enlace.", Toast.LENGTH_SHORT).show()
            }
        }

        // Uses a nullable lookup and a safe call, so a layout without this button simply gets no
        // listener.
        findViewById<View?>(R.id.btnSubtitlesSettings)?.setOnClickListener {
            val intent = Intent(this, SubtitleSettingsActivity::class.java)
            startActivity(intent)
        }

        // Fills in the buffer summary before the user can open the dialog. The dialog's item
        // clicks call this same method again.
        updateBufferText()
        findViewById<View>(R.id.btnBufferSettings).setOnClickListener {
            showBufferDialog()
        }

        // The masked text is always six dots, whatever the real code's length.
        btnToggleCode.setOnClickListener {
            isCodeVisible = !isCodeVisible
            if (isCodeVisible) {
                tvTvCode.text = actualCode
                btnToggleCode.setImageResource(R.drawable.ic_eye_off)
            } else {
                tvTvCode.text = "••••••"
                btnToggleCode.setImageResource(R.drawable.ic_eye)
            }
        }

        // The stored value is applied before the listener is attached, so restoring it does not
        // write the setting back.
        switchPack18.isChecked = SessionManager.isPack18Enabled(this)
        switchPack18.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked && !hasActiveTvPlan) {
                switchPack18.isChecked = false
                Toast.makeText(this, "Solo disponible para usuarios de pago con código de TV. Adquiéralo en Telegram.", Toast.LENGTH_LONG).show()
            } else {
                SessionManager.setPack18Enabled(this, isChecked)
            }
        }

        loadAppAndSystemInfo()
        loadProfile()
    }

    /**
     * Maps the stored mode to a label. Any value other than 0 or 2, including 1, shows the
     * standard label.
     */
    private fun updateBufferText() {
        val mode = BufferManager.getBufferMode(this)
        val desc = when(mode) {
            0 -> "Rápido (Poca latencia)"
            2 -> "Pesado (Anti-cortes)"
            else -> "Estándar (Recomendado)"
        }
        findViewById<TextView>(R.id.tvBufferDesc).text = desc
    }

    private fun showBufferDialog() {
        val dialog = BottomSheetDialog(this, R.style.CustomBottomSheetDialogTheme)
        val v = layoutInflater.inflate(R.layout.dialog_player_selection, null)
        dialog.setContentView(v)

        // The sheet's own background is removed once it is shown, so only the inflated layout's
        // background is visible. The navigation bar is then tinted to match.
        dialog.setOnShowListener {
            val bottomSheet = dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                bottomSheet.background = null
                bottomSheet.setBackgroundColor(Color.TRANSPARENT)
            }
            dialog.window?.navigationBarColor = Color.parseColor("#121212")
        }

        v.findViewById<TextView>(R.id.tvSelectionTitle).text = "Configuración de Búfer"
        val currentMode = BufferManager.getBufferMode(this)
        // Each Triple holds the label, the mode value to save, and whether that mode is the one
        // currently stored.
        val options = listOf(
            Triple("Rápido (Internet veloz)", 0, currentMode == 0),
            Triple("Estándar (Recomendado)", 1, currentMode == 1),
            Triple("Pesado (Conexión inestable)", 2, currentMode == 2)
        )

        val rv = v.findViewById<RecyclerView>(R.id.rvSelectionList)
        rv.layoutManager = LinearLayoutManager(this)
        
        // Each bind sets both the selected and unselected styles, so a reused row never keeps the
        // wrong look.
        rv.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = 
                object : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.item_player_track, parent, false)) {}

            override fun getItemCount(): Int = options.size

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val opt = options[position]
                val itemView = holder.itemView
                itemView.findViewById<TextView>(R.id.tvTrackName).text = opt.first
                val imgCheck = itemView.findViewById<ImageView>(R.id.imgTrackCheck)
                
                if (opt.third) {
                    itemView.findViewById<TextView>(R.id.tvTrackName).setTextColor(Color.WHITE)
                    itemView.findViewById<TextView>(R.id.tvTrackName).typeface = Typeface.DEFAULT_BOLD
                    imgCheck.visibility = View.VISIBLE
                } else {
                    itemView.findViewById<TextView>(R.id.tvTrackName).setTextColor(Color.parseColor("#9E9E9E"))
                    itemView.findViewById<TextView>(R.id.tvTrackName).typeface = Typeface.DEFAULT
                    imgCheck.visibility = View.GONE
                }

                // Tapping a row saves its mode, refreshes the summary and closes the sheet. The
                // list is rebuilt from the stored mode the next time the dialog opens.
                itemView.setOnClickListener {
                    BufferManager.saveBufferMode(this@ProfileActivity, opt.second)
                    updateBufferText()
                    dialog.dismiss()
                }
            }
        }
        dialog.show()
    }

    /**
     * Shows the version name and build number, the device name and the CPU architecture. Android
     * 13 and later use the flags overload, and Android 9 and later use the long version code.
     */
    private fun loadAppAndSystemInfo() {
        try {
            val pInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION") packageManager.getPackageInfo(packageName, 0)
            }
            val vName = pInfo.versionName ?: "1.0"
            val vCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode else @Suppress("DEPRECATION") pInfo.versionCode.toLong()
            findViewById<TextView>(R.id.tvAppVersion).text = "v$vName (Build $vCode)"
        } catch (e: Exception) {
            // Any failure while reading package info leaves a plain "v1.0" label.
            findViewById<TextView>(R.id.tvAppVersion).text = "v1.0"
        }

        // Only the first character of the manufacturer is title-cased. The rest is kept as given.
        val manufacturer = Build.MANUFACTURER.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        val model = Build.MODEL
        findViewById<TextView>(R.id.tvDeviceModel).text = "$manufacturer $model"

        // Falls back from the first supported ABI to the os.arch property, then to "arm64".
        val primaryAbi = Build.SUPPORTED_ABIS.firstOrNull() ?: System.getProperty("os.arch") ?: "arm64"
        // The label only checks for "64", so "arm64-v8a" reads as ARM64 and "armeabi-v7a" as
        // ARM32. "x86_64" is also labelled ARM64.
        val bitArch = if (primaryAbi.contains("64")) "ARM64 (x64)" else "ARM32 (x32)"
        findViewById<TextView>(R.id.tvArchitecture).text = "$bitArch • Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
    }

    private fun loadProfile() {
        // Runs the request on IO and switches to Main for every view change. Because it is bound
        // to lifecycleScope, the request is cancelled when the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val res = RetrofitClient.api.getProfile(tokenStr)
                withContext(Dispatchers.Main) {
                    loader.visibility = View.GONE
                    layoutContent.visibility = View.VISIBLE

                    if (res.success && res.profile != null) {
                        val p = res.profile
                        findViewById<TextView>(R.id.tvProfileEmail).text = p.email
                        findViewById<TextView>(R.id.tvValueEmail).text = p.email

                        // A missing code becomes "NO-CODE", which is what the user sees when they
                        // reveal it.
                        actualCode = p.tvCode ?: "NO-CODE"
                        tvTvCode.text = if (isCodeVisible) actualCode else "••••••"

                        // A plan counts as active only when the code is non-blank and not
                        // "NO-CODE". Without one, a previously stored Pack18 setting is cleared
                        // and the switch is turned off. The switch's listener then stores false
                        // again.
                        hasActiveTvPlan = !p.tvCode.isNullOrBlank() && p.tvCode != "NO-CODE"
                        if (!hasActiveTvPlan && SessionManager.isPack18Enabled(this@ProfileActivity)) {
                            SessionManager.setPack18Enabled(this@ProfileActivity, false)
                            switchPack18.isChecked = false
                        }
                    } else {
                        Toast.makeText(this@ProfileActivity, "Error al cargar datos.", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // On any exception the loader is hidden, but the content's visibility is left
                // unchanged.
                withContext(Dispatchers.Main) {
                    loader.visibility = View.GONE
                    Toast.makeText(this@ProfileActivity, "Error de red.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
