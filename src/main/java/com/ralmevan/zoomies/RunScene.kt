/*
 * Runs one round of an endless runner: the cat stays at a fixed screen x while a distance counter
 * scrolls obstacles, pickups and parallax decor past it. Entities keep a world x and are drawn at
 * x minus dist; the cat, particles and popups use screen coordinates. While the cat is alive,
 * update advances speed and physics, then calls spawnWorld, moveEntities and collide in that
 * order; once dying, the world only coasts until enterOver. A small mode machine freezes the world
 * under the pause or game-over panel and swaps their button layouts. Fish reach Save through
 * bankFish, once per run.
 */
package com.ralmevan.zoomies

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sin

/**
 * These are the pickup kinds held in Pickup.kind; collide and draw switch on them, and the magnet
 * attracts only P_FISH.
 */
private const val P_FISH = 0
private const val P_FOOD = 1
private const val P_MOUSE = 2
private const val P_MAGNET = 3
private const val P_SHIELD = 4
private const val P_NIP = 5

private const val FLOOR = 150f
private const val CAT_X = 54f
/**
 * Velocities are in units per second and GRAV in units per second squared. A ground jump at -335
 * peaks after about 0.37 s, roughly 62 above groundY, and lands after about 0.74 s.
 */
private const val JUMP_V = -335f
private const val DJUMP_V = -300f
private const val GRAV = 900f
private const val FASTFALL = 560f
/**
 * Power-up lengths in seconds; both timers count down with the slowed time step, like slideT.
 */
private const val MAG_DUR = 8f
private const val NIP_DUR = 5.5f
// obstacle kinds
private const val K_SOLID = 0
/**
 * collide treats K_SHELF exactly like K_SOLID; only K_YARN gets its own movement and rotation.
 */
private const val K_SHELF = 1
private const val K_YARN = 2

/** Background prop sprite with a parallax factor. */
private class Decor(var px: Float, val y: Float, val bmp: Bitmap, val par: Float, val w: Float, val h: Float)

/** Floating text popup; in screen space when screen is true, otherwise in world space. */
private class FloatText(var x: Float, var y: Float, val s: String, val color: Int, val screen: Boolean = false) { var life = 1f }

/** Obstacle; kind is K_SOLID, K_SHELF or K_YARN. Only the rolling yarn uses vx and rot. */
private class Ob(var x: Float, val y: Float, val w: Float, val h: Float, val bmp: Bitmap?, val kind: Int) { var vx = 0f; var rot = 0f }

/** Pickup of kind P_FISH..P_NIP in world space; variant picks one of the four fish images. */
private class Pickup(var x: Float, var y: Float, val kind: Int) { val variant = (0..3).random(); var animT = 0f; var taken = false }

/**
 * One scene instance is one run; GO AGAIN builds a new RunScene instead of resetting this one.
 */
class RunScene(view: GameView) : UiScene(view) {

    /**
     * The skin is read once, so every animation in this run uses the skin that was selected when
     * the run started.
     */
    private val skinId = Save.selectedSkin

    // ── 物理 ──
    private val groundY = 118f
    /**
     * Fixed screen x of the cat's centre; obstacles are compared against it after subtracting
     * dist.
     */
    private val catX = 70f
    /**
     * Top of the cat's 32-unit sprite. The feet sit at catY + 32, so groundY 118 puts them at 150,
     * where the floor band starts.
     */
    private var catY = groundY
    private var vy = 0f
    /**
     * 0 on the ground, 1 after the first jump, 2 after the double jump; jump uses it to allow
     * exactly one extra air jump.
     */
    private var jumps = 0
    private var slideT = 0f
    private var t = 0f
    /**
     * World distance scrolled; entity x values use the same units, and score is dist / 10.
     */
    private var dist = 0f
    private var speed = 130f
    private var lives = 3
    private var squashT = 0f
    private var hurtT = 0f
    /**
     * Invulnerability time after a hit or a shield pop. collide skips obstacle checks while it is
     * positive, and drawCat blinks.
     */
    private var iTime = 0f
    private var dying = false
    private var dieT = 0f
    private var shake = 0f
    /**
     * Seconds since the game-over panel opened; it drives the panel bounce, the fish count-up and
     * the tap delay.
     */
    private var panelT = 0f
    private var runAnimT = 0f
    private var spinT = 0f

    // ── 状態机 ──
    private val MODE_PLAY = 0
    private val MODE_PAUSE = 1
    private val MODE_OVER = 2
    /**
     * update returns early outside MODE_PLAY, so the world freezes under both panels.
     */
    private var mode = MODE_PLAY

    // ── 特殊技 ──
    private var magnetT = 0f
    private var nipT = 0f       // 猫薄荷：冲刺
    private var shieldOn = false // 泡泡：抵挡一次

    // ── 世界 ──
    private val obs = ArrayList<Ob>()
    // kind: 0鱼干 1猫粮大份 2老鼠 3磁铁 4无敌泡泡 5猫薄荷
    private val pickups = ArrayList<Pickup>()
    private val wallDecor = ArrayList<Decor>()   // 墙上挂件
    private val bgDecor = ArrayList<Decor>()     // 远景盆栽
    /**
     * Each particle is [x, y, vx, vy, life, maxLife, ARGB colour stored as a float, radius] in
     * screen space. update moves it with 160 of downward gravity and removes it when its life runs
     * out.
     */
    private val particles = ArrayList<FloatArray>()
    private val floats = ArrayList<FloatText>()
    /**
     * World x of the next obstacle. It starts past the right edge and is at least 380, so the
     * first obstacle scrolls in from off screen.
     */
    private var obNext = max(380f, view.ww + 60f)
    /**
     * Gap returned by the previous spawnObstacle; the starting value is large enough that the
     * first fish row is never cut short.
     */
    private var lastGap = 999f
    /**
     * bgNext and wallNext are in their parallax layers' coordinates and are compared with dist
     * times 0.8 and 0.55. foodNext, mouseNext and powerNext are plain dist thresholds.
     */
    private var bgNext = 120f
    private var wallNext = 0f
    private var foodNext = 700f
    private var mouseNext = 900f
    private var powerNext = 380f

    // ── 房间氛围（每隔一段距离换一套配色）──
    private val roomLen = 520f

    // ── 首局引导 ──
    private val firstRun = Save.runs == 0
    /**
     * Seconds left on the current tip; draw fades it out over its last half second.
     */
    private var tutT = 0f
    private var tutMsg = ""
    private var shownDoubleTip = false
    private var shownSlideTip = false
    /**
     * SRC_ATOP paints gold only over the sprite's opaque pixels, so redrawing a frame with this
     * paint tints the cat without tinting a box around it.
     */
    private val nipPaint = Paint().apply {
        isFilterBitmap = false
        // 猫薄荷的微光：把猫染成淡金色
        colorFilter = PorterDuffColorFilter(Ui.GOLD, PorterDuff.Mode.SRC_ATOP)
    }
    private val shieldPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fishBmps = (0..3).map { Assets.img("items/fish_$it") }
    /**
     * Missing mouse frames are dropped, so this list can be empty; the mouse draw checks for that.
     */
    private val mouseBmps = (0..3).mapNotNull { Assets.imgOrNull("items/mouse_$it") }

    // ── 装饰图：缺图的自动跳过 ──
    private fun deco(vararg items: Pair<String, Float>): List<Pair<Bitmap, Float>> =
        items.mapNotNull { (name, h) -> Assets.imgOrNull("decor/$name")?.let { it to h } }

