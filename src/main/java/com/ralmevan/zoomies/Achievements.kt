/*
 * Holds the fixed achievement table and compares each entry's live stat with its target. evaluate
 * awards unearned entries through Save and announces each new one with a banner and a sound.
 * earnedCount reports progress for display.
 */
package com.ralmevan.zoomies

object Achievements {
    /**
     * Built lazily; each lambda reads Save when it is called, so the values are always current.
     */
    val all: List<Ach> by lazy { listOf(
        Ach("first",      "First Zoomies",  "Finish a run",                 1)    { Save.runs },
        Ach("score100",   "Zoomer",          "Score 100 in one run",         100)  { Save.best },
        Ach("score500",   "Mega Zoomer",     "Score 500 in one run",         500)  { Save.best },
        Ach("score1000",  "Ultra Zoomer",    "Score 1000 in one run",        1000) { Save.best },
        Ach("fish100",    "Fish Fancier",    "Bank 100 fish, lifetime",      100)  { Save.totalFish },
        Ach("fish1000",   "Fish Tycoon",     "Bank 1000 fish, lifetime",     1000) { Save.totalFish },
        Ach("mice10",     "Mouse Hunter",    "Catch 10 mice",                10)   { Save.mice },
        Ach("food5",      "Snack Attack",    "Grab 5 boxes of cat food",     5)    { Save.foods },
        Ach("smash25",    "Bulldozer",       "Smash 25 things on catnip",    25)   { Save.smashes },
        Ach("pop5",       "Bubble Trouble",  "Use up 5 bubbles",             5)    { Save.pops },
        Ach("cats5",      "Cat Collector",   "Unlock 5 cats",                5)    { Save.unlocked().size },
        Ach("cats11",     "Crazy Cat Person","Unlock every cat",             11)   { Save.unlocked().size },
    ) }

    // Score achievements also count the live score of the current run.
    fun evaluate(liveScore: Int = 0) {
        for (a in all) {
            // Skipping earned entries means the toast and sound fire once per achievement.
            if (Save.isEarned(a.id)) continue
            // Saved best may lag the run in progress, so a score achievement can be earned
            // mid-run: best 80 with live score 120 gives 120, which meets the target of 100.
            val cur = if (a.id.startsWith("score")) maxOf(a.current(), liveScore) else a.current()
            if (cur >= a.target) {
                Save.earn(a.id)
                AchToast.push(a.name)
                Audio.play("best", 0.7f)
            }
        }
    }

    /**
     * Counts only entries whose id Save marks as earned.
     */
    fun earnedCount(): Int = all.count { Save.isEarned(it.id) }
}
