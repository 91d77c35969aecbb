package com.ralmevan.zoomies

import android.graphics.Canvas

/** Cosy room backdrop: wall, wainscot, floor and décor. */
object Room {
    const val FLOOR = 150f

    /**
     * t is accepted but unused, so the backdrop is static.
     */
    fun draw(c: Canvas, wW: Float, @Suppress("UNUSED_PARAMETER") t: Float) {
        // Wall
        Ui.shape.color = 0xFFF2E4CE.toInt(); c.drawRect(0f, 0f, wW, FLOOR, Ui.shape)
        // Wainscot
        Ui.shape.color = 0xFFE4D0B4.toInt(); c.drawRect(0f, 96f, wW, FLOOR, Ui.shape)
        // A 4-px dark strip ends exactly at the floor line.
        Ui.shape.color = 0xFF8A5A44.toInt(); c.drawRect(0f, FLOOR - 4f, wW, FLOOR, Ui.shape)
        // Floor
        Ui.shape.color = 0xFFC9A176.toInt(); c.drawRect(0f, FLOOR, wW, 180f, Ui.shape)
        // Décor - pinboard + gilt frame (left), tan fancy panel (right),
        // plants, and a sleeping cat.
        val board = Assets.img("decor/lz_pinboard")
        // Width follows the bitmap's aspect ratio at a fixed 36 height; position scales with
        // screen width.
        Ui.img(c, board, wW * 0.10f, 36f, 36f * board.width / board.height, 36f)
        val fancy = Assets.img("decor/lz_fancy_tan")
        Ui.img(c, fancy, wW * 0.80f, 32f, 50f * fancy.width / fancy.height, 50f)
        val frame = Assets.img("decor/lz_frame_gold")
        Ui.img(c, frame, wW * 0.055f, 98f, 22f * frame.width / frame.height, 22f)
        // Plant bottoms sit exactly on FLOOR (FLOOR - height).
        Ui.img(c, Assets.img("decor/plant_a"), wW - 34f, FLOOR - 60f, 25f, 60f)
        Ui.img(c, Assets.img("decor/plant_b"), 8f, FLOOR - 48f, 20f, 48f)
        // Sleeping cat on the floor, right side.
        Ui.img(c, Assets.img("ui/sleep_grey"), wW - 66f, 130f, 26f, 20f)
    }
}