    /**
     * Each entry pairs a bitmap with its target height. The width comes from the aspect ratio at
     * spawn time, and images that fail to load are left out.
     */
    private val wallPool = deco(
        "lz_win_red" to 44f, "lz_win_grey" to 44f, "lz_win_brown" to 44f,
        "lz_win_orange" to 44f, "lz_win_tan4" to 44f, "lz_win_4pane" to 44f,
        "lz_curt_red" to 56f, "lz_curt_blue" to 56f, "lz_curt_tan" to 56f,
        "lz_fancy_red" to 56f, "lz_fancy_blue" to 56f, "lz_fancy_tan" to 56f,
        "lz_win_small4" to 32f, "lz_tv" to 26f,
        "lz_frame_gold" to 22f, "lz_pinboard" to 38f
    )
    private val bgPool = deco("plant_a" to 44f, "plant_b" to 40f)

    // 木架台阶障碍图，首次用到时合成
    private val shelfBmp: Bitmap by lazy { composeShelf() }
    // 道具图（随机取一张）
    private val bedBmps = listOf("bed_0", "bed_1", "bed_2", "bed_3").map { Assets.img("items/$it") }
    private val carrierBmps = (0..7).mapNotNull { Assets.imgOrNull("items/carrier_$it") }
    private val balltoyBmps = (0..3).mapNotNull { Assets.imgOrNull("items/balltoy_$it") }
    // 毛线团：会滚向猫
    private val yarnBmps = listOf("yarn_a", "yarn_d", "yarn_f", "yarn_g")
        .map { Assets.img("decor/$it") }

    // 木架合成：盆栽 + 毛线团 + 猫粮袋，摆在木板上
    private fun composeShelf(): Bitmap {
        // Same 48x44 size as the shelf obstacle in spawnObstacle.
        val w = 48; val h = 44
        // Built once, on the first use of shelfBmp, as a 48x44 bitmap matching the shelf
        // obstacle's size.
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        // The board top sits 6 above the bottom edge: a 4-high board, a 2-high darker strip, and
        // legs from under the board down to the bottom edge.
        val top = (h - 6).toFloat()
        // 盆栽（左）
        Ui.img(c, Assets.img("decor/plant_b"), 2f, top - 38f, 17f, 38f)
        // 毛线团（中）
        Ui.img(c, Assets.img("decor/yarn_c"), 22f, top - 11f, 12f, 11f)
        // 猫粮袋（右）
        Ui.img(c, Assets.img("decor/foodbag_a"), 35f, top - 16f, 12f, 16f)
        // 木架板与架腿
        Ui.shape.color = 0xFF8A5A44.toInt()
        c.drawRect(0f, top, w.toFloat(), top + 4f, Ui.shape)
        Ui.shape.color = 0xFF6B4232.toInt()
        c.drawRect(0f, top + 4f, w.toFloat(), top + 6f, Ui.shape)
        c.drawRect(6f, top + 4f, 10f, h.toFloat(), Ui.shape)
        c.drawRect(w - 10f, top + 4f, w - 6f, h.toFloat(), Ui.shape)
        return b
    }

    // 房间配色：墙上部、墙下部、地板、踢脚线
    private val pals = arrayOf(
        intArrayOf(0xFFF2E4CE.toInt(), 0xFFE4D0B4.toInt(), 0xFFC9A176.toInt(), 0xFF8A5A44.toInt()),
        intArrayOf(0xFFF6DEE2.toInt(), 0xFFEAC8CE.toInt(), 0xFFC79A87.toInt(), 0xFF8F5B54.toInt()),
        intArrayOf(0xFFDDEAF0.toInt(), 0xFFC8DAE4.toInt(), 0xFFAFC5CF.toInt(), 0xFF6E8492.toInt()),
        intArrayOf(0xFFE3EEDC.toInt(), 0xFFD0E2C4.toInt(), 0xFFAEBE90.toInt(), 0xFF708756.toInt()),
        intArrayOf(0xFF5A5374.toInt(), 0xFF4B4562.toInt(), 0xFF7A6A62.toInt(), 0xFF3A3448.toInt()),
    )

    /**
     * The music switches as soon as the scene is built; the jump tip shows only when no run has
     * been banked yet.
     */
    init {
        Audio.music(view.context, "music_game")
        if (firstRun) { tutMsg = "TAP TO JUMP!"; tutT = 3.4f }
    }

    // ── 触控 ──

    private var downY = 0f
    /**
     * Set once a swipe has started a slide, so one touch triggers at most one slide; down clears
     * it.
     */
    private var slideFired = false

    /**
     * In play, the top-right 34x34 corner pauses and any other press jumps. The press y is stored
     * as the start of a possible swipe.
     */
    override fun down(x: Float, y: Float) {
        when (mode) {
            MODE_PLAY -> {
                // 右上角暂停热区
                if (!dying && x > view.ww - 34f && y < 34f) {
                    enterPause(); return
                }
                slideFired = false; downY = y
                if (!dying) jump()
            }
            // Taps are ignored for the first 0.25 s of the game-over panel. That matches the delay
            // before drawOver draws its buttons.
            MODE_OVER -> if (panelT > 0.25f) super.down(x, y)
            else -> super.down(x, y)   // 暂停面板按钮
        }
    }

    /**
     * A drag more than 30 units below the press point counts as a swipe down; upward or sideways
     * motion never slides.
     */
    override fun move(x: Float, y: Float) {
        if (mode == MODE_PLAY) {
            if (!dying && !slideFired && y - downY > 30f) { slideFired = true; startSlide() }
        } else {
            super.move(x, y)
        }
    }

    /**
     * Release does nothing in play, because jumps fire on press.
     */
    override fun up(x: Float, y: Float) {
        if (mode != MODE_PLAY) super.up(x, y)
    }

    /**
     * Any jump first ends a slide.
     */
    private fun jump() {
        if (slideT > 0f) slideT = 0f
        // A ground jump is allowed only while resting or settling; the 0.5 tolerance matches
        // drawCat's grounded test.
        if (catY >= groundY - 0.5f && vy >= 0f) {
            vy = JUMP_V; jumps = 1; airT = 0f
            Audio.play("jump", 0.5f)
            spawnPoof(catX, groundY + 32f, 4)
            if (firstRun && tutMsg == "TAP TO JUMP!") tutT = 0f
        } else if (jumps == 1) {
            // The double jump replaces vy instead of adding to it, so it gives the same lift
            // whether rising or falling. A third tap, with jumps at 2, is ignored.
            vy = DJUMP_V; jumps = 2; spinT = 0.42f
            Save.doubleTipDone = true
            Audio.play("jump2", 0.5f)
            spawnPoof(catX, catY + 30f, 5)
        }
    }

    /**
     * Marks the slide tip as learned even when the slide is only queued in the air.
     */
    private fun startSlide() {
        Save.slideTipDone = true
        if (catY < groundY - 1f) {
            // A swipe in mid-air forces a fall of at least 560 downward and queues a slide. The
            // slide starts on landing in update, with 0.5 s instead of the 0.55 s used on the ground.
            if (vy < FASTFALL) vy = FASTFALL      // 下坠加速
            wantSlide = true
            Audio.play("slide", 0.4f)
            return
        }
        // On the ground vy is cleared, and slideT then counts down with the slowed step in update.
        vy = 0f; slideT = 0.55f; Audio.play("slide", 0.4f)
    }

    /**
     * Set by a mid-air swipe and consumed on landing.
     */
    private var wantSlide = false
    private var newBest = false
    private val prevBest = Save.best

    // ── 主循环 ──

    private var overlayLaidW = -1f

