/*
 * Plays one video from the URL and TITLE extras and resumes it where ProgressManager last saved
 * it, keyed by PROGRESS_KEY or by the URL. Around the player it keeps an overlay that a timer
 * hides after four seconds, subtitle styling from SubtitleManager, a volume bar and bottom sheets
 * for audio, subtitle and video tracks. The volume fields, hideHandler and resetHideTimer are
 * public, and the activity itself is handed to VolumeSeekListener. onPause stores the position.
 */
package com.miveto.com

import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioManager
import android.media.audiofx.LoudnessEnhancer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog

class PlayerActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var playerOverlay: View
    lateinit var audioManager: AudioManager
    var loudnessEnhancer: LoudnessEnhancer? = null
    lateinit var tvVolumeValue: TextView

    private var player: ExoPlayer? = null
    private var progressKey = ""

    val hideHandler = Handler(Looper.getMainLooper())
    val hideRunnable = Runnable { playerOverlay.visibility = View.GONE }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        playerView = findViewById(R.id.playerView)
        playerOverlay = findViewById(R.id.playerOverlay)
        tvVolumeValue = findViewById(R.id.tvVolumeValue)
        findViewById<TextView>(R.id.tvPlayerTitle).text = intent.getStringExtra("TITLE") ?: ""

        val url = intent.getStringExtra("URL") ?: ""
        // Without PROGRESS_KEY the URL itself is the key, so two launches of the same URL share
        // one saved position.
        progressKey = intent.getStringExtra("PROGRESS_KEY") ?: url

        // createLivePlayer is reused here, so the saved buffer mode applies to videos as well; the
        // item gets no DRM setup.
        player = ChannelPlayerHelper.createLivePlayer(this).apply {
            addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    Toast.makeText(this@PlayerActivity, "Error al reproducir el video", Toast.LENGTH_SHORT).show()
                }
            })
            // The start position goes in with the media item, so playback begins there instead of
            // seeking once it has started.
            setMediaItem(
                MediaItem.Builder().setUri(url).setMimeType(ChannelPlayerHelper.mimeTypeOf(url)).build(),
                ProgressManager.getPosition(this@PlayerActivity, progressKey)
            )
            prepare()
            play()
        }
        playerView.useController = true
        playerView.player = player
        // A tap on a shown overlay hides it at once and cancels the pending hide; a tap on a
        // hidden one shows it and restarts the countdown.
        playerView.setOnClickListener {
            if (playerOverlay.visibility == View.VISIBLE) {
                hideHandler.removeCallbacks(hideRunnable)
                playerOverlay.visibility = View.GONE
            } else {
                resetHideTimer()
            }
        }

        // Subtitle settings are read once here, so a change made elsewhere takes effect the next
        // time a video opens.
        applySubtitleStyle()
        setupVolume()

        findViewById<ImageView>(R.id.btnAudio).setOnClickListener { showTrackSheet(C.TRACK_TYPE_AUDIO) }
        findViewById<ImageView>(R.id.btnSubtitles).setOnClickListener { showTrackSheet(C.TRACK_TYPE_TEXT) }
        findViewById<ImageView>(R.id.btnQuality).setOnClickListener { showTrackSheet(C.TRACK_TYPE_VIDEO) }

        resetHideTimer()
    }

    private fun applySubtitleStyle() {
        val hasBackground = SubtitleManager.hasBackground(this)
        // With a background, the text sits on a translucent black box and needs no edge; without
        // one, the box is transparent and a black drop shadow keeps the text readable.
        playerView.subtitleView?.setStyle(
            CaptionStyleCompat(
                SubtitleManager.getColor(this),
                if (hasBackground) Color.parseColor("#80000000") else Color.TRANSPARENT,
                Color.TRANSPARENT,
                if (hasBackground) CaptionStyleCompat.EDGE_TYPE_NONE else CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW,
                Color.BLACK,
                null
            )
        )
        playerView.subtitleView?.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, SubtitleManager.getSize(this))
    }

    private fun setupVolume() {
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        // The enhancer boosts above 100%; some devices do not offer it.
        loudnessEnhancer = try {
            // The enhancer is tied to the player's audio session; if creating it throws, it stays
            // null and the bar works without a boost.
            player?.let { LoudnessEnhancer(it.audioSessionId) }
        } catch (e: Exception) {
            null
        }

        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Integer percent of the music stream: volume 7 of a maximum 15 gives 700 / 15 = 46, shown
        // as 46%. A maximum of 0 gives 0 instead of dividing by zero.
        val percent = if (maxVolume > 0) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / maxVolume else 0
        val sbVolume = findViewById<SeekBar>(R.id.sbVolume)
        sbVolume.progress = percent
        tvVolumeValue.text = "$percent%"
        sbVolume.setOnSeekBarChangeListener(VolumeSeekListener(maxVolume, this))
    }

    fun resetHideTimer() {
        playerOverlay.visibility = View.VISIBLE
        hideHandler.removeCallbacks(hideRunnable)
        hideHandler.postDelayed(hideRunnable, 4000)
    }

    /**
     * One sheet for audio, subtitles and quality: each row is a label, whether it is playing now,
     * and the override that selects it.
     */
    private fun showTrackSheet(trackType: Int) {
        val p = player ?: return
        // Every track of every matching group becomes one (group, index, format) triple, so each
        // row can later name its exact track.
        val tracks = p.currentTracks.groups.filter { it.type == trackType }
            .flatMap { g -> (0 until g.length).map { i -> Triple(g, i, g.getTrackFormat(i)) } }

        val title: String
        val rows: List<Triple<String, Boolean, TrackSelectionOverride>>
        when (trackType) {
            C.TRACK_TYPE_AUDIO -> {
                title = "Audio"
                // Labels fall back from the track's label to its language to a 1-based number, so
                // the third unnamed track becomes Pista 3.
                rows = tracks.map { (g, i, f) -> AudioCandidate(f.label ?: f.language ?: "Pista ${i + 1}", g.mediaTrackGroup, i, g.isTrackSelected(i)) }
                    .map { Triple(it.label, it.isSelected, TrackSelectionOverride(it.mediaTrackGroup, it.trackIndex)) }
            }
            C.TRACK_TYPE_TEXT -> {
                title = "Subtítulos"
                rows = tracks.map { (g, i, f) -> SubCandidate(f.label ?: f.language ?: "Subtítulo ${i + 1}", g.mediaTrackGroup, i, g.isTrackSelected(i)) }
                    .map { Triple(it.label, it.isSelected, TrackSelectionOverride(it.mediaTrackGroup, it.trackIndex)) }
            }
            else -> {
                title = "Calidad"
                // Quality rows are named by height, so 720 becomes 720p, and are ordered by
                // HeightDescendingComparator.
                rows = tracks.map { (g, i, f) -> VideoCandidate("${f.height}p", f.height, f.bitrate, g.mediaTrackGroup, i, g.isTrackSelected(i)) }
                    .sortedWith(HeightDescendingComparator())
                    .map { Triple(it.label, it.isSelected, TrackSelectionOverride(it.mediaTrackGroup, it.trackIndex)) }
            }
        }

        // When there are no tracks of this type, for example before the stream has reported any, a
        // toast is shown instead of an empty sheet.
        if (rows.isEmpty()) {
            Toast.makeText(this, "No hay pistas disponibles", Toast.LENGTH_SHORT).show()
            return
        }

        val dialog = BottomSheetDialog(this, R.style.CustomBottomSheetDialogTheme)
        val v = layoutInflater.inflate(R.layout.dialog_player_selection, null)
        dialog.setContentView(v)
        // The show listener runs once the sheet's container exists, so its background can be
        // cleared and the layout's own background shows.
        dialog.setOnShowListener {
            dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)?.setBackgroundColor(Color.TRANSPARENT)
            dialog.window?.navigationBarColor = Color.parseColor("#121212")
        }

        v.findViewById<TextView>(R.id.tvSelectionTitle).text = title
        val rv = v.findViewById<RecyclerView>(R.id.rvSelectionList)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = object : RecyclerView.Adapter<TrackSheetViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                TrackSheetViewHolder(layoutInflater.inflate(R.layout.item_player_track, parent, false))

            override fun getItemCount(): Int = rows.size

            override fun onBindViewHolder(holder: TrackSheetViewHolder, position: Int) {
                // rows is fixed when the sheet opens, so the marked row is the track that was
                // playing at that moment.
                val (label, selected, override) = rows[position]
                val tvName = holder.itemView.findViewById<TextView>(R.id.tvTrackName)
                tvName.text = label
                tvName.setTextColor(if (selected) Color.WHITE else Color.parseColor("#9E9E9E"))
                tvName.typeface = if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                holder.itemView.findViewById<ImageView>(R.id.imgTrackCheck).visibility = if (selected) View.VISIBLE else View.GONE

                holder.itemView.setOnClickListener {
                    // setOverrideForType replaces any earlier choice for this track type; for
                    // subtitles the text type is also re-enabled, in case it had been turned off.
                    p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                        .setOverrideForType(override)
                        .apply { if (trackType == C.TRACK_TYPE_TEXT) setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false) }
                        .build()
                    dialog.dismiss()
                }
            }
        }
        dialog.show()
    }

    override fun onPause() {
        super.onPause()
        player?.let {
            // duration is negative until the media length is known, so a pause before then saves
            // nothing.
            if (it.duration > 0) ProgressManager.saveProgress(this, progressKey, it.currentPosition, it.duration)
            it.pause()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping the pending hide keeps hideRunnable from touching the overlay after the
        // activity is gone.
        hideHandler.removeCallbacks(hideRunnable)
        loudnessEnhancer?.release()
        player?.release()
        player = null
    }
}
