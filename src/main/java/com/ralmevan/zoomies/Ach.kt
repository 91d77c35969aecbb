/*
 * One achievement: a stat getter checked against a numeric target.
 */
package com.ralmevan.zoomies

class Ach(val id: String, val name: String, val desc: String,
          val target: Int, val current: () -> Int)