    /**
     * Outside play, only the panel timer and the relayout run. In play, speed and distance advance
     * first, then physics, timers, spawning, movement and collision, and finally particles and
     * popups.
     */
    override fun update(dt: Float) {
        t += dt
        if (mode != MODE_PLAY) {
            if (mode == MODE_OVER) panelT += dt
            // 屏宽变化时重排面板按钮
            if (overlayLaidW != view.ww) {
                if (mode == MODE_PAUSE) layoutPause() else layoutOver()
            }
            return
        }

        // 死亡慢动作
        val slow = if (dying && dieT < 0.55f) 0.35f else 1f
        // dtm slows the world to 35% for the first 0.55 s of dying. dieT itself uses real time, so
        // game over still comes after 1.7 s.
        val dtm = dt * slow

        if (!dying) {
            // 速度随距离增长，有上限
            speedPen = (speedPen - 45f * dt).coerceAtLeast(0f)
            // Base speed rises 0.028 per unit of distance, from 130 at the start to the 335 cap at
            // about dist 7321; at dist 5000 it is 270. After the penalty it never drops below 90,
            // and catnip multiplies it by 1.35, up to 420.
            speed = (130f + dist * 0.028f).coerceAtMost(335f) - speedPen
            speed = max(90f, speed)
            if (nipT > 0f) speed = (speed * 1.35f).coerceAtMost(420f)
            dist += speed * dtm
        } else {
            // 死亡后减速滑停
            speed = max(0f, speed - 400f * dtm); dist += speed * dtm
            // While dying, the world coasts to a stop, losing 400 speed per slowed second.
            dieT += dt
            if (dieT > 1.7f) enterOver()
        }

        // 物理
        val onGround = catY >= groundY && vy >= 0f
        if (!onGround) {
            vy += GRAV * dtm
            catY += vy * dtm
            airT += dtm
            // Landing clamps the cat to the floor, resets the jump count and starts a 0.15 s
            // squash; a queued slide starts here with 0.5 s.
            if (catY >= groundY) {
                catY = groundY; vy = 0f; jumps = 0; squashT = 0.15f
                Audio.play("land", 0.25f)
                spawnPoof(catX, groundY + 32f, 5)
                if (wantSlide) { wantSlide = false; slideT = 0.5f }
            }
        }
        // slideT uses the slowed step, while the purely visual timers below use real time.
        if (slideT > 0f) slideT -= dtm
        if (squashT > 0f) squashT -= dt
        if (spinT > 0f) spinT -= dt
        if (hurtT > 0f) hurtT -= dt
        if (attackT > 0f) attackT -= dt
        if (iTime > 0f) iTime -= dt
        if (shake > 0f) shake -= dt * 1.6f
        if (tutT > 0f) tutT -= dt
        // Fish picked up within 0.7 s of each other build a combo; once the timer runs out, the
        // combo resets to 0.
        if (coinComboT > 0f) coinComboT -= dt else coinCombo = 0
        // 成就评估节流：约每 1.25 秒查一次
        if ((t * 0.8f).toInt() != ((t - dt) * 0.8f).toInt()) Achievements.evaluate(score())
        if (magnetT > 0f) magnetT -= dtm
        if (nipT > 0f) {
            nipT -= dtm
            // 猫薄荷拖尾粒子
            if (!dying && (t * 40f).toInt() != ((t - dt) * 40f).toInt())
                // The same boundary test at 40 per second spaces out the trail particles.
                particles.add(floatArrayOf(catX - 12f, catY + 8f + (Math.random() * 20).toFloat(),
                    -170f, 0f, 0.3f, 0.3f, Ui.GOLD.toFloat(), 1.8f))
        }

        // 跑步动画
        runAnimT += (speed / 300f + 0.9f) * dtm
        // 落地跑动扬尘
        if (!dying && onGround && slideT <= 0f && (t * 9f).toInt() != ((t - dt) * 9f).toInt())
            // Dust comes at 9 puffs per second while running on the floor, and not while sliding.
            particles.add(floatArrayOf(catX - 12f, 148f, -25f, -12f, 0.3f, 0.3f,
                0xFFB99A78.toInt().toFloat(), 1.6f))

        // Spawning runs before collision, so obstacles created this frame are checked too; dying
        // skips both.
        if (!dying) {
            spawnWorld()
            moveEntities(dtm)
            collide()
        } else {
            moveEntities(dtm)   // 死亡时世界继续移动
        }

        // 粒子
        val pit = particles.iterator()
        while (pit.hasNext()) {
            val p = pit.next()
            // An Euler step: position moves by velocity, then gravity adds 160 to vy, and life
            // counts down in real time.
            p[0] += p[2] * dtm; p[1] += p[3] * dtm; p[3] += 160f * dtm
            p[4] -= dt; if (p[4] <= 0f) pit.remove()
        }
        val fit = floats.iterator()
        while (fit.hasNext()) {
            // Popups drift up 18 per second and vanish after their 1 s life.
            val f = fit.next(); f.y -= 18f * dt; f.life -= dt
            if (f.life <= 0f) fit.remove()
        }
    }

    private var airT = 0f

    // 累积下来的速度惩罚（被撞会减速，慢慢恢复）
    private var speedPen = 0f

    private var fishRun = 0

    // 抓到老鼠后的扑击动画
    private var attackT = 0f

    // ── 生成 ──

    private fun gap(): Float {
        // At speed 130 before dist 420 this is 58.5 + 52 + 46 = 156.5, plus up to 70 at random, so
        // faster runs get wider gaps.
        val base = speed * 0.45f + 52f + (Math.random() * 70).toFloat()
        return base + if (dist < 420f) 46f else 0f
    }

    /**
     * Obstacles keep spawning until the next slot lies beyond dist plus the view width plus 60, so
     * the area ahead of the cat stays filled.
     */
    private fun spawnWorld() {
        // 障碍：生成到屏幕右侧之外
        val ahead = dist + view.ww + 60f
        // Each spawnObstacle returns the distance to the next slot, so this loop can place several
        // obstacles in one frame, for example after the view gets wider.
        while (obNext < ahead) obNext += spawnObstacle(obNext)
        // 墙上挂件（参差、远景）
        while (wallNext < dist * 0.55f + view.ww + 80f) {
            // Heights vary by ±10% around the pool's target height.
            val pr = wallPool.random()
            val h = pr.second * (0.9f + Math.random().toFloat() * 0.2f)
            val w = pr.first.width * h / pr.first.height
            // The top y is 18 plus a random amount of up to 80 - h, limited to 4..30; a 44-high
            // window gets up to 30.
            val y = 18f + Math.random().toFloat() * (80f - h).coerceIn(4f, 30f)
            wallDecor.add(Decor(wallNext, y, pr.first, 0.55f, w, h))
            // The spacing is the decor's width plus 40 to 150 in layer units.
            wallNext += w + 40f + (Math.random() * 110).toFloat()
        }
        // Plants stand on the floor line at groundY + 32 and move at 0.8 of the scroll.
        while (bgNext < dist * 0.8f + view.ww + 60f) {
            val pr = bgPool.random()
            val h = pr.second * (0.9f + Math.random().toFloat() * 0.2f)
            val w = pr.first.width * h / pr.first.height
            bgDecor.add(Decor(bgNext, groundY + 32f - h, pr.first, 0.8f, w, h))
            bgNext += w + 90f + (Math.random() * 200).toFloat()
        }
        // Food and mice appear just off screen once dist passes their threshold, and the next one
        // is scheduled 520–940 or 620–1120 further on.
        if (dist > foodNext) {
            pickups.add(Pickup(dist + view.ww + 30f, groundY - 64f, P_FOOD)) // 猫粮大份
            foodNext = dist + 520f + (Math.random() * 420).toFloat()
        }
        if (dist > mouseNext) {
            pickups.add(Pickup(dist + view.ww + 30f, groundY + 18f, P_MOUSE)) // 老鼠
            mouseNext = dist + 620f + (Math.random() * 500).toFloat()
        }
        // 特殊技道具（稀少，错开放）
        if (dist > powerNext) {
            val px = dist + view.ww + 30f
            // 别跟障碍物重叠
            for (o in obs) {
                // If any obstacle lies within 40 of that spot, the spawn is retried 60 distance
                // later instead.
                if (o.x < px + 40f && o.x + o.w > px - 40f)  { powerNext = dist + 60f; return } // 微推后再试
            }
            // 40% magnet, 35% shield, 25% catnip.
            val r = Math.random()
            val pk = if (r < 0.4) P_MAGNET else if (r < 0.75) P_SHIELD else P_NIP
            pickups.add(Pickup(px, groundY - 26f, pk))
            powerNext = dist + 480f + (Math.random() * 320).toFloat()
        }
    }

