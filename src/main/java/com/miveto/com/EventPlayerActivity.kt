/*
 * Plays one live event fullscreen from the STREAM_URL, EVENT_NAME and optional DRM_KEY intent
 * extras. The player comes from ChannelPlayerHelper, so its buffers follow the saved buffer mode,
 * and playStream adds ClearKey protection only when a usable key is given. A listener drives the
 * loader and the error toast, and the lifecycle callbacks play, pause and finally release the
 * single player.
 */
package com.miveto.com

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

class EventPlayerActivity : AppCompatActivity() {

    private var eventPlayer: ExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_player)

        val playerView = findViewById<PlayerView>(R.id.playerViewFullscreen)
        val loader = findViewById<ProgressBar>(R.id.loaderFullscreen)
        val overlay = findViewById<View>(R.id.overlayFullscreen)

        findViewById<TextView>(R.id.tvFullscreenChannelName).text = intent.getStringExtra("EVENT_NAME") ?: ""
        findViewById<View>(R.id.btnBackFullscreen).setOnClickListener { finish() }

        // The top bar shows and hides together with the player's own controls.
        playerView.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
            overlay.visibility = visibility
        })

        // The listener is attached before playStream runs, so the first buffering state already
        // shows the loader.
        eventPlayer = ChannelPlayerHelper.createLivePlayer(this).apply {
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    loader.visibility = if (playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
                }

                override fun onPlayerError(error: PlaybackException) {
                    loader.visibility = View.GONE
                    Toast.makeText(this@EventPlayerActivity, "No se pudo reproducir el evento", Toast.LENGTH_SHORT).show()
                }
            })
        }
        playerView.player = eventPlayer

        val url = intent.getStringExtra("STREAM_URL")
        // With no URL the player stays empty but is still released in onDestroy.
        if (url.isNullOrEmpty()) {
            loader.visibility = View.GONE
            Toast.makeText(this, "Evento no disponible", Toast.LENGTH_SHORT).show()
            return
        }
        // A missing DRM_KEY is passed as null, and the stream is then played without DRM.
        ChannelPlayerHelper.playStream(eventPlayer, this, url, intent.getStringExtra("DRM_KEY"))
    }

    /**
     * onResume also runs right after onCreate; play only resumes whatever playStream prepared.
     */
    override fun onResume() {
        super.onResume()
        eventPlayer?.play()
    }

    override fun onPause() {
        super.onPause()
        eventPlayer?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Setting the field to null makes any later ?. call on it do nothing.
        eventPlayer?.release()
        eventPlayer = null
    }
}
