package com.belnenia.tv

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Adzan audio (the uploaded filesDir/custom_adzan.audio if present, else R.raw.adzan_default), iqomah beeps and
 * the test chime. The scope releases each tone generator once its tone has played.
 */
class SoundPlayer(private val context: Context, private val scope: CoroutineScope) {
    private var adzanPlayer: MediaPlayer? = null

    /** onDurationResolved gets the audio's length in seconds; onCompletion runs when it has played through. */
    fun playAdzanAudio(onDurationResolved: (Long) -> Unit, onCompletion: () -> Unit) {
        stopAdzan()
        val custom = File(context.filesDir, "custom_adzan.audio")
        val player = (if (custom.exists()) runCatching {
            MediaPlayer().apply { setDataSource(custom.path); prepare() }
        }.getOrNull() else null) ?: MediaPlayer.create(context, R.raw.adzan_default) ?: return
        adzanPlayer = player
        player.setOnCompletionListener {
            if (adzanPlayer === it) stopAdzan()
            onCompletion()
        }
        if (player.duration > 0) onDurationResolved(player.duration / 1000L)
        player.start()
    }

    fun stopAdzan() {
        val player = adzanPlayer ?: return
        adzanPlayer = null
        runCatching { if (player.isPlaying) player.stop() }
        player.release()
    }

    /** A short beep each second before iqomah; the final one, at iqomah, is longer. */
    fun playIqomahBeep(isFinal: Boolean) {
        playTone(ToneGenerator.TONE_PROP_BEEP, if (isFinal) 1200 else 250)
    }

    fun playTestChime() {
        playTone(ToneGenerator.TONE_PROP_ACK, 600)
    }

    private fun playTone(tone: Int, durationMs: Int) {
        val generator = runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 90) }.getOrNull() ?: return
        generator.startTone(tone, durationMs)
        scope.launch {
            delay(durationMs + 100L)
            generator.release()
        }
    }
}
