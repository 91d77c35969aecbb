/*
 * Hosts a single full-screen GameView, sets up Save, Assets and Audio before the view is created,
 * keeps the screen on and hides the system bars. The game thread and music run only between
 * onResume and onPause. Back presses leave the activity only from the menu scene; otherwise the
 * scene's back is queued onto the game thread.
 */
package com.ralmevan.zoomies

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager

class MainActivity : Activity() {
    private lateinit var view: GameView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // These run before GameView is built, and its constructor already creates the first
        // MenuScene.
        Save.init(this)
        Assets.load(this)
        Audio.load(this)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        view = GameView(this)
        setContentView(view)
        hideSystemUi()
    }

    private fun hideSystemUi() {
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                // Hidden bars reappear only temporarily when the user swipes from an edge.
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Hiding is reapplied each time focus returns, in case the bars were shown while focus was
        // away.
        if (hasFocus) hideSystemUi()
    }

    override fun onResume() {
        super.onResume()
        view.start()
        Audio.onResume()
    }

    override fun onPause() {
        // stop joins the game thread, so autoPause below runs while no loop is touching the scene.
        view.stop()
        (view.scene as? RunScene)?.autoPause()
        Audio.onPause()
        super.onPause()
    }

    @Deprecated("legacy back handling; predictive back is opted out in the manifest")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        val s = view.scene
        // s is captured at press time, so the queued back goes to the scene that was current when
        // back was pressed.
        if (s is MenuScene) super.onBackPressed() else view.enqueue(Runnable { s.back() })
    }
}
