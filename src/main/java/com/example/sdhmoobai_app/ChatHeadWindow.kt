/*
 * Manages three overlay windows added through one WindowManager: the draggable head, a close
 * target shown only during a drag, and a short-lived text preview beside the head. The head's x
 * and y are pixel offsets inside area(), the usable size. Between drags its place is kept as an
 * edge (right) plus a height fraction (ratio), and place() turns these back into pixels. show
 * attaches the head on its first call and afterwards only rebinds its content, while hide detaches
 * all three windows. The inner Drag listener turns touches into moves, pulls the head toward the
 * close target, and on release clears the heads, snaps to an edge or clicks. Every WindowManager
 * call catches RuntimeException, and the attached flags change only when an add or remove has
 * happened.
 */
package com.example.sdhmoobai_app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.StyleSpan
import android.view.Display
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowInsets
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.hypot

/// The floating chat head overlay, plus its drag-to-dismiss close target and a
/// transient message preview next to it.
///
/// The head can be dragged anywhere; on release it snaps to the nearer
/// horizontal edge, with y kept as a ratio of the usable height so it keeps
/// roughly the same relative position when the screen size changes.
internal class ChatHeadWindow(private val app: Context) {

  /**
   * All three windows use this type: TYPE_APPLICATION_OVERLAY from API 26, and the deprecated
   * TYPE_PHONE below that.
   */
  private val windowType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
  else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE

  // From API 30 the overlay windows are added through a window context bound
  // to the default display; below that the given context is used directly.
  private val context: Context = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
    val display = (app.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
      .getDisplay(Display.DEFAULT_DISPLAY)
    app.createDisplayContext(display).createWindowContext(windowType, null)
  } else {
    app
  }

  /**
   * Taken from context, so on API 30+ it is the window context's manager.
   */
  private val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
  private val density = app.resources.displayMetrics.density
  /**
   * Side of the square head in pixels, for example 68 × 2.75 = 187.
   */
  private val size = dp(68)

  /**
   * FLAG_NOT_FOCUSABLE leaves key focus with the app underneath while the head still gets touches,
   * and TOP|LEFT gravity makes x and y offsets from the top-left corner.
   */
  private val params = WindowManager.LayoutParams(size, size, windowType,
    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
    PixelFormat.TRANSLUCENT,
  ).apply { gravity = Gravity.TOP or Gravity.LEFT }

  // Edge the head sits on and its y as a fraction of the usable height.
  private var right = true
  /**
   * With maxY 1500 the default ratio places the head at y = 420.
   */
  private var ratio = 0.28f

  /**
   * When HeadView invokes this callback the head is placed again, but only while it is attached.
   */
  private val view = HeadView(context, density) { if (attached) place() }.also {
    it.contentDescription = "Bóng chat"
  }

  private val closeView = CloseView(context, density)
  /**
   * FLAG_NOT_TOUCHABLE lets the whole drag gesture keep going to the head, and the close target
   * sits 36dp above the bottom, centred.
   */
  private val closeParams = WindowManager.LayoutParams(dp(84), dp(84), windowType,
    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
    PixelFormat.TRANSLUCENT,
  ).apply { gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL; y = dp(36) }

  init {
    // Drag consumes every event, so the click listener runs only through the performClick it makes
    // on a tap.
    view.setOnTouchListener(Drag())
    view.setOnClickListener { openChat() }
  }

  /**
   * Every add, update and remove checks these flags, so the WindowManager is never asked to update
   * or remove a view it does not hold.
   */
  private var attached = false
  private var closeAttached = false

  /**
   * Truncates: 68 at density 2.625 is 178.5, which becomes 178.
   */
  private fun dp(v: Int) = (v * density).toInt()

  private fun area(): Point {
    // On API 30+ the bounds lose the system-bar and cutout insets even when the bars are hidden.
    // Older versions subtract a fixed 24dp from the height only.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val m = wm.currentWindowMetrics
      val insets = m.windowInsets.getInsetsIgnoringVisibility(
        WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
      return Point(m.bounds.width() - insets.left - insets.right,
                   m.bounds.height() - insets.top - insets.bottom)
    }
    val dm = context.resources.displayMetrics
    return Point(dm.widthPixels, dm.heightPixels - dp(24))
  }

  /**
   * The range is clamped at 0 when the area is smaller than the head. With width 1080 and size
   * 187, maxX is 893.
   */
  private fun maxX() = (area().x - size).coerceAtLeast(0)
  private fun maxY() = (area().y - size).coerceAtLeast(0)

  private var snapping: ValueAnimator? = null

  private fun place() {
    // The running snap is cancelled first, or its next frame would overwrite the x set here.
    snapping?.cancel()
    params.x = if (right) maxX() else 0
    params.y = (maxY() * ratio).toInt()
    update()
  }

