/*
 * Runs the skin shop, which shows one skin at a time; arrow buttons or a horizontal swipe browse,
 * and one action button selects, buys or refuses the shown skin. index into Assets.skins is the
 * only browsing state, while ownership, selection and the fish balance live in Save. A purchase
 * spends fish, unlocks and selects the skin, launches confetti and re-evaluates achievements; an
 * unaffordable tap starts a fading shake instead. update advances time, wiggle and confetti
 * physics, and draw renders backdrop, preview, balance, page dots, buttons, confetti and toasts in
 * that order.
 */
package com.ralmevan.zoomies

import android.graphics.Canvas
import android.graphics.Paint
import kotlin.math.abs
import kotlin.math.sin

class ShopScene(view: GameView) : UiScene(view) {
    private var laidOutW = -1f
    private var time = 0f
    private var index = 0
    private var swipeStartX = -1f
    private var swiped = false
    private var actionBtn: Button? = null
    private var wiggle = 0f
    private val confetti = ArrayList<FloatArray>() // x,y,vx,vy,life,color
    private val confettiColors = intArrayOf(Ui.GOLD, Ui.PINK, Ui.PEACH, 0xFF9BD4A0.toInt(), 0xFF9BB8E8.toInt())

    init {
        // If the saved selection is not in the list, indexOfFirst gives -1 and the shop opens on
        // the first skin.
        index = Assets.skins.indexOfFirst { it.id == Save.selectedSkin }.coerceAtLeast(0)
    }

    private val skin get() = Assets.skins[index]

    private fun layout() {
        buttons.clear(); laidOutW = view.ww
        val cx = view.ww / 2
        glyphButton(6f, 6f, 20f, { "ui/gl_home" }) { view.go(MenuScene(view)) }
        imageButton(cx - 116f, 78f, 48f, 24f, "ui/arrow_left") { change(-1) }
        imageButton(cx + 68f, 78f, 48f, 24f, "ui/arrow_right") { change(1) }
        actionBtn = Button(cx - 46f, 136f, 92f, 22f, { c, b ->
            val s = skin
            val has = Save.isUnlocked(s.id)
            val eq = s.id == Save.selectedSkin
            // The shake is at most 3px sideways, and its amplitude is scaled by wiggle, so it
            // fades as wiggle decays to 0.
            val nudge = sin(wiggle * 40f) * 3f * wiggle
            c.save(); c.translate(nudge, 0f)
            if (eq) {
                Ui.pill(c, Assets.img("ui/pill_brown"), b.x, b.y, b.w, b.h)
                Ui.text(c, "ZOOMING!", b.x + b.w / 2, b.y + b.h / 2 + 4f, 11f, Ui.GOLD)
            } else if (has) {
                Ui.pill(c, Assets.img("ui/pill_pink"), b.x, b.y, b.w, b.h)
                Ui.text(c, "CHOOSE", b.x + b.w / 2, b.y + b.h / 2 + 4f, 11f)
            } else {
                Ui.pill(c, Assets.img("ui/pill_blue"), b.x, b.y, b.w, b.h)
                val cost = "${s.cost}"
                val tw = Ui.textWidth(cost, 11f)
                // Centers the fish icon (18), a 3px gap and the cost text as one group; ix is the
                // group's left edge.
                val ix = b.x + b.w / 2 - (18f + 3f + tw) / 2
                Ui.img(c, Assets.img("items/fish_1"), ix, b.y + b.h / 2 - 6f, 18f, 12f)
                Ui.text(c, cost, ix + 21f, b.y + b.h / 2 + 4f, 11f, Ui.CREAM, Paint.Align.LEFT)
            }
            c.restore()
        }) {
            val s = skin
            // Tapping the equipped skin does nothing.
            if (s.id == Save.selectedSkin) return@Button
            // Order matters: an owned skin is selected for free before the fish balance is
            // checked.
            when {
                Save.isUnlocked(s.id) -> { Save.selectedSkin = s.id; Audio.play("unlock", 0.5f) }
                Save.fish >= s.cost -> {
                    Save.fish -= s.cost; Save.unlock(s.id); Save.selectedSkin = s.id
                    Audio.play("unlock"); Audio.coin(); burst()
                    Achievements.evaluate()
                }
                else -> { wiggle = 1f; Audio.play("hurt", 0.25f, 1.6f) }
            }
        }
        buttons.add(actionBtn!!)
    }

