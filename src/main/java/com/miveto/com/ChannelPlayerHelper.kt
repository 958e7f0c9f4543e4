package com.miveto.com

import android.content.Context
import android.net.Uri
import android.util.Base64

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

object ChannelPlayerHelper {

    fun createLivePlayer(ctx: Context): ExoPlayer {
        return ExoPlayer.Builder(ctx).setLoadControl(buildLoadControl(ctx)).build()
    }

    /**
     * Buffer sizes follow BufferManager's mode: 0 fast (small buffers, quick start), 1 standard,
     * 2 heavy (large buffers against unstable connections).
     */
    private fun buildLoadControl(ctx: Context): DefaultLoadControl {
        val (minMs, maxMs, playMs, rebufferMs) = when (BufferManager.getBufferMode(ctx)) {
            0 -> listOf(5_000, 15_000, 1_000, 2_000)
            2 -> listOf(60_000, 120_000, 5_000, 10_000)
            else -> listOf(20_000, 45_000, 2_500, 5_000)
        }
        return DefaultLoadControl.Builder().setBufferDurationsMs(minMs, maxMs, playMs, rebufferMs).build()
    }

    /**
     * HLS and DASH are named by their extension; anything else stays null and DefaultMediaSourceFactory
     * treats it as progressive.
     */
    internal fun mimeTypeOf(url: String): String? {
        val path = Uri.parse(url).path?.lowercase() ?: ""
        return when {
            path.endsWith(".m3u8") -> MimeTypes.APPLICATION_M3U8
            path.endsWith(".mpd") -> MimeTypes.APPLICATION_MPD
            else -> null
        }
    }

    /**
     * drmKey is "<kid hex>:<key hex>" (32 hex chars each). The ClearKey license is built here from
     * that key and answered locally, so no license server is contacted.
     */
    fun playStream(player: ExoPlayer?, ctx: Context, url: String, drmKey: String?) {
        if (player == null) return
        val itemBuilder = MediaItem.Builder().setUri(url).setMimeType(mimeTypeOf(url))
        val sourceFactory = DefaultMediaSourceFactory(ctx)

        val parts = drmKey?.split(":")?.map { it.trim() }
        if (parts != null && parts.size == 2) {
            val license = "{\"keys\":[{\"kty\":\"oct\",\"k\":\"${base64Url(parts[1])}\",\"kid\":\"${base64Url(parts[0])}\"}],\"type\":\"temporary\"}"
            val drmSessionManager = DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .build(LocalMediaDrmCallback(license.toByteArray()))
            itemBuilder.setDrmConfiguration(MediaItem.DrmConfiguration.Builder(C.CLEARKEY_UUID).build())
            sourceFactory.setDrmSessionManagerProvider { drmSessionManager }
        }

        player.setMediaSource(sourceFactory.createMediaSource(itemBuilder.build()))
        player.prepare()
        player.play()
    }

    private fun base64Url(hex: String): String {
        val bytes = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
