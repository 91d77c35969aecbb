/*
 * Plain data for one shop skin: its id, display name, fish cost and a frames map keyed by name.
 */
package com.ralmevan.zoomies

class Skin(
    val id: String,
    val name: String,
    val cost: Int,
    val frames: Map<String, Int>
)
