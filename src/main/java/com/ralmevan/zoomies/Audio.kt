/*
 * Loads a fixed list of sound effects from assets into one SoundPool and plays them only once
 * their load has completed, while a single looping MediaPlayer plays background music. load has to
 * run first, and play does nothing for names that are unknown or not yet ready. The player, the
 * current track name and the retry deadline are shared by the synchronized music, stopMusic and
 * applyMusicSetting. The track name is recorded even while music is switched off, so turning music
 * back on can restart that same track.
 */
package com.ralmevan.zoomies

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.SystemClock
import java.util.Collections
import java.util.HashMap
import java.util.HashSet

/** Tiny audio layer: SoundPool for SFX (low latency), MediaPlayer for looping music. */
object Audio {
    private var pool: SoundPool? = null
    private val ids = HashMap<String, Int>()
    /**
     * Filled from the SoundPool load callback with sample ids whose load reported status 0, so it
     * is a synchronized set.
     */
    private val ready = Collections.synchronizedSet(HashSet<Int>())
    private var music: MediaPlayer? = null
    private var musicName: String? = null
    private var musicFailUntil = 0L     // backoff so a failing track isn't retried on every call

    private val SFX = listOf(
        "coin_1", "coin_2", "coin_3", "jump", "jump2", "land", "slide",
        "hurt", "die", "click", "unlock", "best", "squeak",
    )

    fun load(ctx: Context) {
        // A second call does nothing, so each asset is opened only once per process.
        if (pool != null) return
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        pool = SoundPool.Builder().setMaxStreams(10).setAudioAttributes(attrs).build().also { sp ->
            sp.setOnLoadCompleteListener { _, id, status -> if (status == 0) ready.add(id) }
            SFX.forEach { name ->
                ctx.assets.openFd("audio/$name.ogg").use { fd ->
                    ids[name] = sp.load(fd, 1)
                }
            }
        }
    }

    fun play(name: String, vol: Float = 1f, rate: Float = 1f) {
        if (!Save.sfxOn) return
        val id = ids[name] ?: return
        // A sound requested before its load callback has arrived is skipped silently rather than
        // queued.
        if (id !in ready) return
        pool?.play(id, vol, vol, 1, 0, rate)
    }

    fun coin() = play(listOf("coin_1", "coin_2", "coin_3").random(), 0.6f)

    @Synchronized
    fun music(ctx: Context, name: String) {
        // Returns early when the same track is already playing, or is already recorded while music
        // is off; after stopMusic the name stays set, so calling again with that name rebuilds the
        // player.
        if (musicName == name && (music != null || !Save.musicOn)) return
        // The backoff blocks every track name, not only the one that failed.
        if (SystemClock.uptimeMillis() < musicFailUntil) return
        stopMusic()
        // Only the name is remembered here, so applyMusicSetting can start this track later.
        if (!Save.musicOn) { musicName = name; return }
        val mp = MediaPlayer()
        try {
            ctx.assets.openFd("audio/$name.ogg").use { mp.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
            mp.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            mp.isLooping = true
            mp.setVolume(0.45f, 0.45f)
            mp.prepare()
            mp.start()
            music = mp; musicName = name; musicFailUntil = 0L
        } catch (_: Exception) {
            mp.release()
            music = null
            // Any exception from opening, preparing or starting lands here, and further music
            // calls return early for 3000 ms of uptime.
            musicFailUntil = SystemClock.uptimeMillis() + 3000   // retry in 3s at the earliest
        }
    }

    @Synchronized
    fun stopMusic() {
        try { music?.release() } catch (_: Exception) {}
        music = null
    }

    /** Re-apply the music toggle: start the current track if turned on, stop it if turned off. */
    @Synchronized
    fun applyMusicSetting(ctx: Context) {
        if (Save.musicOn) {
            // Clearing musicName defeats the same-track check in music, so the remembered track is
            // rebuilt from the start even if a player already exists, unless the failure backoff
            // is still active.
            musicName?.let { name -> musicName = null; music(ctx, name) }
        } else stopMusic()
    }

    /**
     * Pausing keeps the prepared player, and onResume restarts it only while music is enabled.
     */
    fun onPause() { try { music?.pause() } catch (_: Exception) {} }
    fun onResume() { try { if (Save.musicOn) music?.start() } catch (_: Exception) {} }
}