    /**
     * Places one obstacle group at world x at, plus optional fish. It returns the distance to the
     * next slot: the group's own width gapUsed plus a fresh random gap.
     */
    private fun spawnObstacle(at: Float): Float {
        data class Choice(val id: String, val weight: Float)

        // 按距离逐步解锁新障碍
        val pool = mutableListOf<Choice>().also {
            /**
             * Bed and carrier are always available; the other obstacles join the pool as dist
             * passes each threshold.
             */
            it += Choice("bed", 3f); it += Choice("carrier", 3f)
            if (dist > 250f) it += Choice("balltoy", 2f)
            if (dist > 420f) it += Choice("shelf", 2.4f)
            if (dist > 560f) it += Choice("cattree", 2f)
            if (dist > 720f) it += Choice("yarn", 1.8f)   // 滚来的毛线团
            if (dist > 2100f) it += Choice("playground", 1.6f)
            if (dist > 1150f) it += Choice("double", 1.6f) // 双重组合
        }
        // A weighted pick walks a random point in the total weight down the list. At dist 300 the
        // pool is bed 3, carrier 3, balltoy 2; r = 5.5 becomes 2.5 after bed and -0.5 after
        // carrier, so carrier is chosen.
        var r = (Math.random() * pool.sumOf { it.weight.toDouble() }).toFloat()
        var kind = pool[0].id
        for (e in pool) { r -= e.weight; if (r <= 0f) { kind = e.id; break } }
        // gapUsed is the horizontal space the group takes, and each branch sets it.
        var gapUsed = 40f
        when (kind) {
            "bed" -> {
                val b = bedBmps.random(); gapUsed = 40f
                obs += Ob(at, groundY + 10f, 40f, 22f, b, K_SOLID)
            }
            "carrier" -> {
                val b = carrierBmps.random(); gapUsed = 42f
                obs += Ob(at, groundY, 42f, 32f, b, K_SOLID)
            }
            "balltoy" -> {
                val b = balltoyBmps.random(); gapUsed = 32f
                obs += Ob(at, groundY - 14f, 32f, 46f, b, K_SOLID)
                doubleTip()
            }
            "shelf" -> {
                // 木架台阶，可跳过或滑过
                gapUsed = 48f
                // Its box spans y 90 to 134. The sliding box starts at 138, so a slide passes
                // under the shelf, while a standing cat's box, which starts at 130, collides.
                obs += Ob(at, groundY - 28f, 48f, 44f, shelfBmp, K_SHELF)
                if (!Save.slideTipDone && !shownSlideTip) {
                    shownSlideTip = true
                    tutMsg = "SWIPE DOWN TO SLIDE!"
                    tutT = 3f
                }
            }
            "cattree" -> {
                val b = Assets.img("decor/cattree_" + if (Math.random() < 0.5) "a" else "b")
                gapUsed = 47f
                obs += Ob(at, groundY - 34f, 47f, 66f, b, K_SOLID)
                doubleTip()
            }
            "yarn" -> {
                // 从前方滚来的毛线团
                val b = yarnBmps.random(); gapUsed = 18f
                // Yarn starts 80 further ahead and moves toward the cat in world space, so it
                // closes in faster than the scroll; at speed 200, vx is -78.
                val o = Ob(at + 80f, groundY + 14f, 18f, 18f, b, K_YARN)
                o.vx = -(46f + speed * 0.16f)   // 向猫滚来
                obs += o
            }
            "playground" -> {
                // 猫咪游乐场
                val b = Assets.img("items/playground"); gapUsed = 87f
                obs += Ob(at, groundY - 40f, 87f, 72f, b, K_SOLID)
            }
            "double" -> {
                // 组合障碍：猫窝 + 猫包
                val b1 = bedBmps.random(); val b2 = carrierBmps.random(); gapUsed = 140f
                obs += Ob(at, groundY + 10f, 40f, 22f, b1, K_SOLID)
                // The carrier sits 98 after the bed, leaving 58 between them, and gapUsed 140
                // covers both.
                obs += Ob(at + 40f + 58f, groundY, 42f, 32f, b2, K_SOLID)
            }
        }
        // 鱼干：障碍上方一道弧线，或障碍前一排
        val pattern = Math.random()
        // Arc fish skip yarn, which rolls away from its spawn point, and the shelf. The arc
        // follows the last obstacle added.
        if (pattern < 0.45 && kind != "yarn" && kind != "shelf") {
            val oy = obs.last().y
            val cx = at + gapUsed / 2f
            for (i in -2..3) {
                // u runs from -2.5 to 2.5 over the six fish, so the middle pair is highest and the
                // ends sit 11.4 lower. y is kept at 30 or more.
                val u = i - 0.5f
                pickups.add(Pickup(cx + i * 16f, (oy - 34f + u * u * 1.9f).coerceAtLeast(30f), P_FISH))
            }
        } else if (pattern < 0.8) {
            // Otherwise 4 to 6 fish form a row leading up to the obstacle, either at jump height
            // or on the floor. When pattern is 0.8 or more, no fish are placed.
            val n = (4 + (Math.random() * 3).toInt())
            val high = Math.random() < 0.35
            val py = if (high) groundY - 32f else groundY + 6f
            for (i in 0 until n) {
                val px = at - 70f - i * 18f
                // The row stops 20 short of where the previous gap began. With lastGap 120 the
                // limit is at - 100: fish at at - 70 and at - 88 fit, but at - 106 does not.
                if (px < at - lastGap + 20f) break // 别压进上一个障碍
                pickups.add(Pickup(px, py, P_FISH))
            }
        }
        // Stored for the next call's fish-row limit.
        lastGap = gap()
        // The next obstacle slot is this group's width plus the gap.
        return gapUsed + lastGap
    }

    /**
     * Shows the double-jump tip at most once per run, and not at all once a double jump has been
     * done.
     */
    private fun doubleTip() {
        if (!Save.doubleTipDone && !shownDoubleTip) {
            shownDoubleTip = true
            tutMsg = "TAP TWICE TO DOUBLE JUMP!"
            tutT = 3f
        }
    }

