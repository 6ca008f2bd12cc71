/*
 * Test and start helpers: the others' part around the app. The stand-in chat server's clients (other
 * users' apps), the Flutter side's stored session, the system's overlay permission and the push
 * service's broadcast.
 */
package com.example.sdhmoobai_app

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.WindowManager
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.ShadowSettings

object App {
  const val SERVER = "https://chat-server.example"

  val context: android.app.Application get() = RuntimeEnvironment.getApplication()

  /** Sends a request to the chat server as a user's app would, waiting for the server to come up. */
  fun api(method: String, path: String, token: String?, body: ByteArray? = null): String {
    val deadline = System.currentTimeMillis() + 30_000
    while (true) {
      try {
        val c = URL("$SERVER$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        body?.let { c.doOutput = true; c.outputStream.use { out -> out.write(it) } }
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        return stream?.use { it.readBytes().decodeToString() } ?: ""
      } catch (e: java.io.IOException) {
        if (System.currentTimeMillis() > deadline) throw e
        Thread.sleep(200)
      }
    }
  }

  fun login(name: String): String =
    JSONObject(api("POST", "/api/login", null, JSONObject().put("username", name).toString().toByteArray()))
      .getString("token")

  /** from sends to a text; gives the conversation's id. */
  fun send(fromToken: String, to: String, text: String): String =
    JSONObject(api("POST", "/api/dm", fromToken, JSONObject().put("to", to).put("text", text).toString().toByteArray()))
      .getString("id")

  /** Uploads a picture of that size as the user's avatar. */
  fun avatar(token: String, width: Int, height: Int) {
    val png = ByteArrayOutputStream()
    ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png)
    api("PUT", "/api/users/me/avatar", token, png.toByteArray())
  }

  /** Stores the session as the app's Dart side does, and grants the overlay permission. */
  fun signIn(token: String, name: String) {
    context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
      .putString("flutter.sd_token", token)
      .putString("flutter.sd_user", JSONObject().put("username", name).toString())
      .commit()
    ShadowSettings.setCanDrawOverlays(true)
  }

  /** Delivers the push service's broadcast and waits until the receiver has finished with it. */
  fun push(conversation: String?, recipient: String?) {
    val intent = Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.packageName)
    conversation?.let { intent.putExtra("conversation", it) }
    recipient?.let { intent.putExtra("recipient", it) }
    context.sendBroadcast(intent)
    idle()
    val receiver = shadowOf(context).registeredReceivers
      .map { it.broadcastReceiver }.filterIsInstance<PushReceiver>().single()
    shadowOf(receiver).originalPendingResult?.let { shadowOf(it).future.get(20, TimeUnit.SECONDS) }
    idle()
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Runs the main thread until check holds, for work that the app does on its worker thread. */
  fun await(check: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!check()) {
      check(System.currentTimeMillis() < deadline) { "timed out" }
      Thread.sleep(20)
      idle()
    }
  }

  /** The windows on the screen. */
  fun windows(): List<View> =
    Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java)).views

  /** ChatHeads is one object for the whole run: each test starts it with no head and no window. */
  fun reset() {
    ChatHeads.clear()
    ChatHeads::class.java.getDeclaredField("window").apply { isAccessible = true }.set(ChatHeads, null)
    ChatHeads.mainVisible = false
    ChatHeads.pendingCall = null
    if (ChatHeads.panelVisible) ChatHeads.onPanelVisible(context, false)
  }
}
