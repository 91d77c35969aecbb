/*
 * Runs the game on its own thread. Each frame it drains queued input, advances the current scene
 * by the elapsed time capped at 0.05 s, draws it scaled from logical to screen pixels, then sleeps
 * toward a 16.6 ms frame. Touch events arrive on the UI thread, where they are converted to
 * logical coordinates and wrapped as Runnables in a concurrent queue, so scenes only ever handle
 * them on the loop thread. start and stop bracket the loop, and the surface callbacks set the
 * scale and decide whether drawing happens.
 */
package com.ralmevan.zoomies

import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.util.concurrent.ConcurrentLinkedQueue

/** SurfaceView that owns the game thread. Logical height is fixed at WORLD_H; width follows the aspect ratio. */
class GameView(ctx: Context) : SurfaceView(ctx), SurfaceHolder.Callback {
    companion object { const val WORLD_H = 180f }

    @Volatile private var running = false
    @Volatile private var surfaceReady = false
    @Volatile private var thread: Thread? = null
    @Volatile var scale = 6f; private set            // screen px per logical px
    @Volatile var ww = 320f; private set             // logical width at current scale

    @Volatile var scene: Scene = MenuScene(this); private set
    private val input = ConcurrentLinkedQueue<Runnable>()

    init {
        holder.addCallback(this)
        isFocusable = true
    }

    /**
     * The new scene is picked up when the loop next reads scene, so a frame already under way
     * finishes with the old one.
     */
    fun go(next: Scene) { scene = next }
    fun enqueue(r: Runnable) { input.add(r) }

    fun start() {
        if (running) return
        running = true
        thread = Thread(::loop, "game-loop").also { it.start() }
    }

    fun stop() {
        running = false
        val t = thread
        thread = null
        t?.interrupt()
        // Keeps retrying join if the caller is interrupted, so stop only returns once the loop has
        // exited.
        while (t != null) {
            try { t.join(); break } catch (_: InterruptedException) { /* retry until the loop has exited */ }
        }
    }

    private fun loop() {
        var last = System.nanoTime()
        // The identity check makes an old loop exit after a quick stop and start, even though
        // running is true again.
        while (running && thread === Thread.currentThread()) {
            val now = System.nanoTime()
            var dt = (now - last) / 1_000_000_000f
            last = now
            // After a long stall, for example 2 s, the scene still receives only 0.05 s, so one
            // frame cannot jump far.
            if (dt > 0.05f) dt = 0.05f
            while (true) (input.poll() ?: break).run()
            // Captured once so that update and draw use the same scene even if go switches scenes
            // during update.
            val s = scene
            s.update(dt)
            if (surfaceReady) {
                var canvas: Canvas? = null
                try { canvas = if (Build.VERSION.SDK_INT >= 26) holder.lockHardwareCanvas() else holder.lockCanvas() }
                catch (_: Exception) {}
                if (canvas != null) {
                    try { canvas.save(); canvas.scale(scale, scale); s.draw(canvas); canvas.restore() }
                    finally { try { holder.unlockCanvasAndPost(canvas) } catch (_: Exception) {} }
                }
            }
            // For example, a frame that took 4 ms gives (16,600,000 − 4,000,000) / 1,000,000 = 12
            // ms of sleep; the integer division truncates.
            val sleep = (16_600_000L - (System.nanoTime() - now)) / 1_000_000L
            // Sleeps of 1 ms or less are skipped, and an interrupt from stop ends the sleep early.
            if (sleep > 1) try { Thread.sleep(sleep) } catch (_: InterruptedException) {}
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val sc = scale
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val i = e.actionIndex
                // Coordinates are read now, on the UI thread, and only the plain floats go into
                // the queued Runnable.
                val x = e.getX(i) / sc; val y = e.getY(i) / sc
                input.add(Runnable { scene.down(x, y) })
            }
            MotionEvent.ACTION_MOVE -> {
                // Moves report only the first pointer's position.
                val x = e.x / sc; val y = e.y / sc
                input.add(Runnable { scene.move(x, y) })
            }
            MotionEvent.ACTION_POINTER_UP -> {
                val i = e.actionIndex
                val x = e.getX(i) / sc; val y = e.getY(i) / sc
                input.add(Runnable { scene.up(x, y) })
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val x = e.x / sc; val y = e.y / sc
                input.add(Runnable { scene.up(x, y) })
            }
        }
        // Returning true claims the whole gesture, so later move and up events keep arriving.
        return true
    }

    override fun surfaceCreated(holder: SurfaceHolder) { surfaceReady = true }
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // For example, a surface 1080 px tall gives scale 6, and a width of 2340 px then gives ww
        // 390.
        scale = height / WORLD_H
        ww = width / scale
    }
    override fun surfaceDestroyed(holder: SurfaceHolder) { surfaceReady = false }
}