  private fun update() {
    if (!attached) return
    // Errors from updateViewLayout are swallowed, so animator and touch callbacks never throw.
    try { wm.updateViewLayout(view, params) } catch (_: RuntimeException) {}
  }

  fun show(head: ChatHeads.Head, behind: ChatHeads.Head?, unread: Int) {
    // Binds every time, so calling show again refreshes a visible head without adding it twice.
    view.bind(head, behind, unread)
    if (!attached) {
      params.x = if (right) maxX() else 0
      params.y = (maxY() * ratio).toInt()
      // If addView fails, attached stays false and the pop animation is skipped, so the next show
      // tries again.
      try { wm.addView(view, params); attached = true } catch (_: RuntimeException) { return }
      // Scale-in pop when the head first appears.
      view.scaleX = 0f; view.scaleY = 0f
      view.animate().scaleX(1f).scaleY(1f)
        .setDuration(320).setInterpolator(OvershootInterpolator(1.4f)).start()
    }
  }

  fun hide() {
    snapping?.cancel()
    removePreview(); removeClose()
    // right and ratio are left untouched, so the next show brings the head back at the same spot.
    if (attached) { attached = false; try { wm.removeViewImmediate(view) } catch (_: RuntimeException) {} }
  }

  private var previewView: TextView? = null
  private val handler = Handler(Looper.getMainLooper())
  /**
   * A single Runnable instance lets removeCallbacks cancel the pending auto-hide.
   */
  private val hidePreview = Runnable { removePreview() }

  /// Opens the chat panel; used by both the head and the preview.
  private fun openChat() {
    removePreview()
    ChatHeads.open(app)
  }

  /// Shows the message preview next to the head. Ignored while the close
  /// target is up.
  fun preview(head: ChatHeads.Head) {
    removePreview()
    // Any old preview is removed before this check, so empty text still clears it.
    if (!attached || closeAttached || head.text.isEmpty()) return
    val dark = context.resources.configuration.uiMode and
      android.content.res.Configuration.UI_MODE_NIGHT_MASK ==
      android.content.res.Configuration.UI_MODE_NIGHT_YES
    val tv = TextView(context).apply {
      val name = SpannableStringBuilder(head.peer)
      name.setSpan(StyleSpan(Typeface.BOLD), 0, name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
      text = name.append("\n").append(head.text)
      textSize = 14f
      maxLines = 3
      ellipsize = TextUtils.TruncateAt.END
      // Capped at 250dp and at the width left beside the head minus 16dp. At density 2.75 with
      // width 1080 that is min(687, 1080 − 187 − 44 = 849) = 687.
      maxWidth = minOf(dp(250), area().x - size - dp(16))
      setPadding(dp(14), dp(9), dp(14), dp(10))
      setTextColor(if (dark) Color.WHITE else Color.rgb(15, 23, 42))
      background = GradientDrawable().apply {
        cornerRadius = dp(20).toFloat()
        setColor(if (dark) Color.rgb(32, 44, 62) else Color.WHITE)
        setStroke(1, if (dark) 0x33ffffff else 0x1f0b1b3a)
      }
      setOnClickListener { openChat() }
    }
    // Placed beside the head, on the side it currently sits on.
    val pp = WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.WRAP_CONTENT, params.type,
      // Clickable so a tap opens the chat.
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
      PixelFormat.TRANSLUCENT,
    ).apply {
      // With RIGHT gravity x counts from the right edge, so x = size keeps the preview clear of
      // the head on whichever edge it sits.
      gravity = Gravity.TOP or (if (right) Gravity.RIGHT else Gravity.LEFT)
      x = size
      y = params.y + dp(6)
    }
    // If the add fails, previewView stays null and no auto-hide is scheduled.
    try { wm.addView(tv, pp) } catch (_: RuntimeException) { return }
    previewView = tv
    tv.alpha = 0f
    tv.animate().alpha(1f).setDuration(200).start()
    // Hides itself after 4.5 seconds unless removePreview runs first and cancels this.
    handler.postDelayed(hidePreview, 4500)
  }

  private fun removePreview() {
    handler.removeCallbacks(hidePreview)
    // The field is nulled before removal, so a second call finds nothing to remove.
    previewView?.let { previewView = null; try { wm.removeViewImmediate(it) } catch (_: RuntimeException) {} }
  }

  private fun showClose() {
    if (closeAttached) return
    try { wm.addView(closeView, closeParams); closeAttached = true } catch (_: RuntimeException) { return }
    // Clears any highlight left from the previous drag.
    closeView.setActive(false)
    closeView.alpha = 0f
    closeView.animate().alpha(1f).setDuration(160).start()
  }

  private fun removeClose() {
    if (!closeAttached) return
    closeAttached = false
    try { wm.removeViewImmediate(closeView) } catch (_: RuntimeException) {}
  }

