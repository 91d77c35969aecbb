/*
 * Gives menu scenes a list of buttons and the touch handling that turns a press and release into a
 * tap. Each factory method builds a Button with its own draw lambda, adds it to buttons and
 * returns it. down picks the button under the finger, move tracks whether the finger is still on
 * it, and up runs the action only if the release lands inside that same button.
 */
package com.ralmevan.zoomies

import android.graphics.Canvas

/**
 * Shared plumbing for menu scenes: a list of tappable [Button]s. Input is
 * forwarded to button taps.
 */
abstract class UiScene(val view: GameView) : Scene {

    val buttons = ArrayList<Button>()
    private var pressedBtn: Button? = null

    /** Pill-shaped button with a centered text label. */
    fun pillButton(
        x: Float, y: Float, w: Float, h: Float,
        label: String, pillKey: String,
        textSize: Float = h * 0.52f,
        action: () -> Unit,
    ): Button {
        val b = Button(x, y, w, h, { c, b ->
            Ui.pill(c, Assets.img(pillKey), b.x, b.y, b.w, b.h)
            // The baseline sits 0.36 of the text size below the pill's middle, e.g. h=60 gives
            // textSize 31.2 and a baseline about 11.2 below center.
            Ui.text(c, label, b.x + b.w / 2f, b.y + b.h / 2f + 0.36f * textSize,
                textSize, Ui.CREAM)
        }, action)
        buttons.add(b)
        return b
    }

    /** Square icon button with a drawn flat border, centered glyph. */
    fun glyphButton(
        x: Float, y: Float, size: Float,
        glyphKey: () -> String,
        action: () -> Unit,
    ): Button {
        val b = Button(x, y, size, size, { c, b ->
            Ui.shape.color = Ui.DARK
            // A dark rect one unit larger on each side shows as a border around the fill drawn
            // next.
            c.drawRoundRect(b.x - 1, b.y - 1, b.x + b.w + 1, b.y + b.h + 1,
                5f, 5f, Ui.shape)
            Ui.shape.color = 0xFFB97F5C.toInt()
            c.drawRoundRect(b.x, b.y, b.x + b.w, b.y + b.h, 4f, 4f, Ui.shape)
            val bmp = Assets.img(glyphKey())
            // Scales the glyph's longer side to 62% of the button, e.g. size 50 with a 100x80
            // bitmap gives s=0.31, drawn 31x24.8 and centered.
            val s = b.w * 0.62f / maxOf(bmp.width, bmp.height)
            Ui.img(c, bmp, b.x + (b.w - bmp.width * s) / 2f,
                b.y + (b.h - bmp.height * s) / 2f, bmp.width * s, bmp.height * s)
        }, action)
        buttons.add(b)
        return b
    }

    /** Purely visual image button (no text). */
    fun imageButton(
        x: Float, y: Float, w: Float, h: Float,
        key: String, action: () -> Unit,
    ): Button {
        val b = Button(x, y, w, h, { c, b -> Ui.img(c, Assets.img(key), b.x, b.y, b.w, b.h) }, action)
        buttons.add(b)
        return b
    }

    override fun down(x: Float, y: Float) {
        // If buttons overlap, the one added first wins; a miss leaves null, so move and up do
        // nothing.
        pressedBtn = buttons.firstOrNull { it.contains(x, y) }?.also { it.pressed = true }
    }

    override fun move(x: Float, y: Float) {
        pressedBtn?.let { it.pressed = it.contains(x, y) }
    }

    override fun up(x: Float, y: Float) {
        pressedBtn?.let { b ->
            pressedBtn = null
            b.pressed = false
            if (b.contains(x, y)) Audio.play("click", 0.5f).also { b.action() }
        }
    }

    /**
     * Drops a press without playing the click or running its action.
     */
    fun cancelPress() {
        pressedBtn?.pressed = false
        pressedBtn = null
    }

    fun drawButtons(c: Canvas) {
        for (b in buttons) b.draw(c)
    }
}