    /**
     * Only yarn and mice move in world space; everything else stays put and scrolls by dist alone.
     * Items that fall 40 behind the left edge are dropped.
     */
    private fun moveEntities(dtm: Float) {
        val oit = obs.iterator()
        while (oit.hasNext()) {
            val o = oit.next()
            if (o.kind == K_YARN) { // 毛线团：按自身速度移动并旋转
                o.x += o.vx * dtm
                // The rotation follows the on-screen speed, speed - vx.
                o.rot -= (speed - o.vx) * dtm * 4f   // 仅视觉旋转
            }
            if (o.x + o.w < dist - 40f) oit.remove()
        }
        val pit = pickups.iterator()
        while (pit.hasNext()) {
            val p = pit.next(); p.animT += dtm
            if (p.kind == P_MOUSE) p.x -= 26f * dtm // 老鼠自己也在跑
            if (p.x + 40f < dist) pit.remove()
        }
        // 磁铁吸附
        if (magnetT > 0f && !dying) {
            // Fish that are on screen and within 130 of a point near the cat move straight toward
            // it at 520 per second; k scales the offset so each step has that length.
            val rng = 130f
            val mx = dist + CAT_X + 12f; val my = catY + 14f
            for (p in pickups) {
                if (p.kind != P_FISH) continue
                if (p.x - dist < -10f || p.x - dist > view.ww + 10f) continue
                val dx = mx - p.x; val dy = my - p.y
                val dd = Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
                // Distances below 1 are skipped, which keeps the division away from zero.
                if (dd in 1f..rng) { val k = 520f * dtm / dd; p.x += dx * k; p.y += dy * k }
            }
        }
        // Decor is dropped once its right edge passes the left edge in its own layer's
        // coordinates.
        wallDecor.removeAll { it.px + it.w < dist * 0.55f }
        bgDecor.removeAll { it.px + it.w < dist * 0.8f }
    }

    // ── 碰撞 ──

    // 猫碰撞盒（屏幕坐标）
    private fun catBox(): FloatArray =
        if (slideT > 0f) floatArrayOf(catX - 11f, groundY + 20f, 22f, 12f)
        else floatArrayOf(catX - 9f, catY + 12f, 20f, 20f)

    /**
     * Obstacles are checked first, then pickups. Catnip smashes every overlapping obstacle and
     * ignores iTime; otherwise the first overlap costs the shield or a life, unless the cat is
     * invulnerable.
     */
    private fun collide() {
        // The box is [left, top, width, height] in screen space. While sliding it is 22x12 at the
        // floor; otherwise it is 20x20, starting 12 below catY.
        val cb = catBox()
        // 猫薄荷冲刺中：撞上的障碍直接撞碎
        if (nipT > 0f) {
            // The ±24 test is a quick reject, and the real test shrinks each obstacle by 3
            // horizontally and 2 vertically.
            val hit = obs.filter { o ->
                val ox = o.x - dist
                ox <= catX + 24f && ox + o.w >= catX - 24f &&
                    cb[0] < ox + o.w - 3f && cb[0] + cb[2] > ox + 3f &&
                    cb[1] < o.y + o.h - 2f && cb[1] + cb[3] > o.y + 2f
            }
            for (o in hit) {
                spawnPoof(o.x - dist + o.w / 2f, o.y + o.h / 2f, 8)
                spawnSparkle(o.x - dist + o.w / 2f, o.y + o.h / 2f)
                fishRun++; floats += FloatText(o.x - dist + o.w / 2f, o.y, "+1", Ui.GOLD)
            }
            if (hit.isNotEmpty()) {
                // Each smashed obstacle is worth one fish and counts toward the lifetime smash
                // total.
                obs.removeAll(hit); Save.addSmash(hit.size); shake = maxOf(shake, 0.3f)
                Audio.coin()
            }
        } else if (iTime <= 0f) {
            val hitOb = obs.firstOrNull { o ->
                val ox = o.x - dist
                (ox <= catX + 24f && ox + o.w >= catX - 24f) &&
                cb[0] < ox + o.w - 3f && cb[0] + cb[2] > ox + 3f &&
                cb[1] < o.y + o.h - 2f && cb[1] + cb[3] > o.y + 2f
            }
            if (hitOb != null) hit()
        }
        val rit = pickups.iterator()
        while (rit.hasNext()) {
            val p = rit.next(); if (p.taken) continue
            val px = p.x - dist
            // Quick reject of pickups far from the cat.
            if (px > catX + 44f || px < catX - 56f) continue
            // Fish use a 16x12 box and larger items a 26x22 box, each with 4 of slack on every
            // side.
            val s = if (p.kind == P_FISH) 16f else 26f
            val th = if (p.kind == P_FISH) 12f else 22f
            if (cb[0] < px + s + 4f && cb[0] + cb[2] > px - 4f &&
                cb[1] < p.y + th + 4f && cb[1] + cb[3] > p.y - 4f) {
                p.taken = true
                when (p.kind) {
                    P_FISH -> {
                        fishRun++
                        coinCombo++; coinComboT = 0.7f
                        // The pitch rises 5% per combo step up to 8 steps, so it reaches at most
                        // 1.4.
                        Audio.play(listOf("coin_1", "coin_2", "coin_3").random(), 0.45f,
                            1f + coinCombo.coerceAtMost(8) * 0.05f)
                        spawnSparkle(px + 8f, p.y + 6f)
                    }
                    P_FOOD -> {
                        fishRun += 10
                        Save.addFood()
                        Audio.play("coin_3", 0.7f); Audio.play("unlock", 0.4f)
                        floats += FloatText(px, p.y - 4f, "+10", Ui.GOLD)
                        spawnSparkle(px + 12f, p.y + 10f); spawnSparkle(px + 4f, p.y + 4f)
                    }
                    P_MOUSE -> {
                        fishRun += 5
                        Save.addMouse()
                        attackT = 0.4f; Audio.play("squeak", 0.6f)
                        floats += FloatText(px, p.y - 6f, "+5", Ui.PINK)
                        spawnSparkle(px + 8f, p.y + 4f)
                    }
                    P_MAGNET -> { magnetT = MAG_DUR; Audio.play("unlock", 0.6f)
                        floats += FloatText(px, p.y - 8f, "FISH MAGNET!", Ui.GOLD)
                        spawnSparkle(px + 12f, p.y + 12f) }
                    P_SHIELD -> { shieldOn = true; Audio.play("unlock", 0.6f)
                        floats += FloatText(px, p.y - 8f, "BUBBLE!", 0xFFAEE3F5.toInt())
                        spawnSparkle(px + 12f, p.y + 12f) }
                    P_NIP -> { nipT = NIP_DUR; Audio.play("best", 0.7f)
                        floats += FloatText(px, p.y - 8f, "CATNIP ZOOMIES!", 0xFF9BD4A0.toInt())
                        spawnSparkle(px + 12f, p.y + 12f) }
                }
            }
        }
        pickups.removeAll { it.taken }
    }

    /**
     * A shield absorbs one hit with 1.1 s of invulnerability and no speed loss; otherwise a life
     * is lost, with 1.6 s of invulnerability.
     */
    private fun hit() {
        if (shieldOn) {     // 泡泡抵挡一次：不掉命
            shieldOn = false; Save.addPop(); iTime = 1.1f; shake = 0.3f
            Audio.play("land", 0.8f, 1.5f); Audio.play("slide", 0.5f, 1.4f)
            repeat(10) {
                val a = (Math.random() * Math.PI * 2).toFloat()
                particles.add(floatArrayOf(catX, catY + 14f,
                    cos(a) * 70f, sin(a) * 70f - 20f, 0.4f, 0.4f,
                    0xFFAEE3F5.toInt().toFloat(), 2f))
            }
            return
        }
        lives--
        iTime = 1.6f; hurtT = 0.45f; shake = 0.55f
        // The penalty is set rather than added, so a second hit replaces whatever penalty remains.
        speedPen = speed * 0.18f   // 受伤减速
        vibrate()
        // The last life starts the dying sequence and cancels magnet and catnip; update calls
        // enterOver 1.7 s later.
        if (lives <= 0) {
            dying = true; dieT = 0f; magnetT = 0f; nipT = 0f
            Save.addDeath(); Audio.play("die", 0.7f)
        } else Audio.play("hurt", 0.6f)
    }

