package com.ralmevan.zoomies

import android.graphics.Canvas

/**
 * A screen gets per-frame update and draw calls; back and touch are optional.
 */
interface Scene {
    fun update(dt: Float)
    fun draw(c: Canvas)
    /** Handles the back action; returns false by default. */
    fun back(): Boolean = false
    // Touch input
    fun down(x: Float, y: Float) {}
    fun move(x: Float, y: Float) {}
    fun up(x: Float, y: Float) {}
}
