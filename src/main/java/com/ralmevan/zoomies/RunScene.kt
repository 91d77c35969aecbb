package com.ralmevan.zoomies

/**
 * Power-up kind ids, 0 to 5.
 */
private const val P_FISH = 0
private const val P_FOOD = 1
private const val P_MOUSE = 2
private const val P_MAGNET = 3
private const val P_SHIELD = 4
private const val P_NIP = 5

/**
 * Must equal Room.FLOOR so the run lines up with the drawn floor.
 */
private const val FLOOR = 150f
private const val CAT_X = 54f
/**
 * Negative is upward. Apex height is 335² / (2 * 900) ≈ 62 px.
 */
private const val JUMP_V = -335f
private const val DJUMP_V = -300f
private const val GRAV = 900f
private const val FASTFALL = 560f
private const val MAG_DUR = 8f
private const val NIP_DUR = 5.5f
// obstacle kinds
private const val K_SOLID = 0
private const val K_SHELF = 1
private const val K_YARN = 2
