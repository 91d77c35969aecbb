/*
 * Draws the main menu over the shared room backdrop and sends taps to the run, shop, achievements
 * and settings scenes. layout rebuilds the button list whenever the view width changes. Both
 * update and draw check for that, so the first frame and every resize get fresh positions. update
 * advances the clock that the banner bob, idle cat and bouncing title all read, and requests the
 * menu music every frame.
 */
package com.ralmevan.zoomies

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.max
import kotlin.math.sin

/**
 * Menu: room backdrop, chunky pixel title, big PLAY banner button.
 * Bottom row: shop, achievements, settings.
 */
class MenuScene(view: GameView) : UiScene(view) {
    private var time = 0f
    private val title = "ZOOMIES!"
    private val titleColors = intArrayOf(Ui.CREAM, Ui.PEACH, Ui.PINK, Ui.GOLD)
    /**
     * -1 never equals a real width, so the first update or draw always triggers layout.
     */
    private var laidOutW = -1f

    private fun layout() {
        buttons.clear()
        laidOutW = view.ww
        val cx = view.ww / 2f
        // PLAY banner (big image button)
        val bw = 130f
        val banner = Assets.img("ui/banner_play")
        // Height follows the bitmap's aspect ratio at the fixed 130 width; a 260x100 image gives
        // 50.
        val bh = bw * banner.height / banner.width
        buttons += Button(cx - bw / 2, 88f, bw, bh, render = { c, b ->
            val bob = sin(time * 2.4f) * 1.5f
            Ui.img(c, Assets.img("ui/banner_play"), b.x, b.y + bob, b.w, b.h)
        }) { Audio.play("jump", 0.5f); view.go(RunScene(view)) }
        // SHOP pill below, slightly left
        pillButton(cx - 76f, 134f, 62f, 20f, "SHOP", "ui/pill_pink") { view.go(ShopScene(view)) }
        glyphButton(cx - 4f, 134f, 20f, { "ui/gl_check" }) { view.go(AchievementsScene(view)) }   // PAWS
        glyphButton(cx + 28f, 134f, 20f, { "ui/gl_gear" }) { view.go(SettingsScene(view)) }
    }

    override fun update(dt: Float) {
        time += dt
        if (laidOutW != view.ww) layout()
        Audio.music(view.context, "music_menu")
    }

    override fun draw(c: Canvas) {
        if (laidOutW != view.ww) layout()
        Room.draw(c, view.ww, time)
        // Idle cat in the selected skin.
        val f = Assets.anim(Save.selectedSkin, "idle")
        // The frame index advances eight frames per second and wraps at the animation length.
        val frm = f[((time * 8).toInt()) % f.size]
        Ui.img(c, frm, max(38f, view.ww / 2 - 148f), 98f, 52f, 52f)

        // Multi-colour bouncy title (hand laid-out so it stays centred).
        val widths = FloatArray(title.length); var total = 0f
        // Each letter is measured on its own so the whole row can be centred. Each letter is then
        // drawn centre-aligned in the middle of its own slot while x walks across the slots.
        for (i in title.indices) { widths[i] = Ui.textWidth(title[i].toString(), 34f); total += widths[i] }
        var x = view.ww / 2 - total / 2
        for (i in title.indices) {
            // The 0.55 phase step per letter makes the bob travel along the title as a wave, and
            // the colours cycle through the four title colours.
            val bob = sin(time * 3.2f + i * 0.55f) * 3f
            Ui.text(c, title[i].toString(), x + widths[i] / 2, 56f + bob, 34f, titleColors[i % titleColors.size], Paint.Align.CENTER)
            x += widths[i]
        }
        Ui.text(c, "A VERY FAST CAT GAME", view.ww / 2, 72f, 9f, Ui.CREAM)

        // Top bar: best score tag + fish count tag.
        drawTag(c, "ui/tag_brown", 6f, 6f, "BEST ${Save.best}")
        // The fish tag is right-aligned by subtracting its own width, computed with the same
        // tagWidth that drawTag uses.
        drawTag(c, "ui/tag_blue", view.ww - 6f - tagWidth("${Save.fish}", true), 6f, "${Save.fish}", true)
        // Bottom info strip.
        val unlocked = Assets.skins.count { Save.isUnlocked(it.id) }
        Ui.text(c, "$unlocked/${Assets.skins.size} CATS", 10f, 176f, 8f, Ui.CREAM, Paint.Align.LEFT)
        Ui.text(c, "${Achievements.earnedCount()}/${Achievements.all.size} PAWS", view.ww - 10f, 176f, 8f, Ui.CREAM, Paint.Align.RIGHT)
        drawButtons(c)
        AchToast.draw(c, view.ww, 1f / 60)
    }

    private fun tagWidth(label: String, fishIcon: Boolean): Float {
        val iconW = if (fishIcon) 20f else 0f
        // The width is at least 85.8; otherwise it is icon, 31.2 of left padding, label and 10 of
        // right padding.
        return max(66f * 1.3f, iconW + 24f * 1.3f + Ui.textWidth(label, 10f) + 10f)
    }

    /** Nine-slice-ish tag: draw caps + stretched middle, then the label. */
    private fun drawTag(c: Canvas, key: String, tx: Float, ty: Float, label: String, fishIcon: Boolean = false) {
        val bmp = Assets.img(key)
        val tw = tagWidth(label, fishIcon)
        // The tag is drawn at 1.3 times its bitmap size. The 26 px left cap becomes 33.8 and the 5
        // px right cap becomes 6.5, and only the middle stretches to fill tw.
        val th = bmp.height * 1.3f
        val r = Rect(); val dr = RectF()
        // left cap
        r.set(0, 0, 26, bmp.height); dr.set(tx, ty, tx + 33.8f, ty + th); c.drawBitmap(bmp, r, dr, Ui.bmp)
        // middle
        r.set(26, 0, bmp.width - 5, bmp.height); dr.set(tx + 33.8f, ty, tx + tw - 6.5f, ty + th); c.drawBitmap(bmp, r, dr, Ui.bmp)
        // right cap
        r.set(bmp.width - 5, 0, bmp.width, bmp.height); dr.set(tx + tw - 6.5f, ty, tx + tw, ty + th); c.drawBitmap(bmp, r, dr, Ui.bmp)
        var lx = tx + 24f * 1.3f
        if (fishIcon) { Ui.img(c, Assets.img("items/fish_1"), lx, ty + 6f, 16f, 11f); lx += 20f }
        Ui.text(c, label, lx, ty + th / 2 + 3.6f, 10f, Ui.CREAM, Paint.Align.LEFT)
    }

    override fun back(): Boolean = false
}
