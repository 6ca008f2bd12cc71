/*
 * The chat head that ChatHeadWindow shows: the newest head's avatar as a circle, or without one a
 * coloured circle with the peer's first letter; the head behind it peeking out, smaller; and a badge
 * with the total unread when it is above 0. A configuration change calls onConfig, so the window
 * places the head again.
 */
package com.example.sdhmoobai_app

import android.content.Context
import android.content.res.Configuration
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View

internal class HeadView(
  context: Context,
  private val density: Float,
  private val onConfig: () -> Unit,
) : View(context) {

  var head: ChatHeads.Head? = null
    private set
  var behind: ChatHeads.Head? = null
    private set
  var unread = 0
    private set

  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

  fun bind(head: ChatHeads.Head, behind: ChatHeads.Head?, unread: Int) {
    this.head = head
    this.behind = behind
    this.unread = unread
    invalidate()
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    onConfig()
  }

  override fun onDraw(canvas: Canvas) {
    val s = minOf(width, height).toFloat()
    behind?.let { circle(canvas, it, s * 0.3f, s * 0.3f, s * 0.27f, Color.rgb(100, 116, 139)) }
    head?.let {
      // A white ring keeps the front head apart from the one behind it.
      paint.color = Color.WHITE
      canvas.drawCircle(s * 0.55f, s * 0.55f, s * 0.42f + 2 * density, paint)
      circle(canvas, it, s * 0.55f, s * 0.55f, s * 0.42f, Color.rgb(37, 99, 235))
    }
    if (unread > 0) {
      paint.color = Color.rgb(220, 38, 38)
      canvas.drawCircle(s * 0.82f, s * 0.18f, s * 0.17f, paint)
      paint.color = Color.WHITE
      text(canvas, if (unread > 99) "99+" else unread.toString(), s * 0.82f, s * 0.18f, s * 0.17f)
    }
  }

  private fun circle(canvas: Canvas, head: ChatHeads.Head, cx: Float, cy: Float, r: Float, colour: Int) {
    val avatar = head.avatar
    if (avatar == null) {
      paint.color = colour
      canvas.drawCircle(cx, cy, r, paint)
      paint.color = Color.WHITE
      text(canvas, head.peer.take(1).uppercase(), cx, cy, r)
      return
    }
    paint.shader = BitmapShader(avatar, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
      setLocalMatrix(Matrix().apply {
        setRectToRect(RectF(0f, 0f, avatar.width.toFloat(), avatar.height.toFloat()),
          RectF(cx - r, cy - r, cx + r, cy + r), Matrix.ScaleToFit.FILL)
      })
    }
    canvas.drawCircle(cx, cy, r, paint)
    paint.shader = null
  }

  private fun text(canvas: Canvas, value: String, cx: Float, cy: Float, r: Float) {
    paint.textSize = r
    canvas.drawText(value, cx, cy - (paint.ascent() + paint.descent()) / 2, paint)
  }
}
