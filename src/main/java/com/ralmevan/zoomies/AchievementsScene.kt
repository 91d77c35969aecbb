/*
 * Lists every achievement as a rounded row showing its earned state and progress, in a clipped
 * band under the title that scrolls by vertical drag. Building the scene runs an evaluation first,
 * so rows include anything already earned from saved stats. The home button is laid out again
 * whenever the view width changes, which is checked in both update and draw because either may run
 * first. Touch events go to the base class first so buttons still react, then drive the scroll.
 */
package com.ralmevan.zoomies

import android.graphics.Canvas
import android.graphics.Paint
import kotlin.math.min

// Scrollable achievements list.
class AchievementsScene(view: GameView) : UiScene(view) {
    private var scroll = 0f
    private var laidOutW = -1f
    private var dragging = false
    private var lastY = 0f

    private val rowH = 26f
    private val gap = 4f
    private val topY = 38f

    // Frame timer for the room backdrop.
    private var elapsed = 0f

    init { Achievements.evaluate() }   // backfill ones you've earned by stats

    /**
     * With 12 rows of 30 the list is 360 tall against a visible 138 (176-38), so scroll runs from
     * 0 to 222; a list that fits gives 0.
     */
    private fun maxScroll(): Float {
        val total = Achievements.all.size * (rowH + gap)
        val visible = 176f - topY
        return (total - visible).coerceAtLeast(0f)
    }

    private fun layout() {
        laidOutW = view.ww
        buttons.clear()
        glyphButton(6f, 6f, 20f, { "ui/gl_home" }, { view.go(MenuScene(view)) })
    }

    override fun update(dt: Float) {
        elapsed += dt
        if (laidOutW != view.ww) layout()
    }

    override fun down(x: Float, y: Float) {
        super.down(x, y)
        lastY = y
        // Presses on the header do not start a drag, so the home button can be tapped without
        // scrolling.
        dragging = y > topY
    }
    override fun move(x: Float, y: Float) {
        super.move(x, y)
        // Moving the finger down lowers scroll and reveals earlier rows; the value is clamped to
        // the valid range.
        if (dragging) { scroll = (scroll - (y - lastY)).coerceIn(0f, maxScroll()); lastY = y }
    }
    override fun up(x: Float, y: Float) { super.up(x, y); dragging = false }

    override fun draw(c: Canvas) {
        if (laidOutW != view.ww) layout()
        val wW = view.ww

        // Room backdrop.
        Room.draw(c, wW, elapsed)

        // Dark tint over the whole backdrop.
        Ui.shape.color = 0x55000000
        c.drawRect(0f, 0f, wW, 180f, Ui.shape)

        Ui.text(c, "ACHIEVEMENTS", wW / 2, 24f, 18f, Ui.GOLD)
        Ui.text(c, "${Achievements.earnedCount()}/${Achievements.all.size}", wW - 12f, 22f, 12f,
            Ui.CREAM, Paint.Align.RIGHT)

        val panelW = min(280f, wW - 36f)
        val px = wW / 2 - panelW / 2
        c.save()
        c.clipRect(0f, topY - 4f, wW, 180f)
        for ((i, a) in Achievements.all.withIndex()) {
            val ry = topY + i * (rowH + gap) - scroll
            // Rows entirely outside the clip band, allowing a few pixels of margin, are skipped.
            if (ry + rowH < topY - 6 || ry > 182) continue
            val earned = Save.isEarned(a.id)
            Ui.shape.color = if (earned) 0xE8FBF2E2.toInt() else 0x77332218
            c.drawRoundRect(px, ry, px + panelW, ry + rowH, 8f, 8f, Ui.shape)

            // Paw icon, dimmed until earned.
            val paw = Assets.img("ui/paw_brown")
            Ui.bmp.alpha = if (earned) 255 else 80
            Ui.img(c, paw, px + 6f, ry + 5f, 19f, 16f)
            // The bitmap paint is shared, so alpha is put back to full for later drawing.
            Ui.bmp.alpha = 255

            val nameCol = if (earned) Ui.BROWN else Ui.CREAM
            Ui.text(c, a.name.uppercase(), px + 32f, ry + 11f, 9f, nameCol, Paint.Align.LEFT)
            Ui.text(c, a.desc, px + 32f, ry + 21f, 7f, nameCol, Paint.Align.LEFT)

            // Progress is capped at the target, so a stat past the goal shows at most
            // target/target.
            val right = if (earned) "DONE!" else "${a.current().coerceAtMost(a.target)}/${a.target}"
            Ui.text(c, right, px + panelW - 8f, ry + 16f, 8.5f,
                if (earned) 0xFFB8862F.toInt() else Ui.CREAM, Paint.Align.RIGHT)
        }
        c.restore()
        drawButtons(c)
    }

    /**
     * Returning true marks the back press as handled after going to the menu.
     */
    override fun back(): Boolean { view.go(MenuScene(view)); return true }
}
