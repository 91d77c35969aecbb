package com.ralmevan.zoomies

import android.graphics.Bitmap

/** Background prop sprite with a parallax factor. */
private class Decor(var px: Float, val y: Float, val bmp: Bitmap, val par: Float, val w: Float, val h: Float)