  /**
   * velocityHint is the x step of the last move. At density 2.75 the threshold is 38px, so a step
   * of +50 snaps right even from the left half. A step of 10 with mid 400 on width 1080 goes left,
   * because 400 < 540.
   */
  private fun snap(velocityHint: Float) {
    val mid = params.x + size / 2
    right = when {
      abs(velocityHint) > dp(14) -> velocityHint > 0   // finger still moving → commit that direction
      else -> mid > area().x / 2
    }
    params.y = params.y.coerceIn(0, maxY())
    // Recomputed from the clamped y: y 600 with maxY 1500 gives 0.4, and maxY 0 gives 0.
    ratio = if (maxY() > 0) params.y.toFloat() / maxY() else 0f
    animateTo(if (right) maxX() else 0)
  }

  private fun animateTo(targetX: Int) {
    // Stored in snapping so that a new touch, place or hide cancels it. Each frame writes x and
    // calls update, which does nothing once the head is detached.
    val a = ValueAnimator.ofInt(params.x, targetX).setDuration(280)
    a.interpolator = DecelerateInterpolator(2f)
    a.addUpdateListener { params.x = it.animatedValue as Int; update() }
    a.start()
    snapping = a
  }

  private inner class Drag : View.OnTouchListener {
    private var startX = 0; private var startY = 0
    private var downX = 0f; private var downY = 0f
    private var lastX = 0f; private var lastStep = 0f
    /**
     * A touch counts as a drag only after moving farther than this from the down point.
     */
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var dragging = false
    private var offsetX = 0; private var offsetY = 0
    private var overClose = false

    override fun onTouch(v: View, e: MotionEvent): Boolean {
      when (e.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
          snapping?.cancel()
          downX = e.rawX; downY = e.rawY; lastX = e.rawX; lastStep = 0f
          startX = params.x; startY = params.y
          // Offset between the layout position and the view's actual position
          // on screen, used to compare against the close target's screen position.
          val loc = IntArray(2); view.getLocationOnScreen(loc)
          // Turns params coordinates into screen coordinates, so magnet can compare them with the
          // close target's on-screen location.
          offsetX = loc[0] - params.x; offsetY = loc[1] - params.y
          dragging = false; overClose = false
          view.animate().scaleX(0.92f).scaleY(0.92f).setDuration(90).start()
        }
        MotionEvent.ACTION_MOVE -> {
          val dx = e.rawX - downX; val dy = e.rawY - downY
          // The first move past slop starts the drag, removing the preview and showing the close
          // target. A touch that stays within slop never moves the head.
          if (!dragging && hypot(dx, dy) > slop) { dragging = true; removePreview(); showClose() }
          if (dragging) {
            // Holds only the last move's x delta, which becomes snap's direction hint.
            lastStep = e.rawX - lastX; lastX = e.rawX
            // Start position plus total finger travel, clamped to the area. magnet may then
            // override it.
            params.x = (startX + dx).toInt().coerceIn(0, maxX())
            params.y = (startY + dy).toInt().coerceIn(0, maxY())
            magnet()
            update()
          }
        }
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
          view.animate().scaleX(1f).scaleY(1f).setDuration(160).start()
          removeClose()
          when {
            // A drop on the target counts only on UP, so a CANCEL over it just snaps. The edge and
            // ratio reset, so the next head starts at the default spot.
            dragging && overClose && e.actionMasked == MotionEvent.ACTION_UP -> {
              right = true; ratio = 0.28f; ChatHeads.clear()
            }
            // A drag that didn't end on the close target snaps to an edge.
            dragging -> snap(lastStep)
            // A tap opens the chat; a cancelled tap just re-snaps.
            e.actionMasked == MotionEvent.ACTION_UP -> view.performClick()
            else -> snap(0f)
          }
        }
      }
      // Always true, so the whole gesture keeps coming here and the view's own click detection
      // never runs.
      return true
    }

    /// Inside the magnet radius the head is pulled onto the close target's
    /// center; outside it follows the finger.
    private fun magnet() {
      // Width 0 means the close target has not been laid out yet, so its location is not read.
      if (!closeAttached || closeView.width == 0) return
      val loc = IntArray(2); closeView.getLocationOnScreen(loc)
      val cx = loc[0] + closeView.width / 2
      val cy = loc[1] + closeView.height / 2
      val bubbleCx = params.x + offsetX + size / 2
      val bubbleCy = params.y + offsetY + size / 2
      // A 72dp radius between centres, which is 198px at density 2.75.
      val near = hypot((cx - bubbleCx).toFloat(), (cy - bubbleCy).toFloat()) < dp(72)
      if (near != overClose) {
        // Haptic feedback fires only when the head enters the radius, not on every move or when it
        // leaves.
        overClose = near; closeView.setActive(near)
        if (near) view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
      }
      if (near) {
        // Centres the head on the target using the saved offset. This runs after the move's clamp,
        // so the pulled position is not clamped again.
        params.x = cx - offsetX - size / 2
        params.y = cy - offsetY - size / 2
      }
    }
  }
}
