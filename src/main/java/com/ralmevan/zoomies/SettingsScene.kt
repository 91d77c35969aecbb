/*
 * Shows the settings screen: three on/off toggles backed by Save, a two-tap progress reset and a
 * home button, all over the shared room backdrop. layout() builds the buttons and rebuilds them
 * whenever the view width differs from the width they were placed for. Both update and draw check
 * this, so the first frame is laid out whichever runs first. Toggle pills read live getters when
 * drawn, so they reflect Save without any rebuild.
 */
package com.ralmevan.zoomies

import android.graphics.Canvas
import android.graphics.Paint

class SettingsScene(view: GameView) : UiScene(view) {
    /**
     * -1 never matches a real width, so the first update or draw always triggers layout.
     */
    private var laidOutW = -1f
    private var time = 0f
    private var resetArmed = false

    private fun toggleRow(y: Float, label: String, get: () -> Boolean, set: (Boolean) -> Unit) {
        // The pill sits right of center, and draw() prints the matching label right-aligned at cx
        // - 24, so both must use the same y rows.
        val cx = view.ww / 2
        buttons.add(Button(cx + 20f, y, 52f, 18f, { c, b ->
            val on = get()
            Ui.pill(c, Assets.img(if (on) "ui/pill_pink" else "ui/pill_brown"), b.x, b.y, b.w, b.h)
            Ui.text(c, if (on) "ON" else "OFF", b.x + b.w / 2, b.y + 12.5f, 10f)
        }) { set(!get()) })
    }

    private fun layout() {
        laidOutW = view.ww
        // Rebuilding disarms the reset, so a resize between the two taps needs a fresh first tap.
        buttons.clear(); resetArmed = false
        val cx = view.ww / 2
        glyphButton(6f, 6f, 20f, { "ui/gl_home" }) { view.go(MenuScene(view)) }
        toggleRow(46f, "MUSIC", { Save.musicOn }) {
            Save.musicOn = it
            // Turning music on starts the menu track at once rather than waiting for the next
            // scene.
            if (it) Audio.music(view.context, "music_menu") else Audio.stopMusic()
        }
        toggleRow(70f, "SOUNDS", { Save.sfxOn }) { Save.sfxOn = it }
        toggleRow(94f, "RUMBLE", { Save.vibeOn }) { Save.vibeOn = it }
        buttons.add(Button(cx - 60f, 126f, 120f, 20f, { c, b ->
            Ui.pill(c, Assets.img(if (resetArmed) "ui/pill_pink" else "ui/pill_blue"), b.x, b.y, b.w, b.h)
            Ui.text(c, if (resetArmed) "TAP AGAIN TO WIPE!" else "RESET PROGRESS", b.x + b.w / 2, b.y + 13f, 9f)
        }) {
            // The first tap only arms the button and changes its label; the second wipes Save,
            // stops music and returns to the menu.
            if (!resetArmed) resetArmed = true
            else { Save.resetAll(); Audio.stopMusic(); view.go(MenuScene(view)) }
        })
    }

    override fun update(dt: Float) {
        time += dt
        if (laidOutW != view.ww) layout()
    }

    override fun draw(c: Canvas) {
        if (laidOutW != view.ww) layout()
        val W = view.ww
        Room.draw(c, W, time)
        Ui.shape.color = 0x33000000
        c.drawRect(0f, 0f, W, 180f, Ui.shape)
        val cx = W / 2f
        Ui.text(c, "SETTINGS", cx, 26f, 20f, Ui.GOLD)
        listOf(46f to "MUSIC", 70f to "SOUNDS", 94f to "RUMBLE").forEach { (y, l) ->
            Ui.text(c, l, cx - 24f, y + 13f, 12f, Ui.CREAM, Paint.Align.RIGHT)
        }
        drawButtons(c)
        Ui.text(
            c, "ART PIXELPAW + TILEFOX / MUSIC TUNEBIRD / SFX SOUNDNEST",
            cx, 172f, 6.5f, Ui.CREAM
        )
    }

    override fun back(): Boolean { view.go(MenuScene(view)); return true }
}
