/*
 * Keeps scores, currency, settings, lifetime counters, earned achievement ids and unlocked skin
 * ids in one SharedPreferences file. init must run before any property is used, because prefs is
 * lateinit. Each setter writes through with its own apply, and each getter reads the preferences
 * directly rather than a cached copy.
 */
package com.ralmevan.zoomies

import android.content.Context
import android.content.SharedPreferences

object Save {
    private lateinit var prefs: SharedPreferences
    fun init(ctx: Context) { prefs = ctx.getSharedPreferences("zoomies", Context.MODE_PRIVATE) }

    var best: Int get() = prefs.getInt("best", 0); set(v) = prefs.edit().putInt("best", v).apply()
    var fish: Int get() = prefs.getInt("fish", 0); set(v) = prefs.edit().putInt("fish", v).apply()
    var selectedSkin: String get() = prefs.getString("skin", "black")!!; set(v) = prefs.edit().putString("skin", v).apply()
    var muted: Boolean get() = prefs.getBoolean("muted", false); set(v) = prefs.edit().putBoolean("muted", v).apply()
    var runs: Int get() = prefs.getInt("runs", 0); set(v) = prefs.edit().putInt("runs", v).apply()
    var slideTipDone: Boolean get() = prefs.getBoolean("tip_slide", false); set(v) = prefs.edit().putBoolean("tip_slide", v).apply()
    var doubleTipDone: Boolean get() = prefs.getBoolean("tip_double", false); set(v) = prefs.edit().putBoolean("tip_double", v).apply()
    /**
     * Until musicOn or sfxOn is written, each defaults to the opposite of the older muted flag;
     * once written, muted no longer affects it.
     */
    var musicOn: Boolean
        get() = prefs.getBoolean("musicOn", !prefs.getBoolean("muted", false))
        set(v) = prefs.edit().putBoolean("musicOn", v).apply()
    var sfxOn: Boolean
        get() = prefs.getBoolean("sfxOn", !prefs.getBoolean("muted", false))
        set(v) = prefs.edit().putBoolean("sfxOn", v).apply()
    var vibeOn: Boolean get() = prefs.getBoolean("vibeOn", true); set(v) = prefs.edit().putBoolean("vibeOn", v).apply()

    // ---- Lifetime counters for achievements
    private fun counter(key: String): Int = prefs.getInt(key, 0)
    /**
     * Reads and then writes the stored value, so adding 3 to a stored 5 saves 8.
     */
    private fun bump(key: String, by: Int) = prefs.edit().putInt(key, counter(key) + by).apply()
    val totalFish: Int get() = counter("c_fish")
    val mice: Int get() = counter("c_mice")
    val foods: Int get() = counter("c_food")
    val smashes: Int get() = counter("c_smash")
    val pops: Int get() = counter("c_pop")
    val deaths: Int get() = counter("c_death")
    fun addFish(n: Int) = bump("c_fish", n)
    fun addMouse() = bump("c_mice", 1)
    fun addFood() = bump("c_food", 1)
    fun addSmash(n: Int) = bump("c_smash", n)
    fun addPop() = bump("c_pop", 1)
    fun addDeath() = bump("c_death", 1)

    // ---- Achievements (PAWS)
    fun earnedSet(): Set<String> = prefs.getStringSet("ach", emptySet())!!
    fun isEarned(id: String) = earnedSet().contains(id)
    fun earn(id: String) {
        // The set from getStringSet is copied before adding, and the new set is stored; unlock
        // follows the same pattern.
        val s = earnedSet().toMutableSet(); s.add(id)
        prefs.edit().putStringSet("ach", s).apply()
    }

    // ---- Settings: nuke everything
    fun resetAll() { prefs.edit().clear().apply() }

    /**
     * When no unlocked set is stored, only "black" counts as unlocked, matching the default skin.
     */
    fun unlocked(): MutableSet<String> = prefs.getStringSet("unlocked", setOf("black"))!!.toMutableSet()
    fun unlock(id: String) {
        val s = unlocked(); s.add(id); prefs.edit().putStringSet("unlocked", s).apply()
    }
    fun isUnlocked(id: String): Boolean = unlocked().contains(id)
}
