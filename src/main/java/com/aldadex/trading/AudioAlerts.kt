/*
 * Plays a short tone for each SoundAlert on the notification stream at volume 82. If the
 * ToneGenerator cannot be created, play and release do nothing.
 */
package com.aldadex.trading

import android.media.AudioManager
import android.media.ToneGenerator

class AudioAlerts {
    private val tone = runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 82) }.getOrNull()
    fun play(alert: SoundAlert) {
        val type = when (alert) {
            SoundAlert.TRADE_OPENED -> ToneGenerator.TONE_PROP_ACK
            SoundAlert.TRADE_MODIFIED -> ToneGenerator.TONE_PROP_PROMPT
            SoundAlert.TRADE_CLOSED -> ToneGenerator.TONE_PROP_ACK
            SoundAlert.ASTRA_SIGNAL -> ToneGenerator.TONE_PROP_BEEP2
        }
        // Each tone lasts 180 ms; opening and closing share the same tone.
        runCatching { tone?.startTone(type, 180) }
    }
    fun release() {
        runCatching { tone?.release() }
    }
}