    /**
     * Honours the vibration setting, and any exception while getting or using the vibrator is
     * swallowed. API 26 and up use VibrationEffect; older versions use the deprecated call.
     */
    private fun vibrate() {
        if (!Save.vibeOn) return
        try {
            val vb = view.context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (Build.VERSION.SDK_INT >= 26)
                vb.vibrate(VibrationEffect.createOneShot(45, VibrationEffect.DEFAULT_AMPLITUDE))
            else @Suppress("DEPRECATION") vb.vibrate(45)
        } catch (_: Exception) {}
    }

    /**
     * The angles span half a circle, so puffs spread sideways and upward before gravity pulls them
     * down.
     */
    private fun spawnPoof(x: Float, y: Float, n: Int) {
        repeat(n) {
            val a = (Math.random() * Math.PI).toFloat()
            particles.add(floatArrayOf(x, y, -cos(a) * 40f,
                -sin(a) * 30f - 8f, 0.35f, 0.35f, 0xFFD9C4A8.toInt().toFloat(), 2f))
        }
    }

    // ── 奖励与生涯结算 ──

    private fun spawnSparkle(x: Float, y: Float) {
        // Five gold particles fly out in all directions with an extra upward push of 26.
        repeat(5) {
            val a = (Math.random() * Math.PI * 2).toFloat()
            particles.add(floatArrayOf(x, y, cos(a) * 34f, sin(a) * 34f - 26f,
                0.4f, 0.4f, Ui.GOLD.toFloat(), 1.7f))
        }
    }

    /**
     * Adds this run's fish to the spendable balance and to the lifetime counter, and counts the
     * run. fishBanked makes it run once, since both the pause HOME button and enterOver call it.
     */
    private fun bankFish() {
        if (fishBanked) return
        fishBanked = true
        Save.fish += fishRun
        Save.addFish(fishRun)
        Save.runs++
        // 结算时再评估一次成就
        Achievements.evaluate(score())
    }

    private var fishBanked = false
    private var coinCombo = 0
    private var coinComboT = 0f

    // ── 暂停/结算 ──

    private fun enterPause() { layoutPause(); mode = MODE_PAUSE }

    /**
     * Records the width, so update re-lays the panel if the view width changes.
     */
    private fun layoutPause() {
        overlayLaidW = view.ww
        buttons.clear()
        val cx = view.ww / 2
        pillButton(cx - 44f, 78f, 88f, 20f, "KEEP ZOOMING", "ui/pill_pink", 9.5f) { resume() }
        pillButton(cx - 44f, 104f, 88f, 20f, "HOME", "ui/pill_brown") {
            bankFish()   // 回家前本局的鱼照样入账
            Audio.music(view.context, "music_menu")
            view.go(MenuScene(view))
        }
        glyphButton(cx - 10f, 130f, 20f,
            { if (Save.musicOn || Save.sfxOn) "ui/gl_sound" else "ui/gl_mute" }) {
            // If either channel is on, both turn off; only when both are off do they turn back on.
            val on = !Save.musicOn && !Save.sfxOn
            Save.musicOn = on
            Save.sfxOn = on
            Audio.applyMusicSetting(view.context)
        }
    }

    /**
     * Pauses only an active run; a dying cat or an open panel is left alone.
     */
    fun autoPause() { if (mode == MODE_PLAY && !dying) enterPause() }

    /**
     * Clearing the buttons and the laid-out width leaves no panel buttons to handle touches.
     */
    private fun resume() { mode = MODE_PLAY; buttons.clear(); overlayLaidW = -1f }

    /**
     * panelT restarts, so the entrance animation and the tap delay start from zero.
     */
    private fun enterOver() {
        panelT = 0f
        val s = score()
        // The best is compared against the value captured when the scene was created, so it is not
        // affected by a best saved later in this scene.
        newBest = s > prevBest
        if (newBest) Save.best = s
        bankFish()
        if (newBest) Audio.play("best", 0.8f)
        layoutOver(); mode = MODE_OVER
    }

    private fun layoutOver() {
        overlayLaidW = view.ww
        buttons.clear()
        val cx = view.ww / 2
        pillButton(cx - 52f, 128f, 70f, 21f, "GO AGAIN!", "ui/pill_pink", 9.5f) {
            view.go(RunScene(view))
        }
        buttons += Button(cx + 22f, 128f, 32f, 21f, { c, b ->
            Ui.pill(c, Assets.img("ui/pill_brown"), b.x, b.y, b.w, b.h)
            Ui.img(c, Assets.img("ui/gl_home"), b.x + b.w / 2f - 6f, b.y + b.h / 2f - 6.5f, 12f, 13f)
        }, { Audio.music(view.context, "music_menu"); view.go(MenuScene(view)) })
    }

    /**
     * Ten distance units make one point.
     */
    private fun score() = (dist / 10f).toInt()

    // ── 绘制 ──

    private fun lerpC(a: Int, b: Int, f: Float): Int {
        // Blends each RGB channel linearly and forces alpha opaque; halfway from 0x00 to 0xFF
        // gives 0x7F.
        val k = f.coerceIn(0f, 1f)
        val r = lerpChannel(a, b, k, 16); val g = lerpChannel(a, b, k, 8); val bl = lerpChannel(a, b, k, 0)
        return 0xFF000000.toInt() or (r shl 16) or (g shl 8) or bl
    }

    /**
     * Extracts one 8-bit channel from each colour by shift and mask, then interpolates, and toInt
     * truncates the result.
     */
    private fun lerpChannel(a: Int, b: Int, f: Float, shift: Int): Int {
        val ca = (a shr shift) and 0xFF; val cb = (b shr shift) and 0xFF
        return (ca + (cb - ca) * f).toInt()
    }

