/*
 * Tests a run scene by reading and setting its private fields through the get and set helpers,
 * after play() taps PLAY on a fresh Game. emptyWorld stops all spawning, and obstacle and pickup
 * then place objects next to the cat, so a single frame shows one collision or one pickup. The
 * checks treat mode 0 as running, 1 as paused and 2 as game over, which is what the asserted texts
 * show. Some tests instead let the game spawn on its own and wait with runUntil for up to a time
 * limit.
 */
package com.ralmevan.zoomies

import android.graphics.Bitmap
import android.os.Vibrator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RunTest {
    /**
     * The catY the tests expect when the cat stands or slides; a smaller catY means the cat is
     * higher up.
     */
    private val ground = 118f

    /** A game started from the menu's PLAY button. */
    private fun play(): Pair<Game, RunScene> { val g = Game(); g.tap(160f, 100f); return g to g.scene as RunScene }

    /**
     * Going through Number lets a field of any numeric type be read as a Float.
     */
    private fun RunScene.num(name: String): Float = get<Number>(name).toFloat()
    private val RunScene.mode: Int get() = get("mode")
    private val RunScene.lives: Int get() = get("lives")

    /** Nothing more spawns, so a test places what the cat meets. */
    private fun RunScene.emptyWorld() {
        // Each next-spawn distance is pushed to 1e9, beyond any distance these tests reach, so
        // only the objects a test adds are in the world.
        get<ArrayList<*>>("obs").clear(); get<ArrayList<*>>("pickups").clear()
        for (f in listOf("obNext", "powerNext", "foodNext", "mouseNext")) set(f, 1e9f)
    }

    /** An obstacle of the given kind, size and top, centred on the cat's screen x. */
    private fun RunScene.obstacle(kind: Int, y: Float, w: Float, h: Float) {
        // The single constructor takes x, top y, width, height, a null bitmap and kind, in that
        // order; with dist 500 and w 40, x is 550, so the obstacle spans 550 to 590 around dist +
        // 70.
        val ob = Class.forName("com.ralmevan.zoomies.Ob").declaredConstructors.single().apply { isAccessible = true }
            .newInstance(num("dist") + 70f - w / 2f, y, w, h, null, kind)
        @Suppress("UNCHECKED_CAST") (get<ArrayList<Any>>("obs")).add(ob)
    }
    /**
     * The pickup is returned so a test can read how its x and y change in later frames.
     */
    private fun RunScene.pickup(kind: Int, screenX: Float, y: Float): Any {
        val p = Class.forName("com.ralmevan.zoomies.Pickup").declaredConstructors.single().apply { isAccessible = true }
            .newInstance(num("dist") + screenX, y, kind)
        @Suppress("UNCHECKED_CAST") (get<ArrayList<Any>>("pickups")).add(p)
        return p
    }
    /**
     * A copy of obs is returned, so clearing the list later does not change what the test checks.
     */
    private fun RunScene.spawnObstacles(dist: Float, n: Int): List<Any> {
        set("dist", dist); get<ArrayList<*>>("obs").clear()
        val spawn = RunScene::class.java.getDeclaredMethod("spawnObstacle", Float::class.java).apply { isAccessible = true }
        // Each call passes its own x: 1000, 1300, 1600 and so on, 300 apart.
        repeat(n) { spawn.invoke(this, 1000f + it * 300f) }
        return ArrayList(get<ArrayList<Any>>("obs"))
    }

    @Test fun `a tap jumps, a second tap in the air double-jumps, a downward swipe slides`() {
        val (g, r) = play()
        assertTrue(g.texts.contains("TAP TO JUMP!"))
        r.emptyWorld()
        // Game.tap draws one frame, and a second frame is drawn before the height check.
        g.tap(100f, 100f); g.frame()
        assertTrue(r.num("catY") < ground)
        assertFalse(g.texts.contains("TAP TO JUMP!"))
        g.tap(100f, 100f)
        assertEquals(2, r.get<Int>("jumps")); assertTrue(r.num("spinT") > 0f); assertTrue(r.num("vy") < 0f)
        // runUntil returns false if the cat has not landed within 3 s (180 frames), so the test
        // fails instead of waiting forever.
        assertTrue(g.runUntil(3f) { r.num("catY") >= ground })

        // A swipe from y 60 to y 100 moves 40 down; on the ground it should start a slide without
        // lowering catY.
        g.swipe(100f, 60f, 100f, 100f)
        assertTrue(r.num("slideT") > 0f); assertEquals(ground, r.num("catY")); assertTrue(Save.slideTipDone)
        g.run(1f)

        // Six frames (0.1 s) after the jump the cat is still in the air when the swipe arrives.
        g.tap(100f, 100f); g.run(0.1f)
        g.swipe(100f, 60f, 100f, 100f)          // in the air: a fast fall ...
        assertTrue(r.num("vy") >= 560f)
        assertTrue(g.runUntil(1f) { r.num("catY") >= ground })
        assertTrue(r.num("slideT") > 0.4f)       // ... then the slide on landing
    }

    @Test fun `obstacles come, a hit costs a paw, slows the cat and rumbles, and the rooms change colour`() {
        val (g, r) = play()
        // Row 1 of the drawn screen shows the room colour, which is compared again after dist is
        // moved to 600.
        assertEquals(0xFFF2E4CE.toInt(), g.screen.getPixel(160, 1))
        // Spawning runs as normal here, and the test waits up to 480 frames for the first hit.
        assertTrue(g.runUntil(8f) { r.lives < 3 })
        assertEquals(2, r.lives)
        assertTrue(r.num("speedPen") > 0f)
        assertTrue(shadowOf(g.activity.getSystemService(Vibrator::class.java)).isVibrating)
        // Each spawned obstacle must start before dist plus the view's ww plus 360.
        for (o in r.get<ArrayList<Any>>("obs")) assertTrue(o.get<Float>("x") < r.num("dist") + g.view.ww + 60f + 300f)
        r.set("dist", 600f); g.frame()
        assertEquals(0xFFF6DEE2.toInt(), g.screen.getPixel(160, 1))
    }

    @Test fun `game over shows the score and a new best, banks the fish once, and goes again`() {
        val (g, r) = play()
        // Waits up to 30 s for the cat to start dying from natural hits.
        assertTrue(g.runUntil(30f) { r.get("dying") })
        g.back()
        assertEquals(0, r.mode)                  // a dying cat is not paused
        assertTrue(g.runUntil(3f) { r.mode == 2 })
        g.run(0.3f)
        // The score is dist / 10 rounded down, so a dist of 1234.5 shows 123.
        val score = (r.num("dist") / 10).toInt(); val fish = r.get<Int>("fishRun")
        assertTrue(g.texts.containsAll(listOf("SCORE", "$score", "NEW BEST!")))
        assertEquals(score, Save.best)
        // Save.fish and Save.totalFish equal the run's fish only if the fish were added once, even
        // after the extra frames.
        assertEquals(fish, Save.fish); assertEquals(fish, Save.totalFish)
        assertEquals(1, Save.runs); assertEquals(1, Save.deaths)
        // Runs is still 1 after the retry, so a run is counted when it ends and not when it
        // starts; the second game over brings it to 2.
        g.tap(143f, 138f)
        val again = g.scene as RunScene
        assertNotSame(r, again); assertEquals(3, again.lives)
        assertEquals(1, Save.runs)
        // With one life left, the next natural hit ends the second run.
        again.set("lives", 1)
        assertTrue(g.runUntil(30f) { again.mode == 2 })
        g.back()
        assertTrue(g.scene is MenuScene); assertEquals(2, Save.runs)
    }

    @Test fun `pause from the corner, the back key or the background, then resume, sound off and on, and home`() {
        val (g, r) = play()
        g.run(0.5f)
        g.tap(310f, 10f)
        assertEquals(1, r.mode); assertTrue(g.texts.containsAll(listOf("PAWS!", "KEEP ZOOMING", "HOME")))
        // Half a second of frames while paused must leave dist unchanged.
        val dist = r.num("dist"); g.run(0.5f); assertEquals(dist, r.num("dist"))
        // One button turns music and sounds off together, and a second tap turns both back on,
        // with the game track playing again.
        g.tap(160f, 140f)
        assertFalse(Save.musicOn || Save.sfxOn); assertNull(g.music())
        g.tap(160f, 140f)
        assertTrue(Save.musicOn && Save.sfxOn); assertEquals("music_game", g.music())
        g.tap(160f, 88f)
        assertEquals(0, r.mode); g.run(0.1f); assertTrue(r.num("dist") > dist)
        // Back switches pause on and off, and pausing the activity is expected to pause the run as
        // well.
        g.back(); assertEquals(1, r.mode)
        g.back(); assertEquals(0, r.mode)
        g.controller.pause(); assertEquals(1, r.mode)
        // HOME from the pause screen banks the fishRun value set here: 3 fish, and one run
        // counted.
        r.set("fishRun", 3)
        g.tap(160f, 114f)
        assertTrue(g.scene is MenuScene)
        assertEquals(3, Save.fish); assertEquals(3, Save.totalFish); assertEquals(1, Save.runs)
    }

    @Test fun `the cat's box meets a bed running and sliding, clears it in the air, and slides under a shelf`() {
        val (g, r) = play()
        Save.vibeOn = false
        r.emptyWorld()
        // Resets lives, iTime and obstacles, runs setUp, places the obstacle, then moves dist back
        // by one 1/60 s frame of travel at the current speed; it returns true when the frame cost
        // a life.
        fun meets(kind: Int, y: Float, w: Float, h: Float, setUp: () -> Unit): Boolean {
            r.set("lives", 3); r.set("iTime", 0f); r.get<ArrayList<*>>("obs").clear()
            // setUp runs before the obstacle is placed, so the cat's state is already set when the
            // frame checks for a hit.
            setUp(); r.obstacle(kind, y, w, h); r.set("dist", r.num("dist") - r.num("speed") / 60f)
            g.frame()
            return r.lives < 3
        }
        // Each array holds top, width and height: the bed's top is 10 below ground, and the
        // shelf's top is 28 above ground.
        val bed = floatArrayOf(ground + 10f, 40f, 22f); val shelf = floatArrayOf(ground - 28f, 48f, 44f)
        assertTrue(meets(0, bed[0], bed[1], bed[2]) {})
        assertTrue(meets(0, bed[0], bed[1], bed[2]) { r.set("slideT", 0.4f) })
        // A cat at catY 60 that is still rising must pass over the bed.
        assertFalse(meets(0, bed[0], bed[1], bed[2]) { r.set("slideT", 0f); r.set("catY", 60f); r.set("vy", -100f) })
        // slideT is still 0 from the case before, so the shelf hits a cat that stands on the
        // ground.
        assertTrue(meets(1, shelf[0], shelf[1], shelf[2]) { r.set("catY", ground); r.set("vy", 0f) })
        assertFalse(meets(1, shelf[0], shelf[1], shelf[2]) { r.set("slideT", 0.4f) })
        // Rumble was turned off before the hits, so none of them may start the vibrator.
        assertFalse(shadowOf(g.activity.getSystemService(Vibrator::class.java)).isVibrating)
    }

    @Test fun `a bubble takes one hit and counts a pop, and catnip smashes what it meets`() {
        val (g, r) = play()
        r.emptyWorld()
        // The bubble takes the hit, so lives stay at 3 and one pop is counted.
        r.set("shieldOn", true); r.obstacle(0, ground + 10f, 40f, 22f); g.frame()
        assertEquals(3, r.lives); assertFalse(r.get("shieldOn")); assertEquals(1, Save.pops)
        // Clearing iTime lets the same obstacle, still on the cat, cost a life on the next frame.
        r.set("iTime", 0f); g.frame()
        assertEquals(2, r.lives)

        r.get<ArrayList<*>>("obs").clear(); r.set("iTime", 0f); r.set("nipT", 3f)
        // During catnip both obstacles are removed without a life lost, and each smash adds one to
        // smashes and one fish.
        r.obstacle(0, ground + 10f, 40f, 22f); r.obstacle(0, ground, 42f, 32f); g.frame()
        assertEquals(2, r.lives); assertTrue(r.get<ArrayList<*>>("obs").isEmpty())
        assertEquals(2, Save.smashes); assertEquals(2, r.get<Int>("fishRun"))
    }

    @Test fun `fish, food and mice add 1, 10 and 5, the powers start, and the magnet pulls fish on screen`() {
        val (g, r) = play()
        r.emptyWorld()
        // Kinds 0, 1 and 2 add 1, 10 and 5 fish, for 16 in total.
        r.pickup(0, 62f, ground + 6f); r.pickup(1, 58f, ground + 6f); r.pickup(2, 58f, ground + 12f); g.frame()
        assertEquals(16, r.get<Int>("fishRun")); assertEquals(1, Save.foods); assertEquals(1, Save.mice)
        // Kinds 3, 4 and 5 start the magnet, the bubble and catnip.
        r.pickup(3, 58f, ground + 6f); r.pickup(4, 58f, ground + 6f); r.pickup(5, 58f, ground + 6f); g.frame()
        assertTrue(r.num("magnetT") > 7f); assertTrue(r.get("shieldOn")); assertTrue(r.num("nipT") > 5f)
        // While the magnet runs, a fish at screen x 150 and y 100 must move left and down in one
        // frame.
        val far = r.pickup(0, 150f, 100f); val x = far.get<Float>("x"); g.frame()
        assertTrue(far.get<Float>("x") < x && far.get<Float>("y") > 100f)
    }

    @Test fun `new obstacles unlock with distance, and their tips show until the move is done`() {
        val (g, r) = play()
        // At dist 100, 60 spawns give only kind 0, 40 or 42 wide.
        val early = r.spawnObstacles(100f, 60)
        assertTrue(early.all { it.get<Int>("kind") == 0 && it.get<Float>("w") in listOf(40f, 42f) })
        // At dist 2200, 200 spawns are enough to see every kind, the playground image and both new
        // widths, and to flag both tips as shown.
        val late = r.spawnObstacles(2200f, 200)
        assertEquals(setOf(0, 1, 2), late.map { it.get<Int>("kind") }.toSet())
        assertTrue(late.any { it.get<Bitmap?>("bmp") == Assets.img("items/playground") })
        assertTrue(late.any { it.get<Float>("w") == 47f } && late.any { it.get<Float>("w") == 32f })
        assertTrue(r.get<Boolean>("shownSlideTip") && r.get<Boolean>("shownDoubleTip"))
        r.emptyWorld(); g.tap(100f, 100f)              // a jump on the first run keeps a later tip
        assertTrue(g.texts.contains(r.get<String>("tutMsg")))

        // Both tips are marked done in Save, so the new run from play() must not flag either tip,
        // even at the same distance.
        Save.slideTipDone = true; Save.doubleTipDone = true
        val (_, done) = play()
        done.spawnObstacles(2200f, 200)
        assertFalse(done.get<Boolean>("shownSlideTip") || done.get<Boolean>("shownDoubleTip"))
    }

    @Test fun `a best not beaten is kept, and going home from game over banks nothing more`() {
        val g = Game()
        // The best is set before PLAY is tapped, so the run cannot beat it.
        Save.best = 100000
        g.tap(160f, 100f)
        val r = g.scene as RunScene
        assertTrue(g.runUntil(30f) { r.mode == 2 })
        g.run(0.3f)
        assertTrue(g.texts.contains("BEST 100000")); assertFalse(g.texts.contains("NEW BEST!"))
        assertEquals(100000, Save.best)
        // HOME on game over must not add the fish again: Save.fish stays equal to fishRun and runs
        // stays 1.
        g.tap(198f, 138f)
        assertTrue(g.scene is MenuScene)
        assertEquals(1, Save.runs); assertEquals(r.get<Int>("fishRun"), Save.fish)
    }
}
