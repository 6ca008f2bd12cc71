/*
 * Robolectric tests of the overlay's touch handling. setUp delivers messages from "older" and then
 * "newer" and keeps the one HeadView window. Touches go straight to that view, and the main looper
 * runs after each one. The position is read from the view's WindowManager.LayoutParams, and settle
 * advances the clock 400 ms so that a snap has ended before the position is checked.
 */
package com.example.sdhmoobai_app

import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatHeadWindowTest {
  private lateinit var head: HeadView
  private val params get() = head.layoutParams as WindowManager.LayoutParams

  /** A head for each sender, the last in front. */
  @Before fun setUp() {
    App.reset()
    val name = "me" + System.nanoTime()
    App.signIn(App.login(name), name)
    for (from in listOf("older", "newer")) App.push(App.send(App.login(from), name, "hi"), name)
    head = App.windows().filterIsInstance<HeadView>().single()
  }

  private fun touch(action: Int, x: Int, y: Int) {
    head.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x.toFloat(), y.toFloat(), 0))
    App.idle()
  }

  private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))

  @Test fun dragFollowsFingerAndSnapsToASide() {
    // The area is 320x470 and the head 68: x runs to 252, y to 402; it starts right at 0.28.
    assertEquals(252 to 112, params.x to params.y)
    touch(MotionEvent.ACTION_DOWN, 280, 140)
    touch(MotionEvent.ACTION_MOVE, 200, 150)
    touch(MotionEvent.ACTION_MOVE, 100, 300)
    // Each move shifts the head by the finger's travel from the down point: 252 + (100 − 280) = 72
    // and 112 + (300 − 140) = 272.
    assertEquals(72 to 272, params.x to params.y)
    touch(MotionEvent.ACTION_MOVE, 100, 900)
    // Here y would be 112 + 760 = 872, which is held at the bottom limit 402.
    assertEquals(72 to 402, params.x to params.y)
    touch(MotionEvent.ACTION_MOVE, 95, 201)
    touch(MotionEvent.ACTION_UP, 95, 201)
    settle()
    // At release x is 252 − 185 = 67, so the centre is at 67 + 34 = 101, in the left half of 320.
    // The head snaps to 0 and keeps y 173.
    assertEquals(0 to 173, params.x to params.y)
    // Released while still moving right, from the left half: it goes right.
    touch(MotionEvent.ACTION_DOWN, 20, 201)
    touch(MotionEvent.ACTION_MOVE, 40, 201)
    touch(MotionEvent.ACTION_MOVE, 80, 201)
    touch(MotionEvent.ACTION_UP, 80, 201)
    settle()
    assertEquals(252 to 173, params.x to params.y)
    // A new configuration places it again at its side and height.
    RuntimeEnvironment.setQualifiers("w470dp-h320dp")
    head.dispatchConfigurationChanged(App.context.resources.configuration)
    // The area is now 470x320, so the right edge is 470 − 68 = 402. The height keeps its share:
    // 173 / 402 ≈ 0.43 of 252 gives about 108.
    assertEquals(402 to 108, params.x to params.y)
  }

  private fun closeTarget() = App.windows().filterIsInstance<CloseView>().single()

  /** Drags the head onto the close target: the finger moves as far as the two centres are apart. */
  private fun dragOntoClose() {
    touch(MotionEvent.ACTION_DOWN, 280, 140)
    // The close target is looked up only after a first move; the drag must have shown it by then,
    // or single() throws.
    touch(MotionEvent.ACTION_MOVE, 260, 160)
    val close = IntArray(2).also { closeTarget().getLocationOnScreen(it) }
    val at = IntArray(2).also { head.getLocationOnScreen(it) }
    val dx = close[0] + closeTarget().width / 2 - (at[0] + head.width / 2)
    val dy = close[1] + closeTarget().height / 2 - (at[1] + head.height / 2)
    // The extra 10 px puts the head over the target without its centre sitting exactly on the
    // target's.
    touch(MotionEvent.ACTION_MOVE, 260 + dx + 10, 160 + dy + 10)
  }

  @Test fun droppingOnTheCloseTargetClearsEveryHeadAndThePanel() {
    ChatHeads.open(App.context)
    val controller = Robolectric.buildActivity(ChatBubbleActivity::class.java).create()
    dragOntoClose()
    assertTrue(closeTarget().isActivated)
    assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(head).lastHapticFeedbackPerformed())
    // The up event carries 0,0, so the close must follow from where the last move left the head,
    // not from the up event's coordinates.
    touch(MotionEvent.ACTION_UP, 0, 0)
    assertEquals(emptyList<Any>(), ChatHeads.state()["heads"])
    assertEquals(emptyList<View>(), App.windows().filter { it is HeadView || it is CloseView })
    assertTrue(controller.get().isFinishing)
    controller.destroy()
  }

  @Test fun aCancelledDragOverTheCloseTargetOnlySnaps() {
    dragOntoClose()
    touch(MotionEvent.ACTION_CANCEL, 0, 0)
    settle()
    assertEquals(2, (ChatHeads.state()["heads"] as List<*>).size)
    assertEquals(listOf(head), App.windows().filter { it is HeadView || it is CloseView })
  }

  @Test fun tapOnThePreviewOrTheHeadOpensThePanelOnTheNewestHead() {
    // The preview is a window of its own; a tap on it removes it and starts the panel.
    App.windows().filterIsInstance<TextView>().single().performClick()
    assertEquals(listOf(head), App.windows())
    assertEquals(ChatBubbleActivity::class.java.name, shadowOf(App.context).nextStartedActivity.component?.className)
    touch(MotionEvent.ACTION_DOWN, 280, 140)
    // One pixel of travel between down and up still counts as a tap.
    touch(MotionEvent.ACTION_UP, 281, 141)
    assertEquals(ChatBubbleActivity::class.java.name, shadowOf(App.context).nextStartedActivity.component?.className)
    assertEquals("newer", ChatHeads.selected?.peer)
    // Opening selects the front head, "newer", which was pushed last, and clears its unread count.
    assertEquals(0, ChatHeads.selected?.unread)
  }
}