    override fun draw(c: Canvas) {
        val w = view.ww
        // 房间配色：每个房间最后 14% 渐变到下一套
        val zone = (dist / roomLen).toInt(); val frac = (dist % roomLen) / roomLen
        // The palettes cycle every five rooms.
        val cur = pals[zone % pals.size]; val nxt = pals[(zone + 1) % pals.size]
        // Only the last 14% of each 520-long room blends. At dist 1500 the room index is 2, frac
        // is about 0.885 and blend is about 0.18 toward the next palette.
        val blend = ((frac - 0.86f) / 0.14f).coerceIn(0f, 1f)
        val sky = lerpC(cur[0], nxt[0], blend); val wall = lerpC(cur[1], nxt[1], blend)
        val floor = lerpC(cur[2], nxt[2], blend); val dark = lerpC(cur[3], nxt[3], blend)

        c.save()
        // Shake offsets everything up to the HUD; the HUD is drawn after restore, so it stays
        // still.
        if (shake > 0f)
            c.translate(sin(t * 61f) * 2.6f * shake, cos(t * 53f) * 2.2f * shake)

        // 墙面拆两段画，底部一条踢脚线
        Ui.shape.color = sky
        // The rectangles overhang by 4, so shake offsets never show a gap at the edges.
        c.drawRect(-4f, -4f, w + 4f, groundY - 22f, Ui.shape)
        Ui.shape.color = wall
        c.drawRect(-4f, groundY - 22f, w + 4f, groundY + 32f, Ui.shape)
        Ui.shape.color = dark
        c.drawRect(-4f, groundY + 28f, w + 4f, groundY + 32f, Ui.shape)   // 踢脚线
        Ui.shape.color = floor
        c.drawRect(-4f, groundY + 32f, w + 4f, groundY + 66f, Ui.shape)

        // 墙面与远景装饰（视差）
        for (d in wallDecor) Ui.img(c, d.bmp, d.px - dist * d.par, d.y, d.w, d.h)
        for (d in bgDecor) Ui.img(c, d.bmp, d.px - dist * d.par, d.y, d.w, d.h)
        // 地板接缝（每 30px 一条）
        Ui.shape.color = dark and 0x50FFFFFF
        // The seam phase comes from dist, so the seams scroll with the floor; the mask above keeps
        // the colour and sets alpha to 0x50.
        var gx = -(dist % 30f)
        while (gx < w) { c.drawRect(gx, groundY + 32f, gx + 1.4f, groundY + 66f, Ui.shape); gx += 30f }

        // 掉落物
        for (p in pickups) {
            val px = p.x - dist
            // Pickups more than 40 off either edge are not drawn.
            if (px < -40f || px > w + 40f) continue
            when (p.kind) {
                P_FISH -> {
                    val bob = sin(p.animT * 5f) * 2f
                    Ui.img(c, fishBmps[p.variant], px, p.y + bob, 16f, 11f)
                }
                P_FOOD -> {
                    val bob = sin(p.animT * 4f) * 2.4f
                    Ui.img(c, Assets.img("items/catfood"), px, p.y + bob, 24f, 24f)
                }
                P_MOUSE -> {
                    if (mouseBmps.isNotEmpty()) {
                        // Mouse frames run at 10 per second on the pickup's own clock.
                        val idx = ((p.animT * 10).toInt()) % mouseBmps.size
                        // 水平镜像后再画
                        c.save(); c.scale(-1f, 1f, px + 14f, p.y)
                        Ui.img(c, mouseBmps[idx], px, p.y, 28f, 12f)
                        c.restore()
                    }
                }
                P_MAGNET, P_SHIELD, P_NIP -> drawPowerBubble(c, p, px)
            }
        }
        // 障碍
        for (o in obs) {
            val ox = o.x - dist
            // The wider left margin keeps the widest groups drawn while they leave the screen.
            if (ox < -140f || ox > w + 40f) continue
            if (o.kind == K_YARN) {   // 毛线团：绕中心旋转
                // Yarn rotates about its own centre, and save and restore keep the rotation off
                // later draws.
                c.save(); c.rotate(o.rot, ox + o.w / 2f, o.y + o.h / 2f); o.bmp?.let { Ui.img(c, it, ox, o.y, o.w, o.h) }; c.restore()
            } else o.bmp?.let { Ui.img(c, it, ox, o.y, o.w, o.h) }
        }
        // 猫
        drawCat(c)

        // 粒子
        for (p in particles) {
            // Alpha fades with the remaining life, and the colour's RGB is read back from the
            // float slot.
            val a = (p[4] / p[5] * 255).toInt().coerceIn(0, 255)
            Ui.shape.color = a shl 24 or (p[6].toInt() and 0xFFFFFF)
            c.drawCircle(p[0], p[1], p[7], Ui.shape)
        }
        for (f in floats) Ui.text(c, f.s, f.x, f.y, 11f, f.color)

        c.restore()

        drawHud(c)
        AchToast.draw(c, w, 1f / 60f)   // 成就横幅画在 HUD 上层
        // The panels are drawn on top of the frozen world and the HUD.
        when (mode) {
            MODE_PAUSE -> drawPause(c)
            MODE_OVER -> drawOver(c)
        }
        // 引导提示条
        if (tutT > 0f && mode == MODE_PLAY) {
            // The tip stays fully opaque until its last 0.5 s, then fades linearly; the text and
            // the outline share the same alpha.
            val a = (tutT.coerceAtMost(0.5f) * 2f).coerceIn(0f, 1f)
            val col = (a * 255).toInt() shl 24
            Ui.text(c, tutMsg, w / 2, 62f, 15f, col or 0xFFD97A, outline = col or 0x44281B, outlineW = 3f)
        }
    }

    /**
     * Draws a translucent bubble with a highlight and a small icon for each power-up kind.
     */
    private fun drawPowerBubble(c: Canvas, p: Pickup, px: Float) {
        val bob = sin(p.animT * 4f) * 2.6f
        val cx = px + 13f; val cy = p.y + 13f + bob
        val col = when (p.kind) { P_MAGNET -> 0x46FFD97A; P_SHIELD -> 0x46AEE3F5; else -> 0x469BD4A0 }
        Ui.shape.color = col
        c.drawCircle(cx, cy, 13f, Ui.shape)
        Ui.shape.color = 0x66FFFFFF
        c.drawCircle(cx - 5f, cy - 5f, 3f, Ui.shape)   // 高光
        when (p.kind) {
            P_MAGNET -> Ui.img(c, fishBmps[1], cx - 9f, cy - 6f, 18f, 12f)
            P_SHIELD -> Ui.img(c, Assets.img("ui/paw_brown"), cx - 7f, cy - 6f, 14f, 12f)
            else -> Ui.img(c, Assets.img("decor/plant_b"), cx - 4f, cy - 10f, 8f, 19f)
        }
    }

    private fun drawCat(c: Canvas) {
        // While invulnerable, drawing is skipped on alternate 1/11 s intervals, which makes the
        // cat blink.
        if (iTime > 0f && !dying && ((iTime * 11f).toInt() % 2 == 0)) return // 无敌闪烁
        val sliding = slideT > 0f; val grounded = catY >= groundY - 0.5f
        val arr: Array<Bitmap>
        var idx: Int
        // The first matching state wins, in this order: die, hurt, attack, slide, air, run.
        when {
            dying -> { arr = Assets.anim(skinId, "die"); idx = (dieT * 12f).toInt().coerceAtMost(arr.size - 1) }
            hurtT > 0f -> { arr = Assets.anim(skinId, "hurt"); idx = ((0.45f - hurtT) / 0.45f * arr.size).toInt().coerceAtMost(arr.size - 1) }
            attackT > 0f -> { arr = Assets.anim(skinId, "attack"); idx = ((0.4f - attackT) / 0.4f * arr.size).toInt().coerceAtMost(arr.size - 1) }
            sliding -> { arr = Assets.anim(skinId, "sitting"); idx = ((0.55f - slideT) * 10f).toInt().coerceAtMost(arr.size - 1) }
            !grounded -> { arr = Assets.anim(skinId, "jump")
                // The jump frames are spread over 0.78 s of air time, about the length of one
                // ground jump.
                idx = (airT / 0.78f * (arr.size - 1)).toInt().coerceIn(0, arr.size - 1) }
            else -> { arr = Assets.anim(skinId, "run"); idx = (runAnimT * 14f).toInt() % arr.size }
        }
        // 伸缩变换（落地压扁 / 起跳拉长），以脚底中心为轴
        var sx = 1f; var sy = 1f
        // The squash peaks at landing: with k = 1, sy is 0.82 and sx is 1.14, easing back over
        // 0.15 s. A fast rise stretches the cat instead.
        if (squashT > 0f) {
            val k = squashT / 0.15f; sy = 1f - k * 0.18f; sx = 1f + k * 0.14f
        } else if (vy < -140f) {
            sy = 1.08f; sx = 0.94f
        }
        c.save()
        // The transforms pivot on the centre of the feet; the last translate moves the 32x32
        // sprite's top-left corner there.
        c.translate(catX, catY + 32f)
        if (spinT > 0f) {   // 二段跳翻转
            // The spin makes one full turn over its 0.42 s.
            val k = 1f - (spinT / 0.42f)
            c.rotate(k * 360f)
        }
        c.scale(sx, sy)
        c.translate(-16f, -32f)
        Ui.img(c, arr[idx], 0f, 0f, 32f, 32f)
        // 猫薄荷：金色叠色，半透明随脉冲跳
        if (nipT > 0f && !dying) {
            // The tint alpha pulses between 0.1 and 0.6, and in the last 1.2 s of catnip a faster
            // blink multiplies it.
            val pulse = 0.35f + 0.25f * sin(t * 16f)
            val blink = if (nipT < 1.2f) 0.5f + 0.5f * sin(t * 26f) else 1f
            nipPaint.alpha = ((pulse * blink) * 255).toInt().coerceIn(0, 255)
            c.drawBitmap(arr[idx], null, RectF(0f, 0f, 32f, 32f), nipPaint)
        }
        c.restore()
        // 泡泡护盾：猫外一圈淡蓝泡
        if (shieldOn && !dying) {
            // The bubble radius wobbles between 21.6 and 24.4.
            val k = sin(t * 5f) * 1.4f
            shieldPaint.color = 0x2EAEE3F5.toInt()
            shieldPaint.style = Paint.Style.FILL
            c.drawCircle(catX, catY + 15f, k + 23f, shieldPaint)
            shieldPaint.color = 0x8CAEE3F5.toInt()
            shieldPaint.style = Paint.Style.STROKE
            shieldPaint.strokeWidth = 1.6f
            c.drawCircle(catX, catY + 15f, k + 23f, shieldPaint)
        }
    }

