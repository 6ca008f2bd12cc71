/*
 * Robolectric tests of how ChatHeads turns pushes into heads, previews and cached avatars.
 * App.reset runs before each test. Each test logs users in, stores the recipient's session and
 * delivers pushes, then checks ChatHeads.state() and the overlay's windows. Every test uses its
 * own user names, since the server keeps its users and conversations between tests.
 */
package com.example.sdhmoobai_app

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatHeadsTest {
  @Before fun setUp() = App.reset()

  private fun heads() = ChatHeads.state()["heads"] as List<*>

  private fun head() = App.windows().filterIsInstance<HeadView>().single()

  @Test fun incomingMessageShowsHeadAndPreviewThatHidesItself() {
    val ben = App.login("ben1")
    val id = App.send(App.login("ana1"), "ben1", "hello")
    App.signIn(ben, "ben1")
    App.push(id, "ben1")
    // There is one head for ana1, with one message unread and, since no picture was uploaded, a
    // null avatar.
    assertEquals(listOf(mapOf("id" to id, "peer" to "ana1", "unread" to 1, "avatar" to null)), heads())
    assertEquals("ana1", head().head?.peer)
    assertEquals("ana1\nhello", App.windows().filterIsInstance<TextView>().single().text.toString())
    // 4.5 s on the main looper must be long enough for the preview to remove itself.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(4500))
    assertEquals(listOf(head()), App.windows())
  }

  @Test fun messagesThatShowNothing() {
    val ben = App.login("ben2")
    val ana = App.login("ana2")
    val read = App.send(ana, "ben2", "hi")
    App.send(ben, "ana2", "hi back")
    val unread = App.send(App.login("cai2"), "ben2", "hello")
    App.signIn(ben, "ben2")
    val prefs = App.context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    // ben2 answered after ana2's "hi", and the server counts unread only since the user's own last
    // message, so this conversation has 0 unread.
    App.push(read, "ben2")
    App.push(unread, "ana2")
    App.push(null, "ben2")
    App.push(unread, null)
    prefs.edit().putString("flutter.app_settings_v1", JSONObject().put("chatBubbles", false).toString()).commit()
    App.push(unread, "ben2")
    prefs.edit().remove("flutter.app_settings_v1").remove("flutter.sd_token").commit()
    App.push(unread, "ben2")
    assertEquals(emptyList<Any>(), heads())
    assertEquals(emptyList<Any>(), App.windows())
  }

  @Test fun avatarIsCutToSquareAndCached() {
    val ben = App.login("ben3")
    // The space in this name must survive the profile's avatarUrl, where the server writes it as
    // %20.
    val ana = App.login("Ana 3")
    App.avatar(ana, 600, 400)
    App.signIn(ben, "ben3")
    App.push(App.send(ana, "ben3", "look"), "ben3")
    // The avatar loads on the worker thread, so the test waits for it instead of idling once.
    App.await { head().head?.avatar != null }
    val file = File(App.context.cacheDir, "chat_heads/616e612033.png")
    assertEquals(file.path, (heads().single() as Map<*, *>)["avatar"])
    val cached = BitmapFactory.decodeFile(file.path)
    // A 600x400 upload must end up 200x200, both in the cache file and in the bitmap the head
    // draws.
    assertEquals(200 to 200, cached.width to cached.height)
    assertEquals(200 to 200, head().head!!.avatar!!.width to head().head!!.avatar!!.height)
  }

  @Test fun cachedAvatarIsReusedForADayOnly() {
    val ben = App.login("ben4")
    val ana = App.login("ana4")
    App.avatar(ana, 50, 50)
    App.signIn(ben, "ben4")
    val id = App.send(ana, "ben4", "one")
    App.push(id, "ben4")
    App.await { head().head?.avatar != null }
    val file = File(App.context.cacheDir, "chat_heads/616e6134.png")
    val hourOld = System.currentTimeMillis() - 3_600_000
    // An hour-old file is within a day, so the next push must not rewrite it; a fixed wait
    // follows, as there is no change to await.
    file.setLastModified(hourOld)
    App.push(App.send(ana, "ben4", "two"), "ben4")
    Thread.sleep(500)
    assertEquals(hourOld, file.lastModified())
    val twoDaysOld = System.currentTimeMillis() - 2 * 86_400_000
    file.setLastModified(twoDaysOld)
    App.push(App.send(ana, "ben4", "three"), "ben4")
    // At two days old, the next push must fetch the picture again and rewrite the file.
    App.await { file.lastModified() > twoDaysOld }
  }

  @Test fun stackKeepsFiveHeadsNewestInFront() {
    val ben = App.login("ben5")
    App.signIn(ben, "ben5")
    val ids = (1..6).map { App.send(App.login("p5$it"), "ben5", "m$it") }
    ids.take(5).forEach { App.push(it, "ben5") }
    ChatHeads.select(App.context, ids[0])
    App.push(ids[5], "ben5")
    // There are six senders and five slots: p52 is dropped rather than p51, which was selected
    // just before.
    assertEquals(listOf("p56", "p55", "p54", "p53", "p51"), heads().map { (it as Map<*, *>)["peer"] })
    assertEquals("p56", head().head?.peer)
    assertEquals("p55", head().behind?.peer)
    // The 4 is one each for p56, p55, p54 and p53; p51, selected above, is expected to count none.
    assertEquals(4, head().unread)
    assertEquals(ids[0], ChatHeads.state()["selected"])
  }
}
