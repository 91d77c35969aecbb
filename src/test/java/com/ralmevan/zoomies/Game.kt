package com.ralmevan.zoomies

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * A game started as the README starts it, with its loop stopped so that a test drives it
 * as GameView's loop does: queued input, then update(dt), then draw.
 */
class Game {
    /** The music players the game created, in order. */
    val players = ArrayList<ShadowMediaPlayer>()
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity
    val view: GameView
    /** The texts and images of the last frame drawn. */
    val texts = ArrayList<String>()
    val images = ArrayList<Bitmap>()
    val screen: Bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888)
    private val canvas = object : Canvas(screen) {
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += text; super.drawText(text, x, y, paint) }
        override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: RectF, paint: Paint?) { images += bitmap; super.drawBitmap(bitmap, src, dst, paint) }
    }

    init {
        // Lets MediaPlayer play the game's tracks, named by their place in the resources file.
        val assets = RuntimeEnvironment.getApplication().assets
        val names = TRACKS.associateBy { n -> assets.openFd("audio/$n.ogg").use { it.startOffset } }
        DataSource.setFileDescriptorTransform { _, offset -> names[offset] ?: "$offset" }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // Audio and AchToast are objects: a player or banner from an earlier test must not count.
        Audio.stopMusic()
        AchToast.get<ArrayDeque<String>>("queue").clear(); AchToast.set("showing", null)
        val (a, v) = StartGame.start(controller)
        activity = a; view = v
        view.stop()
        frame()
    }

    val scene: Scene get() = view.scene

    /** The track playing now, or null. */
    fun music(): String? = players.lastOrNull { it.state == ShadowMediaPlayer.State.STARTED }
        ?.dataSource?.let { src -> TRACKS.firstOrNull { DataSource.toDataSource(it) == src } }

    fun frame(dt: Float = 1f / 60f) {
        val input = view.get<java.util.Queue<Runnable>>("input")
        while (true) (input.poll() ?: break).run()
        val s = view.scene
        s.update(dt)
        texts.clear(); images.clear()
        s.draw(canvas)
    }

    fun run(seconds: Float) = repeat((seconds * 60).toInt()) { frame() }
    /** Runs frames until done() holds, for at most the given seconds. */
    fun runUntil(seconds: Float, done: () -> Boolean): Boolean {
        repeat((seconds * 60).toInt()) { if (done()) return true; frame() }
        return done()
    }
    fun tap(x: Float, y: Float) { scene.down(x, y); scene.up(x, y); frame() }
    fun swipe(x0: Float, y0: Float, x1: Float, y1: Float) { scene.down(x0, y0); scene.move(x1, y1); scene.up(x1, y1); frame() }
    fun back() { activity.onBackPressed(); frame() }

    companion object { val TRACKS = listOf("music_menu", "music_game") }
}

@Suppress("UNCHECKED_CAST")
fun <T> Any.get(name: String): T = javaClass.getDeclaredField(name).also { it.isAccessible = true }.get(this) as T
fun Any.set(name: String, value: Any?) = javaClass.getDeclaredField(name).also { it.isAccessible = true }.set(this, value)
