/*
 * Draws pixel-art bitmaps, three-slice pill panels and outlined text onto a Canvas through shared
 * Paints and scratch rects. Each helper sets the Paint fields it uses and the src/dst rects before
 * drawing, so callers need not reset them. Callers must also not rely on those values surviving
 * the next call. The palette constants are the colors scenes pass to text and shape fills.
 */
package com.ralmevan.zoomies

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface

/** Shared drawing helpers (bitmap blit, pill panels, canvas text). */
object Ui {
    val bmp = Paint().apply {
        isFilterBitmap = false // pixel art neighbor sampling
    }
    private val fillP = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD }
    private val strokeP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.DEFAULT_BOLD
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * Public scratch Paint; scenes set its color before each shape fill.
     */
    val shape = Paint(Paint.ANTI_ALIAS_FLAG)
    private val src = Rect()
    private val dst = RectF()

    const val CREAM = 0xFFFFF6E5.toInt()
    const val GOLD = 0xFFFFD97A.toInt()
    const val BROWN = 0xFF5B3A29.toInt()
    const val DARK = 0xFF44281B.toInt()
    const val PINK = 0xFFF2A0A8.toInt()
    const val PEACH = 0xFFF7B98B.toInt()

    fun text(
        c: Canvas, s: String, x: Float, y: Float, size: Float,
        color: Int = CREAM, align: Paint.Align = Paint.Align.CENTER,
        outline: Int = DARK, outlineW: Float = size / 5.5f
    ) {
        // The stroke is drawn first and the fill on top, so only the outer half of the outline
        // shows. The default width is size/5.5, about 2px at size 11, and a width of 0 skips the
        // stroke.
        fillP.textSize = size; fillP.textAlign = align
        if (outlineW > 0f) {
            strokeP.textSize = size; strokeP.textAlign = align
            strokeP.strokeWidth = outlineW; strokeP.color = outline
            c.drawText(s, x, y, strokeP)
        }
        fillP.color = color
        c.drawText(s, x, y, fillP)
    }

    fun textWidth(s: String, size: Float): Float {
        fillP.textSize = size; fillP.textAlign = Paint.Align.LEFT
        return fillP.measureText(s)
    }

    fun img(c: Canvas, b: Bitmap, x: Float, y: Float, w: Float = -1f, h: Float = -1f) {
        // A non-positive w or h falls back to the bitmap's own size.
        val dw = if (w > 0) w else b.width.toFloat()
        val dh = if (h > 0) h else b.height.toFloat()
        src.set(0, 0, b.width, b.height)
        dst.set(x, y, x + dw, y + dh)
        c.drawBitmap(b, src, dst, bmp)
    }

    /** Three-slice pill: 7px caps, stretch middle. */
    fun pill(c: Canvas, b: Bitmap, x: Float, y: Float, w: Float, h: Float) {
        // Caps scale by the height ratio to keep their shape; a 16px-tall bitmap drawn 20 high
        // gets 8.75px caps. The middle stretches over what remains, so w should be at least twice
        // cap.
        val cap = 7f * h / b.height // cap width in dst px
        src.set(0, 0, 7, b.height); dst.set(x, y, x + cap, y + h)
        c.drawBitmap(b, src, dst, bmp)
        src.set(7, 0, b.width - 7, b.height); dst.set(x + cap, y, x + w - cap, y + h)
        c.drawBitmap(b, src, dst, bmp)
        src.set(b.width - 7, 0, b.width, b.height); dst.set(x + w - cap, y, x + w, y + h)
        c.drawBitmap(b, src, dst, bmp)
    }
}
