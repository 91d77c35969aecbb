/*
 * A rectangular touch target whose drawing comes from a caller-supplied lambda. Its hit test is
 * padded by 4 units on each side, and while pressed it draws scaled to 92% around its own centre.
 */
package com.ralmevan.zoomies

import android.graphics.Canvas

class Button(
    var x: Float, var y: Float, var w: Float, var h: Float,
    val render: (Canvas, Button) -> Unit,
    val action: () -> Unit,
) {
    var pressed = false
    fun contains(px: Float, py: Float) =
        px >= x - 4 && px <= x + w + 4 && py >= y - 4 && py <= y + h + 4

    fun draw(c: Canvas) {
        c.save()
        if (pressed) {
            c.translate(x + w / 2, y + h / 2)
            c.scale(0.92f, 0.92f)
            c.translate(-(x + w / 2), -(y + h / 2))
        }
        render(c, this)
        c.restore()
    }
}
