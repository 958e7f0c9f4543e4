/*
 * Maps a seek bar onto PlayerActivity's volume: 0–100 scales the music stream, and higher values
 * hold the stream at maximum and add LoudnessEnhancer gain. Each user change updates the percent
 * label and restarts the hide timer, while touching the bar cancels the pending hide until
 * release.
 */
package com.miveto.com

import android.media.AudioManager
import android.widget.SeekBar

class VolumeSeekListener(
    private val maxDeviceVolume: Int,
    private val activity: PlayerActivity
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress set from code, not by the user, changes nothing.
        if (!fromUser) return

        if (progress <= 100) {
            // Progress 50 with a maximum of 15 gives 7, since toInt truncates.
            val targetVol = ((progress / 100f) * maxDeviceVolume).toInt()
            activity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVol, 0)
            // Boost is switched off so that values at or below 100 are plain stream volume.
            activity.loudnessEnhancer?.enabled = false
            activity.tvVolumeValue.text = "$progress%"
        } else {
            // Above 100% the stream stays at max and LoudnessEnhancer adds gain in millibels
            activity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxDeviceVolume, 0)
            val extraPct = progress - 100
            // Progress 150 gives 50 extra and a gain of 600 millibels.
            val gainMb = extraPct * 12 
            try {
                activity.loudnessEnhancer?.let { enhancer ->
                    enhancer.setTargetGain(gainMb)
                    enhancer.enabled = true
                }
            } catch (e: Exception) { e.printStackTrace() }
            activity.tvVolumeValue.text = "$progress%"
        }
        activity.resetHideTimer()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        activity.hideHandler.removeCallbacks(activity.hideRunnable)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        activity.resetHideTimer()
    }
}
