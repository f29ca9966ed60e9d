/*
 * Sounds the alarm when a timer finishes: it plays the default alarm sound (or the notification
 * sound if there is none) with alarm usage, and runs a short fixed vibration at the same time. One
 * ringtone is kept in a shared field, so a new `play` replaces any sound still ringing. A
 * main-looper handler cuts the sound off after the given delay. Failures in the sound or vibration
 * steps are swallowed, so either can fail on its own without stopping the other.
 */
package com.zenralia.floattimer

import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

object AlarmPlayer {
    private var ringtone: Ringtone? = null
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Any ringtone still sounding is stopped first, and its pending cut dropped. Sound is cut after
     * `seconds` (8 → 8000 ms); vibration keeps its own fixed length.
     */
    fun play(context: Context, seconds: Int = 8) {
        stop()
        handler.removeCallbacksAndMessages(null)
        val app = context.applicationContext
        try {
            var uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            // The alarm URI can be null when no alarm sound is set, so the notification sound is
            // used instead.
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val r = RingtoneManager.getRingtone(app, uri)
            r.audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
            r.play()
            ringtone = r
            handler.postDelayed({ stop() }, seconds * 1000L)
        } catch (_: Exception) { }

        // Vibration runs outside the sound's try block, so it still happens if the ringtone could
        // not be loaded or played.
        vibrate(app)
    }

    fun stop() {
        // Safe to call repeatedly: with no ringtone it does nothing.
        try { ringtone?.stop() } catch (_: Exception) { }
        ringtone = null
    }

    private fun vibrate(context: Context) {
        try {
            val v: Vibrator?
            if (Build.VERSION.SDK_INT >= 31) {
                val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                v = vm.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                v = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            if (v == null || !v.hasVibrator()) return
            // The pattern alternates wait and buzz times in ms: 0 wait, then 600 on, 300 off, 600
            // on, 300 off, 900 on, about 2.7 s in total; -1 means it does not repeat.
            val pattern = longArrayOf(0, 600, 300, 600, 300, 900)
            if (Build.VERSION.SDK_INT >= 26) {
                v.vibrate(VibrationEffect.createWaveform(pattern, -1))
            } else {
                @Suppress("DEPRECATION")
                v.vibrate(pattern, -1)
            }
        } catch (_: Exception) { }
    }
}
