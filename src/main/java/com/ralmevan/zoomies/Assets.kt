/*
 * Loads every bitmap once from the app assets. manifest.json lists the skins with a frame count
 * per animation; each animation strip is cut into 32x32 frames, and every PNG in three folders is
 * stored under a short key. load must run before skins or any lookup is used, and later calls
 * return straight away.
 */
package com.ralmevan.zoomies

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.json.JSONObject

// Loads 32x32 frame strips for every skin, plus every image in the
// item / decor / UI folders.

object Assets {
    lateinit var skins: List<Skin>
        private set
    private val anims = HashMap<String, Array<Bitmap>>()
    private val images = HashMap<String, Bitmap>()   // key "folder/name" (no .png)
    var loaded = false
        private set

    fun load(ctx: Context) {
        if (loaded) return
        val am = ctx.assets
        // Without this scaling, bitmaps stay at their pixel size, so the 32-pixel slicing lines up
        // with the frames.
        val opts = BitmapFactory.Options().apply { inScaled = false }

        fun loadBmp(path: String): Bitmap =
            am.open(path).use { BitmapFactory.decodeStream(it, null, opts)!! }

        val manifest = JSONObject(am.open("manifest.json").reader().use { it.readText() })
        val skinsArr = manifest.getJSONArray("skins")
        skins = (0 until skinsArr.length()).map { i ->
            val s = skinsArr.getJSONObject(i)
            val fr = s.getJSONObject("frames")
            val frames = HashMap<String, Int>()
            for (k in fr.keys()) frames[k] = fr.getInt(k)
            Skin(s.getString("id"), s.getString("name"), s.getInt("cost"), frames)
        }

        // Per-skin strips.
        for (s in skins) {
            for ((anim, count) in s.frames) {
                val bmp = loadBmp("sprites/skins/${s.id}_$anim.png")
                // Frames are taken left to right; a count of 4 cuts at x = 0, 32, 64 and 96.
                anims["${s.id}/$anim"] = Array(count) { j ->
                    Bitmap.createBitmap(bmp, j * 32, 0, 32, 32)
                }
            }
        }

        // Whole items / decor / ui folders, one image each. The key is the last
        // folder name plus the file name without ".png".
        for (folder in listOf("sprites/items", "sprites/decor", "ui")) {
            for (f in am.list(folder).orEmpty()) {
                if (f.endsWith(".png")) {
                    // For example "ui" with "pill_pink.png" gives "ui/pill_pink", and
                    // "sprites/decor" gives keys starting with "decor/".
                    val key = folder.substringAfterLast('/') + "/" + f.removeSuffix(".png")
                    images[key] = loadBmp("$folder/$f")
                }
            }
        }
        loaded = true
    }

    /**
     * An unknown id falls back to the first skin in the manifest.
     */
    fun skin(id: String): Skin = skins.firstOrNull { it.id == id } ?: skins[0]

    fun anim(skinId: String, anim: String): Array<Bitmap> =
        anims["$skinId/$anim"] ?: anims["$skinId/idle"] ?: anims.values.first()

    /**
     * A missing key throws IllegalStateException; imgOrNull is the non-throwing form.
     */
    fun img(key: String): Bitmap = images[key] ?: error("missing asset $key")

    fun imgOrNull(key: String): Bitmap? = images[key]
}
