// Stand-in for the phone: Robolectric runs MainActivity as a phone would start it (see README).
package com.ralmevan.zoomies

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/**
 * `mvn -q test -Dtest=StartGame` runs MainActivity, lets the game loop run on a
 * 1920x1080 landscape surface, and saves what the scene shows to target/zoomies.png.
 */
@RunWith(RobolectricTestRunner::class)
class StartGame {
    @Test fun play() {
        val (_, view) = start()
        Thread.sleep(2000)
        view.stop()
        File("target/zoomies.png").outputStream().use { shot(view).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        /** Creates, starts and resumes MainActivity, then gives its GameView a 1920x1080 surface. */
        fun start(controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java)): Pair<MainActivity, GameView> {
            val activity = controller.setup().get()
            val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as GameView
            val holder = shadowOf(view).fakeSurfaceHolder
            for (cb in holder.callbacks) { cb.surfaceCreated(holder); cb.surfaceChanged(holder, PixelFormat.RGBA_8888, 1920, 1080) }
            return activity to view
        }

        /** What the current scene draws, at the screen's size. */
        fun shot(view: GameView): Bitmap {
            val bmp = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            c.scale(view.scale, view.scale); view.scene.draw(c)
            return bmp
        }
    }
}
