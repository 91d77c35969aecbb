/*
 * Queues achievement names and shows them one at a time as timed banners. push may be called at
 * any point, while draw must run every frame with the frame delta, since it is the only place the
 * queue advances and the timer runs.
 */
package com.ralmevan.zoomies

import android.graphics.Canvas
import android.graphics.Paint

// Pop-in banner: "ACHIEVEMENT! <name>" slides down and back up. Names are queued
// and shown one at a time.
object AchToast {
    private val queue = ArrayDeque<String>()
    private var showing: String? = null
    private var timer = 0f
    private const val DUR = 2.4f

    fun push(name: String) { queue.addLast(name) }

    fun draw(c: Canvas, wW: Float, dt: Float) {
        // A new name is taken only after the current banner has expired, so banners never overlap.
        if (showing == null && queue.isNotEmpty()) { showing = queue.removeFirst(); timer = 0f }
        val name = showing ?: return
        timer += dt
        if (timer > DUR) { showing = null; return }
        val up = 0.25f
        // The banner slides in over 0.25s, holds, and slides out over the last 0.25s; e.g. at
        // timer 0.1 the factor is 0.4, giving y = 0.4*70-30 = -2, and it rests at y 40.
        val y = minOf((timer / up).coerceAtMost(1f), ((DUR - timer) / up).coerceAtMost(1f)) * 70f - 30f
        val s = "ACHIEVEMENT!  $name"
        val w = Ui.textWidth(s, 9.5f) + 40f
        val x = wW / 2f - w / 2f
        Ui.pill(c, Assets.img("ui/pill_pink"), x, y, w, 20f)
        Ui.img(c, Assets.img("ui/paw_brown"), x + 8f, y + 3f, 16f, 14f)
        Ui.text(c, s, x + 30f, y + 13.5f, 9.5f, Ui.CREAM, Paint.Align.LEFT)
    }
}
