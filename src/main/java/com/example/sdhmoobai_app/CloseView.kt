/*
 * The round close target that ChatHeadWindow shows while the head is dragged: an × on a dark
 * circle. setActive(true) marks it red and larger while the head is over it.
 */
package com.example.sdhmoobai_app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

internal class CloseView(context: Context, private val density: Float) : View(context) {

  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

  fun setActive(active: Boolean) {
    isActivated = active
    scaleX = if (active) 1.2f else 1f
    scaleY = scaleX
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    val c = width / 2f
    // Drawn at 0.8 of the view, so the 1.2 scale of the active state still fits the window.
    val r = c * 0.8f
    paint.style = Paint.Style.FILL
    paint.color = if (isActivated) Color.rgb(220, 38, 38) else Color.rgb(51, 65, 85)
    canvas.drawCircle(c, c, r, paint)
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 3 * density
    paint.color = Color.WHITE
    val d = r * 0.35f
    canvas.drawLine(c - d, c - d, c + d, c + d, paint)
    canvas.drawLine(c - d, c + d, c + d, c - d, paint)
  }
}
