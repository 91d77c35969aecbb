package com.ralmevan.zoomies

/** Floating text popup; in screen space when screen is true, otherwise in world space. */
private class FloatText(var x: Float, var y: Float, val s: String, val color: Int, val screen: Boolean = false) { var life = 1f }
