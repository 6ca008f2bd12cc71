/*
 * Robolectric tests of the chat panel, ChatBubbleActivity, and its method channel. setUp gives a
 * fresh recipient heads from "first" and then "second". Each test builds the panel from the intent
 * that ChatHeads.open starts. It then acts as the panel's Dart side through the engine's
 * messenger: call invokes a panel method and returns its result, and sent holds what the native
 * side sent to Dart, newest last.
 */
package com.example.sdhmoobai_app

import android.content.Intent
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatBubbleActivityTest {
  private val channel = ChatBubbleActivity.CHANNEL
  /**
   * A new name each run matters because the server keys a conversation by its two users, so a
   * reused name would bring back earlier tests' messages.
   */
  private val name = "me" + System.nanoTime()
  private lateinit var ids: List<String>

  /** Heads from "first" and "second", the second in front. */
  @Before fun setUp() {
    App.reset()
    App.signIn(App.login(name), name)
    // The recipient has to be logged in first: the server answers 404 for a message to an unknown
    // user, and getString("id") then throws.
    ids = listOf("first", "second").map { App.send(App.login(it), name, "hi") }
    ids.forEach { App.push(it, name) }
  }

  /** The intent that ChatHeads.open starts. */
  private fun openIntent(): Intent {
    ChatHeads.open(App.context)
    // nextStartedActivity takes one intent off Robolectric's queue of started activities.
    return shadowOf(App.context).nextStartedActivity
  }

  private fun openPanel() = Robolectric.buildActivity(ChatBubbleActivity::class.java, openIntent())

  private fun BinaryMessenger.lastSent(): MethodCall = sent.last().second

  /**
   * Right after setUp this gives [ids[1], ids[0]].
   */
  private fun order(state: Any?) = ((state as Map<*, *>)["heads"] as List<*>).map { (it as Map<*, *>)["id"] }

  /**
   * Without the open intent the panel must finish during setup and never become current.
   */
  @Test fun withNoSelectedChatThePanelClosesAtOnce() {
    val panel = Robolectric.buildActivity(ChatBubbleActivity::class.java).setup().get()
    assertTrue(panel.isFinishing)
    assertNull(ChatBubbleActivity.current)
  }

  @Test fun panelChannelDrivesTheHeads() {
    val controller = openPanel().setup()
    val panel = controller.get()
    val dart = panel.flutterEngine!!.dartExecutor.binaryMessenger
    assertEquals("bubbleMain", panel.flutterEngine!!.entrypoint)
    // Visible: the overlay hides and the state is pushed.
    assertEquals(emptyList<Any>(), App.windows().filterIsInstance<HeadView>())
    assertEquals("state", dart.lastSent().method)
    val state = dart.call(channel, "state") as Map<*, *>
    // Heads come newest first with the front one selected: ids [a, b] give order [b, a] and
    // selected b.
    assertEquals(ids.reversed() to ids[1], order(state) to state["selected"])
    assertEquals(ids[0], (dart.call(channel, "select", mapOf("id" to ids[0])) as Map<*, *>)["selected"])
    // An unknown id leaves the selection where the previous select put it.
    assertEquals(ids[0], (dart.call(channel, "select", mapOf("id" to "unknown")) as Map<*, *>)["selected"])
    // A new message while the panel is up is pushed to it, and the overlay stays hidden.
    dart.sent.clear()
    App.push(App.send(App.login("third"), name, "hey"), name)
    assertEquals("state", dart.lastSent().method)
    assertEquals(3, order(dart.lastSent().arguments).size)
    assertEquals(emptyList<Any>(), App.windows().filterIsInstance<HeadView>())
    // A second open while the panel is up arrives as a new intent and must reach Dart as "open".
    controller.newIntent(openIntent())
    assertEquals("open", dart.lastSent().method)
    assertNull(dart.call(channel, "minimize"))
    assertTrue(shadowOf(panel).isTaskMovedToBack)
    // Closed: the selected head is in front of the overlay again.
    dart.call(channel, "select", mapOf("id" to ids[0]))
    controller.pause().stop()
    assertEquals(ids[0], order(ChatHeads.state()).first())
    assertEquals("first", App.windows().filterIsInstance<HeadView>().single().head?.peer)
    controller.destroy()
  }

  @Test fun backMinimizesThePanel() {
    val controller = openPanel().setup()
    // Back must not finish the panel; like minimize, it only moves the task to the back.
    @Suppress("DEPRECATION") controller.get().onBackPressed()
    assertFalse(controller.get().isFinishing)
    assertTrue(shadowOf(controller.get()).isTaskMovedToBack)
    controller.pause().stop().destroy()
  }

  @Test fun startCallReachesMainActivitysDartSide() {
    val controller = openPanel().setup()
    val dart = controller.get().flutterEngine!!.dartExecutor.binaryMessenger
    dart.call(channel, "startCall", mapOf("peer" to "first"))
    assertEquals(mapOf("peer" to "first", "name" to "", "video" to false), ChatHeads.pendingCall)
    // Drops the activity starts recorded so far, so the intent read below is the one the second
    // startCall made.
    shadowOf(App.context).clearNextStartedActivities()
    dart.call(channel, "startCall", mapOf("peer" to "first", "name" to "First", "video" to true))
    // setup runs MainActivity.onStart, which sends the pending request on its channel and then
    // clears it.
    val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(controller.get()).nextStartedActivity).setup().get()
    val call = main.flutterEngine!!.dartExecutor.binaryMessenger.sent.single()
    assertEquals(MainActivity.CHANNEL to "startCall", call.first to call.second.method)
    assertEquals(mapOf("peer" to "first", "name" to "First", "video" to true), call.second.arguments)
    assertNull(ChatHeads.pendingCall)
    controller.pause().stop().destroy()
  }

  @Test fun whileTheMainScreenIsVisibleNoHeadIsShown() {
    ChatHeads.clear()
    // Once started, MainActivity marks the main screen visible.
    val main = Robolectric.buildActivity(MainActivity::class.java).setup()
    App.push(App.send(App.login("fourth"), name, "hey"), name)
    assertEquals(emptyList<Any>(), ChatHeads.state()["heads"])
    assertEquals(emptyList<Any>(), App.windows().filterIsInstance<HeadView>())
    main.pause().stop()
  }
}
