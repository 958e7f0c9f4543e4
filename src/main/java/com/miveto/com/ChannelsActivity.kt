/*
 * Plays live TV channels on one screen: a player pane on top and, below it, a category strip, a
 * search box and a three-column channel grid. The channel list is fetched once on a background
 * coroutine using the intent's token. Adult entries are dropped unless the +18 pack is enabled,
 * and the result is kept in allChannelsList, which filterChannels narrows by category and search
 * text before each grid rebuild. Grid taps go through onChannelClick, which either asks for a PIN
 * or calls executePlayChannel, the one place that starts a stream and resets retry state. Three
 * main-thread handlers time the overlay auto-hide, stream retries and the technical-card refresh,
 * and the lifecycle callbacks cancel them.
 */
package com.miveto.com

import android.app.Dialog
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChannelsActivity : AppCompatActivity() {

    /**
     * Every lateinit view below is bound in onCreate before any listener or setup call runs;
     * reading one earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var playerContainerChannels: FrameLayout
    private lateinit var playerViewChannels: PlayerView
    private lateinit var playerOverlayChannels: View
    private lateinit var playerTopBarChannels: LinearLayout
    private lateinit var layoutChannelsBottomContent: View
    private lateinit var tvCurrentChannelName: TextView
    private lateinit var btnBackChannelPlayer: ImageView
    private lateinit var btnFullscreenChannels: ImageView
    private lateinit var btnInfoChannel: ImageView
    /**
     * Internal rather than private, like a few other members here, so code outside this class in
     * the same module can reach it.
     */
    internal lateinit var loaderChannelPlayer: ProgressBar

    internal lateinit var etSearchChannels: EditText
    private lateinit var btnClearSearchChannels: ImageView
    internal lateinit var rvChannelCategories: RecyclerView
    private lateinit var rvChannelsGrid: RecyclerView

    private lateinit var cardTechnicalInfo: View
    private lateinit var btnCloseTechInfo: ImageView
    private lateinit var tvTechInfoResolution: TextView
    private lateinit var tvTechInfoVideoCodec: TextView
    private lateinit var tvTechInfoFpsBitrate: TextView
    private lateinit var tvTechInfoAudio: TextView
    private lateinit var tvTechInfoBuffer: TextView

    /**
     * Created in setupPlayer and set back to null in onDestroy, so each later use goes through a
     * null-safe call.
     */
    private var channelPlayer: ExoPlayer? = null
    /**
     * Holds the channels that survived the +18 filter in loadChannels; every search and category
     * filter starts again from this list, not from the grid's current contents.
     */
    internal var allChannelsList: List<TvChannel> = emptyList()
    internal var selectedCategory: String = "Todos"
    /**
     * Remembered so a delayed retry in onPlayerError can replay the same channel; it is set even
     * when that channel has no stream URL.
     */
    private var currentPlayingChannel: TvChannel? = null

    /**
     * Tracks the layout mode, not only the orientation request; onConfigurationChanged rewrites it
     * when the device rotates on its own.
     */
    private var isFullscreen = false
    private var tokenStr = ""

    private val controlsHandler = Handler(Looper.getMainLooper())
    private val hideControlsRunnable = Runnable { hideControls() }
    /**
     * Read by the fade-out end action, so a showControls call made during the 200 ms fade keeps
     * the overlay visible.
     */
    private var isControlsShowing = true

    /**
     * Counts consecutive playback errors for the current channel; it returns to zero on
     * STATE_READY and whenever executePlayChannel starts a new channel.
     */
    private var retryCount = 0
    private val maxRetries = 5
    private val retryHandler = Handler(Looper.getMainLooper())
    private val techInfoHandler = Handler(Looper.getMainLooper())

    // Refreshes the technical info card every second while it is visible
    private val techInfoRunnable = object : Runnable {
        // Stops rescheduling itself as soon as the card is no longer visible, so posting it while
        // the card is hidden runs once and does nothing.
        override fun run() {
            if (cardTechnicalInfo.visibility == View.VISIBLE) {
                updateTechnicalSpecs()
                techInfoHandler.postDelayed(this, 1000)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE makes the system block screenshots and screen recording of this window and
        // blank it in the recent-apps view.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_channels)

        // A missing extra becomes an empty token that is still sent with the channel request.
        tokenStr = intent.getStringExtra("TOKEN") ?: ""

        playerContainerChannels = findViewById(R.id.playerContainerChannels)
        playerViewChannels = findViewById(R.id.playerViewChannels)
        playerOverlayChannels = findViewById(R.id.playerOverlayChannels)
        playerTopBarChannels = findViewById(R.id.playerTopBarChannels)
        layoutChannelsBottomContent = findViewById(R.id.layoutChannelsBottomContent)
        tvCurrentChannelName = findViewById(R.id.tvCurrentChannelName)
        btnBackChannelPlayer = findViewById(R.id.btnBackChannelPlayer)
        btnFullscreenChannels = findViewById(R.id.btnFullscreenChannels)
        btnInfoChannel = findViewById(R.id.btnInfoChannel)
        loaderChannelPlayer = findViewById(R.id.loaderChannelPlayer)

        etSearchChannels = findViewById(R.id.etSearchChannels)
        btnClearSearchChannels = findViewById(R.id.btnClearSearchChannels)
        rvChannelCategories = findViewById(R.id.rvChannelCategories)
        rvChannelsGrid = findViewById(R.id.rvChannelsGrid)

        cardTechnicalInfo = findViewById(R.id.cardTechnicalInfo)
        btnCloseTechInfo = findViewById(R.id.btnCloseTechInfo)
        tvTechInfoResolution = findViewById(R.id.tvTechInfoResolution)
        tvTechInfoVideoCodec = findViewById(R.id.tvTechInfoVideoCodec)
        tvTechInfoFpsBitrate = findViewById(R.id.tvTechInfoFpsBitrate)
        tvTechInfoAudio = findViewById(R.id.tvTechInfoAudio)
        tvTechInfoBuffer = findViewById(R.id.tvTechInfoBuffer)

        rvChannelCategories.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        // Three columns are used in both orientations; in fullscreen the grid's container is
        // hidden anyway.
        rvChannelsGrid.layoutManager = GridLayoutManager(this, 3)

        // Keep the top bar clear of the display cutout and system bars
        ViewCompat.setOnApplyWindowInsetsListener(playerTopBarChannels) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.systemBars())
            // Each side gets the larger of the system inset and a fixed minimum in dp; at density
            // 2.0 with an 80 px cutout on the left, left padding is 80 and right padding is 28.
            // Bottom padding ignores insets and is always 10 dp, 20 px at that density.
            view.setPadding(
                maxOf(insets.left, (14 * resources.displayMetrics.density).toInt()),
                maxOf(insets.top, (10 * resources.displayMetrics.density).toInt()),
                maxOf(insets.right, (14 * resources.displayMetrics.density).toInt()),
                (10 * resources.displayMetrics.density).toInt()
            )
            // Returning the insets unconsumed lets the rest of the view tree still receive them.
            windowInsets
        }

        // Back is handled in layers: an open technical card closes first, then fullscreen is left,
        // and only then does the screen finish. The on-screen back button uses the same order.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (cardTechnicalInfo.visibility == View.VISIBLE) {
                    hideTechnicalInfo()
                } else if (isFullscreen) {
                    exitFullscreen()
                } else {
                    finish()
                }
            }
        })

        // Order matters: views are bound above, and the player must exist before loadChannels can
        // auto-play its first channel.
        setupStatusBar(false)
        setupPlayer()
        setupListeners()
        loadChannels()
    }

    private fun setupPlayer() {
        channelPlayer = ChannelPlayerHelper.createLivePlayer(this).apply {
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    // The loader follows buffering only; after an error it is turned on again by
                    // onPlayerError while a retry is pending.
                    loaderChannelPlayer.visibility = if (playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
                    if (playbackState == Player.STATE_READY) {
                        // Reaching READY ends the error streak, so a later failure gets a full set
                        // of retries again.
                        retryCount = 0
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    loaderChannelPlayer.visibility = View.GONE
                    // Trace: the first error moves retryCount from 0 to 1 and schedules a replay
                    // 2.5 s later; the fifth moves it to 5. The sixth finds 5 not below maxRetries
                    // and shows a toast instead, so each streak gets at most five replays.
                    if (retryCount < maxRetries) {
                        retryCount++
                        loaderChannelPlayer.visibility = View.VISIBLE
                        retryHandler.postDelayed({
                            // executePlayChannel starts a new channel's count at zero, so a retry keeps its own
                            currentPlayingChannel?.let { val attempts = retryCount; executePlayChannel(it); retryCount = attempts }
                        }, 2500)
                    } else {
                        Toast.makeText(this@ChannelsActivity, "Señal inestable o fuera de línea", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
        // Binding the player to the view lets PlayerView render its video output.
        playerViewChannels.player = channelPlayer
    }

    private fun setupListeners() {
        btnBackChannelPlayer.setOnClickListener {
            if (cardTechnicalInfo.visibility == View.VISIBLE) {
                hideTechnicalInfo()
            } else if (isFullscreen) {
                exitFullscreen()
            } else {
                finish()
            }
        }
        btnFullscreenChannels.setOnClickListener { enterFullscreen() }

        btnInfoChannel.setOnClickListener {
            if (cardTechnicalInfo.visibility == View.VISIBLE) {
                hideTechnicalInfo()
            } else {
                showTechnicalInfo()
            }
        }

        btnCloseTechInfo.setOnClickListener { hideTechnicalInfo() }

        playerContainerChannels.setOnClickListener {
            if (cardTechnicalInfo.visibility == View.VISIBLE) {
                hideTechnicalInfo()
            } else {
                toggleControls()
            }
        }

        // Clearing the text triggers afterTextChanged, which hides this button and refilters the
        // grid.
        btnClearSearchChannels.setOnClickListener { etSearchChannels.text.clear() }
        etSearchChannels.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Trimmed, so input of spaces alone counts as empty and shows the full category
                // list.
                val query = s.toString().trim()
                btnClearSearchChannels.visibility = if (query.isNotEmpty()) View.VISIBLE else View.GONE
                // The search is combined with the category currently selected in the strip.
                filterChannels(query, selectedCategory)
            }
        })
    }

    private fun showTechnicalInfo() {
        cardTechnicalInfo.visibility = View.VISIBLE
        updateTechnicalSpecs()
        // Removing first keeps only one refresh loop when the card is opened again; the first tick
        // comes after the immediate update above.
        techInfoHandler.removeCallbacks(techInfoRunnable)
        techInfoHandler.postDelayed(techInfoRunnable, 1000)
    }

    private fun hideTechnicalInfo() {
        cardTechnicalInfo.visibility = View.GONE
        techInfoHandler.removeCallbacks(techInfoRunnable)
    }

    private fun updateTechnicalSpecs() {
        // After onDestroy the player is null and the card is left unchanged.
        val player = channelPlayer ?: return
        
        val videoFormat = player.videoFormat
        // When the current format reports no positive size, a fixed placeholder text is shown in
        // its place.
        val resolution = if (videoFormat != null && videoFormat.width > 0 && videoFormat.height > 0) {
            "${videoFormat.width} x ${videoFormat.height}"
        } else {
            "Máxima Calidad (1080p / 720p)"
        }
        tvTechInfoResolution.text = "Resolución: $resolution"

        // The MIME prefix is cut and the rest upper-cased, so "video/avc" is shown as "AVC".
        val videoCodec = videoFormat?.sampleMimeType?.replace("video/", "")?.uppercase() ?: "H.264 / HEVC"
        tvTechInfoVideoCodec.text = "Códec Video: $videoCodec (Hardware)"

        val fps = if (videoFormat != null && videoFormat.frameRate > 0) {
            // String.format uses the device's default locale, so 29.97 may appear with a comma as
            // its decimal separator.
            String.format("%.2f fps", videoFormat.frameRate)
        } else {
            "Automático"
        }
        val bitrate = if (videoFormat != null && videoFormat.bitrate > 0) {
            "${videoFormat.bitrate / 1000} kbps"
        } else {
            "Máximo"
        }
        tvTechInfoFpsBitrate.text = "FPS: $fps | Bitrate: $bitrate"

        val audioFormat = player.audioFormat
        val audioCodec = audioFormat?.sampleMimeType?.replace("audio/", "")?.uppercase() ?: "AAC / AC3"
        // The reported channel count is shown as it is whenever an audio format exists.
        val channels = if (audioFormat != null) {
            "${audioFormat.channelCount} canales"
        } else {
            "Estéreo"
        }
        val sampleRate = if (audioFormat != null && audioFormat.sampleRate > 0) {
            "${audioFormat.sampleRate} Hz"
        } else {
            "48000 Hz"
        }
        tvTechInfoAudio.text = "Audio: $audioCodec | $channels | $sampleRate"

        // totalBufferedDuration is in milliseconds; 12,500 ms is shown as 12.50 s.
        val bufferedSec = player.totalBufferedDuration / 1000.0
        tvTechInfoBuffer.text = String.format("Búfer de red: %.2f s (Caché: 20s - 45s)", bufferedSec)
    }

    private fun enterFullscreen() {
        isFullscreen = true
        // Sensor landscape lets the device turn to either landscape side while the choice stays
        // fixed to landscape.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        applyFullscreenLayout(true)
    }

    private fun exitFullscreen() {
        isFullscreen = false
        // Sensor portrait is requested rather than unspecified, so the screen stays portrait until
        // fullscreen is chosen again.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        applyFullscreenLayout(false)
    }

    private fun applyFullscreenLayout(fullscreen: Boolean) {
        setupStatusBar(fullscreen)

        if (fullscreen) {
            // LinearLayout.LayoutParams is used, so the container's parent must be a LinearLayout
            // for these params to apply.
            playerContainerChannels.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            layoutChannelsBottomContent.visibility = View.GONE
            btnFullscreenChannels.visibility = View.GONE
            btnBackChannelPlayer.visibility = View.VISIBLE
            tvCurrentChannelName.visibility = View.VISIBLE
            btnInfoChannel.visibility = View.VISIBLE
        } else {
            // The embedded player is 225 dp tall; at density 3.0 that is 675 px.
            val heightPx = (225 * resources.displayMetrics.density).toInt()
            playerContainerChannels.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                heightPx
            )
            layoutChannelsBottomContent.visibility = View.VISIBLE
            btnFullscreenChannels.visibility = View.VISIBLE
            // The icon is reset here; nothing in this class changes it to another image.
            btnFullscreenChannels.setImageResource(R.drawable.ic_fullscreen)
            btnBackChannelPlayer.visibility = View.VISIBLE
            tvCurrentChannelName.visibility = View.VISIBLE
            btnInfoChannel.visibility = View.VISIBLE
        }
        // Showing the controls again restarts the 3.5 s auto-hide after each mode switch.
        showControls()
    }

    private fun setupStatusBar(fullscreen: Boolean) {
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)

        if (fullscreen) {
            // Short-edges mode, available from Android P, lets the video extend into a display
            // cutout on the short sides.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            WindowCompat.setDecorFitsSystemWindows(window, false)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
            // The bars are hidden, and a swipe brings them back only briefly before they hide
            // again.
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
            windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
            }
            // With decor fitting restored, the content is laid out below the status bar, which is
            // painted black.
            WindowCompat.setDecorFitsSystemWindows(window, true)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.BLACK
            window.navigationBarColor = Color.TRANSPARENT
            windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Only a real change between the two modes rebuilds the layout, so a configuration change
        // that keeps the same orientation leaves the screen as it is.
        if (isLandscape != isFullscreen) {
            isFullscreen = isLandscape
            applyFullscreenLayout(isFullscreen)
        }
    }

    private fun showControls() {
        isControlsShowing = true
        playerOverlayChannels.visibility = View.VISIBLE
        playerOverlayChannels.animate().alpha(1f).setDuration(200).start()
        scheduleHideControls()
    }

    private fun hideControls() {
        // The overlay stays up while the technical card is open; the pending hide is simply
        // dropped.
        if (cardTechnicalInfo.visibility == View.VISIBLE) return
        isControlsShowing = false
        // Visibility is set to GONE only when the fade ends and no showControls call has happened
        // in the meantime.
        playerOverlayChannels.animate().alpha(0f).setDuration(200).withEndAction {
            if (!isControlsShowing) playerOverlayChannels.visibility = View.GONE
        }.start()
    }

    private fun scheduleHideControls() {
        // Each call replaces any pending hide, so the 3.5 s countdown restarts from the latest
        // interaction.
        controlsHandler.removeCallbacks(hideControlsRunnable)
        controlsHandler.postDelayed(hideControlsRunnable, 3500)
    }

    private fun toggleControls() {
        if (isControlsShowing) {
            // The pending hide is cancelled so it cannot fire again after the manual hide.
            controlsHandler.removeCallbacks(hideControlsRunnable)
            hideControls()
        } else {
            showControls()
        }
    }

    private fun loadChannels() {
        loaderChannelPlayer.visibility = View.VISIBLE
        // The network call runs on the IO dispatcher, and all view work is switched back to Main.
        // Both run in lifecycleScope, so leaving the screen cancels them.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = RetrofitClient.api.getTvChannels(tokenStr)
                withContext(Dispatchers.Main) {
                    loaderChannelPlayer.visibility = View.GONE
                    // Adult channels are only listed when the +18 pack is enabled
                    val isPack18 = SessionManager.isPack18Enabled(this@ChannelsActivity)
                    allChannelsList = if (isPack18) {
                        response
                    } else {
                        response.filter { channel ->
                            val cat = channel.category ?: ""
                            // A channel is dropped when its category or its name contains "+18"; a
                            // null category counts as empty.
                            !cat.contains("+18") && !channel.name.contains("+18")
                        }
                    }

                    val categories = mutableListOf("Todos")
                    categories.addAll(allChannelsList.mapNotNull { it.category }.filter { it.isNotBlank() }.distinct())

                    rvChannelCategories.adapter = ChannelCategoryAdapter(categories) { category ->
                        selectedCategory = category
                        filterChannels(etSearchChannels.text.toString().trim(), category)
                    }

                    updateGrid(allChannelsList)

                    // Auto-play the first channel unless it needs the PIN
                    val first = allChannelsList.firstOrNull()
                    // An empty list or an adult first channel leaves the player idle until the
                    // user picks one.
                    if (first != null && !isAdultChannel(first)) {
                        executePlayChannel(first)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    loaderChannelPlayer.visibility = View.GONE
                    Toast.makeText(this@ChannelsActivity, "Error al cargar canales", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    internal fun isAdultChannel(channel: TvChannel): Boolean {
        val cat = channel.category ?: ""
        // The same check as the list filter in loadChannels; with the pack enabled, these channels
        // are listed but each one still goes through the PIN dialog.
        return cat.contains("+18") || channel.name.contains("+18")
    }

    internal fun filterChannels(query: String, category: String) {
        var filtered = allChannelsList
        if (category != "Todos") {
            // Matches the whole category ignoring case; a channel with a null category never
            // matches a named category.
            filtered = filtered.filter { it.category.equals(category, ignoreCase = true) }
        }
        if (query.isNotEmpty()) {
            // A substring match ignoring case, so "esp" matches "ESPN 2".
            filtered = filtered.filter { it.name.contains(query, ignoreCase = true) }
        }
        updateGrid(filtered)
    }

    internal fun updateGrid(channels: List<TvChannel>) {
        // A new adapter is built on every filter pass instead of updating the old one, so the
        // scroll position starts at the top again.
        rvChannelsGrid.adapter = ChannelGridAdapter(channels) { channel ->
            onChannelClick(channel)
        }
    }

    private fun onChannelClick(channel: TvChannel) {
        if (isAdultChannel(channel)) {
            showPinSecurityDialog(channel)
        } else {
            executePlayChannel(channel)
        }
    }

    private fun showPinSecurityDialog(channel: TvChannel) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = layoutInflater.inflate(R.layout.dialog_pin_code, null)
        dialog.setContentView(view)

        dialog.window?.apply {
            // The dialog has its own window, so the secure flag is set on it too, or screenshots
            // of it would not be blocked.
            setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
            setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        val etPin = view.findViewById<EditText>(R.id.etPinCode)
        view.findViewById<View>(R.id.btnCancelPin).setOnClickListener { dialog.dismiss() }
        view.findViewById<View>(R.id.btnUnlockPin).setOnClickListener {
            val pin = etPin.text.toString().trim()
            // The trimmed input must equal the fixed PIN string exactly; on a mismatch the dialog
            // stays open for another try.
            if (pin == "6767") {
                dialog.dismiss()
                executePlayChannel(channel)
            } else {
                Toast.makeText(this, "PIN incorrecto. Solicítalo al admin de Telegram.", Toast.LENGTH_LONG).show()
            }
        }
        dialog.show()
    }

    internal fun executePlayChannel(channel: TvChannel) {
        // Resetting here and cancelling pending replays keeps a retry scheduled for the previous
        // channel from firing on the new one.
        retryCount = 0
        retryHandler.removeCallbacksAndMessages(null)
        currentPlayingChannel = channel
        // The name is shown, and the channel remembered, before the URL check, so an unavailable
        // channel still shows its title.
        tvCurrentChannelName.text = channel.name

        val url = channel.streamUrl
        if (url.isNullOrEmpty()) {
            Toast.makeText(this, "Canal no disponible", Toast.LENGTH_SHORT).show()
            return
        }

        loaderChannelPlayer.visibility = View.VISIBLE
        // The loader is switched off by the player listener once buffering ends or an error
        // occurs.
        ChannelPlayerHelper.playStream(channelPlayer, this@ChannelsActivity, url, channel.drmKey)
        showControls()
    }

    override fun onResume() {
        super.onResume()
        // Playback resumes on the existing player; a retry cancelled in onPause is not scheduled
        // again here.
        channelPlayer?.play()
        // The refresh stopped at pause; it goes on only while the card is open
        techInfoHandler.post(techInfoRunnable)
    }

    override fun onPause() {
        super.onPause()
        channelPlayer?.pause()
        controlsHandler.removeCallbacks(hideControlsRunnable)
        // All three handlers are cleared so no timer runs while the screen is not in the
        // foreground.
        techInfoHandler.removeCallbacks(techInfoRunnable)
        retryHandler.removeCallbacksAndMessages(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        retryHandler.removeCallbacksAndMessages(null)
        // The player is released and its reference set to null, so later null-safe calls such as
        // updateTechnicalSpecs skip the player.
        channelPlayer?.release()
        channelPlayer = null
        controlsHandler.removeCallbacks(hideControlsRunnable)
        techInfoHandler.removeCallbacks(techInfoRunnable)
    }
}
