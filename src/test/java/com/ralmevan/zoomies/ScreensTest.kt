/*
 * Tests the shop, achievements and settings screens by tapping fixed scene points through the Game
 * helper and checking the drawn texts, the Save values and the private scene fields. The shop
 * tests set Save.fish before opening the shop from the menu, so prices can be checked by how much
 * the count drops. Achievements are checked both in their list and in the AchToast banner and
 * queue, and the settings tests check which MediaPlayer is playing.
 */
package com.ralmevan.zoomies

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Tap points for the shop's buy-or-choose button and its next and previous arrows.
     */
    private val buy = 160f to 147f
    private val next = 252f to 90f
    private val prev = 68f to 90f
    private fun Game.tap(at: Pair<Float, Float>) = tap(at.first, at.second)
    /**
     * Fish is set before the shop opens, so the first frame shows that count.
     */
    private fun shop(fish: Int): Pair<Game, ShopScene> {
        val g = Game(); Save.fish = fish; g.tap(120f, 144f); return g to g.scene as ShopScene
    }

    @Test fun `shop browses the cats and buys one with enough fish, and home and back return to the menu`() {
        val (g, shop) = shop(60)
        assertTrue(g.texts.containsAll(listOf("CAT SHOP", "BLACK", "ZOOMING!", "60")))
        g.tap(next)
        assertTrue(g.texts.containsAll(listOf("GINGER", "50")))
        // Ginger costs 50, so 60 fish leaves 10, and the new cat is chosen at once.
        g.tap(buy)
        assertEquals(10, Save.fish); assertTrue(Save.isUnlocked("ginger")); assertEquals("ginger", Save.selectedSkin)
        assertTrue(shop.get<ArrayList<*>>("confetti").isNotEmpty()); assertTrue(g.texts.contains("ZOOMING!"))
        g.tap(16f, 16f); assertTrue(g.scene is MenuScene)
        g.tap(120f, 144f); g.back(); assertTrue(g.scene is MenuScene)
    }

    @Test fun `shop wraps both ways, a swipe fires no button, an owned cat is chosen, and too few fish only wiggle`() {
        val (g, shop) = shop(1000)
        for (id in listOf("ginger", "white", "grey")) Save.unlock(id)
        // Previous from the first cat wraps round to the last one, MINTY.
        g.tap(prev); assertTrue(g.texts.contains("MINTY"))
        g.tap(next); assertTrue(g.texts.contains("BLACK"))
        // Buying a cat that is already owned only chooses it and spends no fish.
        g.tap(buy); assertEquals("black", Save.selectedSkin); assertEquals(1000, Save.fish)
        // Pressing on the button and then dragging left is expected to show the next cat and not
        // to press the button.
        g.scene.down(buy.first, buy.second); g.scene.move(100f, buy.second); g.scene.up(100f, buy.second); g.frame()
        assertTrue(g.texts.containsAll(listOf("GINGER", "CHOOSE"))); assertEquals("black", Save.selectedSkin)
        g.tap(buy); assertEquals("ginger", Save.selectedSkin); assertEquals(1000, Save.fish)
        // Three taps on next from ginger land on the fifth cat; buying it makes five cats and
        // earns cats5.
        repeat(3) { g.tap(next) }
        g.tap(buy)                                   // the fifth cat: 250 fish
        assertEquals(750, Save.fish); assertTrue(Save.isEarned("cats5"))
        g.run(0.3f); assertTrue(g.texts.contains("ACHIEVEMENT!  Cat Collector"))
        // Six more taps on next land on the cat that costs 2000, which 750 fish cannot buy.
        repeat(6) { g.tap(next) }
        g.tap(buy)                                   // 2000 fish
        assertEquals(750, Save.fish); assertFalse(Save.isUnlocked("mint")); assertTrue(shop.get<Float>("wiggle") > 0f)
    }

    @Test fun `achievements are earned from the stats, shown in a banner and a list that scrolls, and home returns`() {
        val g = Game()
        // Ten mice meet the mice10 goal, and the test expects it to be earned once the list is
        // opened.
        repeat(10) { Save.addMouse() }
        g.tap(166f, 144f)
        val list = g.scene as AchievementsScene
        assertTrue(Save.isEarned("mice10"))
        assertTrue(g.texts.containsAll(listOf("ACHIEVEMENTS", "1/12", "FIRST ZOOMIES", "0/1", "0/100")))
        // Dragging up 100 scrolls the list by 100, which brings MOUSE HUNTER and its DONE! into
        // view.
        list.down(160f, 100f); list.move(160f, 0f); g.frame()
        assertEquals(100f, list.get<Float>("scroll"))
        assertTrue(g.texts.containsAll(listOf("MOUSE HUNTER", "DONE!")))
        // Dragging 400 further up leaves the scroll at 222, the largest value the test expects.
        list.move(160f, -400f); list.up(160f, -400f); g.frame()
        assertEquals(222f, list.get<Float>("scroll"))
        list.down(160f, 20f); list.move(160f, 120f); list.up(160f, 120f)
        assertEquals(222f, list.get<Float>("scroll"))   // a drag from the header never scrolls
        g.tap(16f, 16f); assertTrue(g.scene is MenuScene)
        assertTrue(g.texts.contains("ACHIEVEMENT!  Mouse Hunter"))
    }

    @Test fun `each achievement is earned once, and score ones also from a run's live score`() {
        val g = Game()
        repeat(5) { Save.addPop() }
        // The second evaluate must not queue the banner again, so the queue holds one title.
        Achievements.evaluate(); Achievements.evaluate()
        assertEquals(listOf("Bubble Trouble"), AchToast.get<ArrayDeque<String>>("queue").toList())
        g.tap(160f, 100f)
        (g.scene as RunScene).set("dist", 1500f)
        g.run(1.3f)
        assertTrue(Save.isEarned("score100")); assertFalse(Save.isEarned("score500")); assertEquals(0, Save.best)
    }

    @Test fun `settings flip music, sounds and rumble, and reset wipes progress on the second tap`() {
        val g = Game()
        Save.best = 9
        g.tap(198f, 144f)
        assertTrue(g.texts.containsAll(listOf("SETTINGS", "MUSIC", "SOUNDS", "RUMBLE", "ON", "RESET PROGRESS")))
        // The music, sounds and rumble rows are at y 55, 79 and 103, each switched by a tap at x
        // 212.
        g.tap(212f, 55f); assertFalse(Save.musicOn); assertNull(g.music()); assertTrue(g.texts.contains("OFF"))
        g.tap(212f, 55f); assertTrue(Save.musicOn); assertEquals("music_menu", g.music())
        g.tap(212f, 79f); assertFalse(Save.sfxOn)
        g.tap(212f, 103f); assertFalse(Save.vibeOn)
        // The player kept here is expected to have ended once the reset finishes.
        val playing = g.players.last()
        g.tap(160f, 136f); assertTrue(g.texts.contains("TAP AGAIN TO WIPE!")); assertEquals(9, Save.best)
        // The second tap wipes progress and returns to the menu: best goes back to 0, and sounds
        // and rumble are on again.
        g.tap(160f, 136f)
        assertTrue(g.scene is MenuScene); assertEquals(ShadowMediaPlayer.State.END, playing.state)
        assertEquals(0, Save.best); assertTrue(Save.sfxOn && Save.vibeOn)
        g.tap(198f, 144f); g.tap(16f, 16f); assertTrue(g.scene is MenuScene)
    }

    @Test fun `a width change disarms the reset`() {
        val g = Game()
        Save.best = 9
        g.tap(198f, 144f)
        g.tap(160f, 136f)
        val holder = shadowOf(g.view).fakeSurfaceHolder
        // A 2340x1080 surface changes the view's size, and the reset tap after it is made at a
        // different x.
        g.view.surfaceChanged(holder, 0, 2340, 1080); g.frame()
        g.tap(195f, 136f)
        // The reset must not fire, so best stays 9 and the settings screen stays open.
        assertEquals(9, Save.best); assertTrue(g.scene is SettingsScene)
    }
}
