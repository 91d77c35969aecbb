/*
 * Tests the menu through the Game helper: each test builds a fresh Game, changes Save directly,
 * then draws a frame or taps scene points and checks the recorded texts and images, the current
 * scene and the playing track. The last test destroys the activity and builds a second Game, so
 * its checks depend on what was written to storage.
 */
package com.ralmevan.zoomies

import android.view.WindowInsetsController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    @Test fun `start loads the game, shows the menu with its music, and back on the menu closes it`() {
        val g = Game()
        assertTrue(Assets.loaded)
        // The expected "2/11 CATS" in the next tests is counted against this skin list of 11, with
        // black first.
        assertEquals(11, Assets.skins.size)
        assertEquals("black", Assets.skins[0].id)
        assertTrue(g.scene is MenuScene)
        assertEquals("music_menu", g.music())
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            g.activity.window.insetsController!!.systemBarsBehavior)
        assertFalse(g.activity.isFinishing)
        // Back on the menu is expected to finish the activity instead of changing scene.
        g.back()
        assertTrue(g.activity.isFinishing)
    }

    @Test fun `menu shows the title, the chosen cat and the tags, and its buttons open each screen`() {
        val g = Game()
        // Save changes after the first frame was drawn, so a new frame is needed before the texts
        // show them; unlocking only ginger still gives 2 cats, which means black is owned from the
        // start.
        Save.best = 42; Save.fish = 7; Save.unlock("ginger"); Save.selectedSkin = "ginger"
        g.frame()
        // The title letters are checked one by one because each one is drawn by its own drawText
        // call.
        assertTrue(g.texts.containsAll(listOf("Z", "O", "M", "I", "E", "S", "!", "BEST 42", "7", "2/11 CATS", "0/12 PAWS")))
        assertTrue(g.images.contains(Assets.anim("ginger", "idle")[0]))
        g.tap(120f, 144f); assertTrue(g.scene is ShopScene)
        g.back(); assertTrue(g.scene is MenuScene)
        g.tap(166f, 144f); assertTrue(g.scene is AchievementsScene)
        g.back(); assertTrue(g.scene is MenuScene)
        g.tap(198f, 144f); assertTrue(g.scene is SettingsScene)
        g.back(); assertTrue(g.scene is MenuScene)
        // The point at the centre of the screen starts a run, and the music is expected to switch
        // from the menu track to the game track.
        g.tap(160f, 100f); assertTrue(g.scene is RunScene)
        assertEquals("music_game", g.music())
    }

    @Test fun `progress is kept in the zoomies preferences across restarts`() {
        val g = Game()
        Save.best = 5; Save.fish = 12; Save.unlock("tabby"); Save.selectedSkin = "tabby"
        Save.musicOn = false; Save.sfxOn = false; Save.vibeOn = false
        Save.addMouse(); Save.earn("first")
        g.controller.pause().stop().destroy()

        val again = Game()
        // The preference file is read directly, so the test proves the value was written and not
        // just kept in the Save object.
        assertEquals(5, RuntimeEnvironment.getApplication().getSharedPreferences("zoomies", 0).getInt("best", 0))
        assertTrue(again.texts.containsAll(listOf("BEST 5", "12", "2/11 CATS", "1/12 PAWS")))
        assertTrue(again.images.contains(Assets.anim("tabby", "idle")[0]))
        assertFalse(Save.musicOn || Save.sfxOn || Save.vibeOn)
        assertEquals(1, Save.mice)
        // Music was turned off before the restart, so no player may be in the STARTED state.
        assertEquals(null, again.music())
    }
}