    private fun drawHud(c: Canvas) {
        val w = view.ww
        Ui.text(c, "${score()}", 9f, 20f, 17f, Ui.CREAM, Paint.Align.LEFT)
        Ui.img(c, Assets.img("items/fish_1"), 9f, 26f, 15f, 10f)
        Ui.text(c, "$fishRun", 28f, 35f, 10f, Ui.GOLD, Paint.Align.LEFT)
        // 命：三爪
        for (i in 0..2) {
            // Three paw slots; lost lives are drawn at alpha 70, and the shared paint is then set
            // back to 255.
            val px = w - 104f + i * 22f
            if (i < lives) Ui.img(c, Assets.img("ui/paw_brown"), px, 7f, 18f, 15f)
            else { Ui.bmp.alpha = 70; Ui.img(c, Assets.img("ui/paw_brown"), px, 7f, 18f, 15f); Ui.bmp.alpha = 255 }
        }
        Ui.img(c, Assets.img("ui/btn_pause"), w - 30f, 6f, 22f, 22f)
        // 状态道具：剩余时间条，画在中央上缘
        val bx = w / 2f - 36f; var by = 6f
        // The bars stack downward from y 6, 14 apart; the catnip bar moves down only when the
        // magnet bar is shown.
        if (magnetT > 0f) {
            // Each bar is divided by its full duration, so it starts full.
            drawPowerBar(c, bx, by, magnetT / MAG_DUR, Ui.GOLD) { cx, cy ->
                Ui.img(c, fishBmps[1], cx, cy + 1f, 13f, 9f) }
            by += 14f
        }
        if (nipT > 0f) {
            drawPowerBar(c, bx, by, nipT / NIP_DUR, 0xFF9BD4A0.toInt()) { cx, cy ->
                Ui.img(c, Assets.img("decor/plant_b"), cx + 3f, cy - 2f, 6f, 14f) }
        }
        if (shieldOn) {
            Ui.shape.color = 0x66AEE3F5
            c.drawCircle(w - 116f, 32f, 8f, Ui.shape)
            Ui.img(c, Assets.img("ui/paw_brown"), w - 121f, 28f, 10f, 8f)
        }
    }

    private inline fun drawPowerBar(c: Canvas, x: Float, y: Float, k: Float, col: Int,
        icon: (Float, Float) -> Unit) {
        Ui.shape.color = 0x59000000
        c.drawRoundRect(x, y, x + 72f, y + 12f, 6f, 6f, Ui.shape)
        Ui.shape.color = col
        // The fill width is 53 times the clamped fraction.
        c.drawRoundRect(x + 16f, y + 2.5f, x + 16f + 53f * k.coerceIn(0f, 1f), y + 9.5f, 3.5f, 3.5f, Ui.shape)
        icon(x + 2f, y)
    }

    private fun drawPause(c: Canvas) {
        val w = view.ww
        Ui.shape.color = 0x66000000
        c.drawRect(0f, 0f, w, 184f, Ui.shape)
        val pb = Assets.img("ui/panel_blue"); val ph = 104f * pb.height / pb.width
        Ui.img(c, pb, w / 2f - 52f, 20f, 104f, ph)
        Ui.text(c, "PAWS!", w / 2f, 60f, 16f, Ui.BROWN, outlineW = 0f)
        drawButtons(c)    // 画面板按钮
    }

    private fun drawOver(c: Canvas) {
        val w = view.ww
        Ui.shape.color = 0x77000000
        c.drawRect(0f, 0f, w, 184f, Ui.shape)
        // 弹性缩放入场
        val k = 1f - exp(panelT * -6.0).toFloat() * 0.5f * cos(panelT * 9f)
        // The panel scales about its centre with k = 1 - 0.5·e^(-6t)·cos(9t), which starts at 0.5
        // and overshoots 1 before settling there.
        c.save(); c.translate(w / 2f, 92f); c.scale(k, k); c.translate(-w / 2f, -92f)
        val pc = Assets.img("ui/panel_cream"); val ph = 116f * pc.height / pc.width
        Ui.img(c, pc, w / 2f - 58f, 90f - ph / 2f, 116f, ph)
        val py = 90f - ph / 2f
        Ui.text(c, "SCORE", w / 2f, py + 34f, 10f, Ui.BROWN, outlineW = 0f)
        Ui.text(c, "${score()}", w / 2f, py + 56f, 22f, Ui.BROWN, outlineW = 0f)
        if (newBest) {
            val s = 1f + 0.08f * sin(t * 7f)
            Ui.text(c, "NEW BEST!", w / 2f, py + 70f, 11f * s, Ui.GOLD)
        } else Ui.text(c, "BEST ${Save.best}", w / 2f, py + 70f, 9f, Ui.BROWN, outlineW = 0f)
        // 本局鱼逐帧加
        val earned = ((panelT / 0.8f).coerceAtMost(1f) * fishRun).toInt()
        // Centring uses the width of the final fish count, so the row does not shift while the
        // count rises from 0 over 0.8 s.
        val fx = w / 2f - (Ui.textWidth("+$fishRun", 12f) + 20f) / 2f
        Ui.img(c, Assets.img("items/fish_1"), fx, py + 78f, 18f, 12f)
        Ui.text(c, "+$earned", fx + 22f, py + 88f, 12f, Ui.BROWN, Paint.Align.LEFT, outlineW = 0f)
        c.restore()
        // 按钮等面板停稳再点
        if (panelT > 0.25f) drawButtons(c)
    }

    /**
     * Back pauses during play (ignored while dying), resumes from pause and leaves for the menu
     * from game over; it always returns true.
     */
    override fun back(): Boolean {
        when (mode) {
            MODE_PLAY -> if (!dying) enterPause()
            MODE_PAUSE -> resume()
            MODE_OVER -> { Audio.music(view.context, "music_menu"); view.go(MenuScene(view)) }
        }
        return true
    }
}