    /**
     * Wraps both ways, and adding size keeps the sum non-negative; for example, size 5, index 0
     * and d -1 give (0-1+5)%5 = 4.
     */
    private fun change(d: Int) { index = (index + d + Assets.skins.size) % Assets.skins.size }

    private fun burst() {
        val cx = view.ww / 2f
        // 26 pieces start near the preview and fly up at 40 to 130 px/s with up to 80 px/s
        // sideways either way, cycling through the five colors.
        repeat(26) {
            confetti.add(floatArrayOf(
                cx, 96f, (Math.random().toFloat() - 0.5f) * 160f, -40f - Math.random().toFloat() * 90f,
                1.2f, (it % confettiColors.size).toFloat()
            ))
        }
    }

    override fun update(dt: Float) {
        time += dt
        if (laidOutW != view.ww) layout()
        // Starting from 1, wiggle reaches 0 in about 0.45 s.
        if (wiggle > 0f) wiggle = (wiggle - dt * 2.2f).coerceAtLeast(0f)
        val it = confetti.iterator()
        while (it.hasNext()) {
            val p = it.next()
            // Euler step with 220 px/s² of downward gravity; each piece is removed once its 1.2 s
            // life runs out.
            p[0] += p[2] * dt; p[1] += p[3] * dt; p[3] += 220f * dt; p[4] -= dt
            if (p[4] <= 0f) it.remove()
        }
    }

    override fun down(x: Float, y: Float) { super.down(x, y); swipeStartX = x; swiped = false }
    override fun move(x: Float, y: Float) {
        super.move(x, y)
        // Allows one skin change per gesture, once the finger travels more than 34px; dragging
        // left shows the next skin. cancelPress keeps the button under the finger from firing.
        if (swipeStartX >= 0 && !swiped && abs(x - swipeStartX) > 34f) {
            change(if (x < swipeStartX) 1 else -1)
            Audio.play("click", 0.5f); swiped = true; cancelPress()
        }
    }

    /**
     * After a swipe the release is not passed on, so no button activates; resetting the start to
     * -1 makes moves do nothing until the next down.
     */
    override fun up(x: Float, y: Float) { if (!swiped) super.up(x, y); swipeStartX = -1f }

    override fun draw(c: Canvas) {
        if (laidOutW != view.ww) layout()
        val W = view.ww
        Room.draw(c, W, time)
        Ui.shape.color = 0x33000000
        c.drawRect(0f, 0f, W, 180f, Ui.shape)
        val cx = W / 2f
        Ui.text(c, "CAT SHOP", cx, 26f, 20f, Ui.GOLD)
        val s = skin
        val has = Save.isUnlocked(s.id)
        // The selected skin runs at 12 fps; owned skins idle and locked skins sleep, both at 6
        // fps.
        val anim = Assets.anim(s.id, if (s.id == Save.selectedSkin) "run" else if (has) "idle" else "sleep")
        val fps = if (s.id == Save.selectedSkin) 12f else 6f
        val frame = anim[(time * fps).toInt() % anim.size]
        Ui.shape.color = 0x2E000000
        c.drawOval(cx - 24f, 116f, cx + 24f, 124f, Ui.shape)
        Ui.img(c, frame, cx - 64f / 2, 56f, 64f, 64f)
        Ui.text(c, s.name.uppercase(), cx, 133f, 13f, Ui.CREAM)
        Ui.img(c, Assets.img("items/fish_1"), W - 60f, 9f, 18f, 12f)
        Ui.text(c, "${Save.fish}", W - 38f, 19f, 11f, Ui.CREAM, Paint.Align.LEFT)
        // dots
        repeat(Assets.skins.size) { i ->
            Ui.shape.color = if (i == index) Ui.GOLD else 0x66FFFFFF.toInt()
            // Dots sit 6px apart, centered on cx; with 4 skins their centers are cx-9, cx-3, cx+3
            // and cx+9.
            c.drawCircle(cx - Assets.skins.size * 3f + i * 6f + 3f, 168f, 1.6f, Ui.shape)
        }
        drawButtons(c)
        // Confetti is drawn after the buttons so it appears on top.
        confetti.forEach { p ->
            Ui.shape.color = confettiColors[p[5].toInt()]
            c.drawRect(p[0] - 1.5f, p[1] - 1.5f, p[0] + 1.5f, p[1] + 1.5f, Ui.shape)
        }
        // The toast advances by a fixed 1/60 s per drawn frame, not by measured dt.
        AchToast.draw(c, W, 1f / 60f)
    }

    override fun back(): Boolean { view.go(MenuScene(view)); return true }
}
