/*
 * Shows floating chat heads for incoming direct messages while the main app is not visible.
 * onMessage does its network and file work on one worker thread, then hands results to the main
 * thread through the Handler, and all head state is changed there. Heads live in an
 * insertion-ordered map capped at MAX_HEADS, with the newest entry last. refresh sends that state
 * either to the overlay ChatHeadWindow or, while the panel is open, to ChatBubbleActivity. The
 * session, user and settings are read from the Flutter shared preferences.
 */
package com.example.sdhmoobai_app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.format.DateUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONObject

object ChatHeads {
    private const val HOST = "https://chat-server.example"
    private const val API = "$HOST/api"
    private const val MAX_HEADS = 5

    class Head(val id: String, val peer: String) {
        var avatar: Bitmap? = null
        var avatarPath: String? = null
        var unread = 0
        var text = ""
    }

    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    @Volatile var mainVisible = false
    /**
     * Insertion order stands for recency: present removes and re-inserts a head, so the last entry
     * is the newest. The worker thread touches this map only through posted main-thread blocks.
     */
    private val heads = LinkedHashMap<String, Head>()
    var selected: Head? = null
        private set
    private var window: ChatHeadWindow? = null
    @Volatile var panelVisible = false
        private set
    var pendingCall: Map<String, Any?>? = null

    fun allowed(context: Context) = Settings.canDrawOverlays(context)

    private fun prefs(context: Context) =
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    /**
     * Missing or unparsable settings count as enabled. Without overlay permission this is always
     * false.
     */
    private fun enabled(context: Context): Boolean {
        if (!allowed(context)) return false
        val settings = prefs(context).getString("flutter.app_settings_v1", null) ?: return true
        return try {
            JSONObject(settings).optBoolean("chatBubbles", true)
        } catch (_: Exception) {
            true
        }
    }

    private fun token(context: Context): String? {
        val raw = prefs(context).getString("flutter.sd_token", null) ?: return null
        // Strips surrounding whitespace and then quote characters, so a stored "\"abc\"" yields
        // abc. An empty result becomes null.
        return raw.trim().trim('"').takeIf { it.isNotEmpty() }
    }

    private fun username(context: Context): String? {
        val raw = prefs(context).getString("flutter.sd_user", null)
        return try {
            // A missing user parses as "{}", which yields null, so the message is dropped at the
            // recipient check.
            text(JSONObject(raw ?: "{}"), "username")
        } catch (_: Exception) {
            null
        }
    }

    /**
     * done runs exactly once: right away when skipped, after the head is posted, or in finally on
     * an early return or exception. The avatar refresh that follows runs after done.
     */
    fun onMessage(context: Context, conversation: String, recipient: String, done: () -> Unit) {
        val app = context.applicationContext
        if (mainVisible || !enabled(app)) return done()
        worker.execute {
            var finished = false
            try {
                val session = token(app) ?: return@execute
                // The recipient must equal the stored username, ignoring case and surrounding
                // whitespace.
                if (username(app)?.equals(recipient.trim(), true) != true) return@execute
                val head = fetchHead(conversation, session) ?: return@execute
                val avatar = avatarFile(app, head.peer)
                if (avatar.exists()) {
                    head.avatar = BitmapFactory.decodeFile(avatar.path)
                    head.avatarPath = avatar.path
                }
                main.post {
                    // The token is re-read on the main thread, so a session that changed since the
                    // fetch does not show the head.
                    if (session == token(app)) present(app, head)
                }
                finished = true
                done()
                // A cached avatar younger than one day is reused as is.
                if (head.avatar != null && System.currentTimeMillis() - avatar.lastModified() <= DateUtils.DAY_IN_MILLIS) return@execute
                val bitmap = downloadAvatar(app, head.peer, session, avatar) ?: return@execute
                main.post {
                    // The new avatar is applied only if the head is still present; after eviction
                    // or clear it is discarded.
                    heads[head.id]?.let {
                        it.avatar = bitmap
                        it.avatarPath = avatar.path
                        refresh()
                    }
                }
            } catch (_: Exception) {
            } finally {
                if (!finished) done()
            }
        }
    }

    private fun present(app: Context, incoming: Head) {
        if (mainVisible || !enabled(app)) return
        // Reusing the stored Head keeps its avatar when the incoming one has none. Unread drops to
        // 0 if the panel is showing this conversation.
        val head = heads[incoming.id] ?: incoming
        head.text = incoming.text
        head.unread = if (panelVisible && selected?.id == head.id) 0 else incoming.unread
        incoming.avatar?.let {
            head.avatar = it
            head.avatarPath = incoming.avatarPath
        }
        // With the panel closed, remove-then-put moves the head to the end. With the panel open,
        // order stays put so the list does not reshuffle.
        if (!panelVisible) heads.remove(head.id)
        heads[head.id] = head
        while (heads.size > MAX_HEADS) {
            // The oldest head that is neither the new one nor the selected one goes first. At most
            // two keys are protected, so one is always found.
            heads.remove(heads.keys.first { it != head.id && it != selected?.id })
        }
        refresh()
        if (!panelVisible) window?.preview(head)
    }

    private fun refresh() {
        // While the panel is open the overlay hides, and the activity receives the state instead.
        if (panelVisible) {
            window?.hide()
            ChatBubbleActivity.current?.pushState()
            return
        }
        if (heads.isEmpty() || mainVisible) {
            window?.hide()
            return
        }
        val items = heads.values.toList()
        // Shows the newest head, the one before it, and the total unread: heads A(2), B(1), C(3)
        // show C, then B, then 6.
        window?.show(items.last(), items.getOrNull(items.size - 2), items.sumOf { it.unread })
    }

    fun attach(app: Context) {
        // The window is created once, and only with overlay permission; later calls do nothing.
        if (window == null && allowed(app)) window = ChatHeadWindow(app.applicationContext)
    }

    fun open(app: Context) {
        // Opens on the newest head and clears its unread count before the activity starts.
        val head = heads.values.lastOrNull() ?: return
        selected = head
        head.unread = 0
        try {
            app.startActivity(Intent(app, ChatBubbleActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION))
        } catch (_: RuntimeException) {
        }
    }

    fun select(app: Context, id: String) {
        // An unknown id leaves the selection unchanged.
        selected = heads[id] ?: return
        selected?.unread = 0
        clearNotification(app)
    }

    fun onPanelVisible(app: Context, visible: Boolean) {
        panelVisible = visible
        if (visible) {
            selected?.unread = 0
            clearNotification(app)
        } else {
            // On close, the selected head is moved to the end so it becomes the front head in the
            // overlay.
            selected?.let { heads.remove(it.id)?.let { saved -> heads[it.id] = saved } }
        }
        refresh()
    }

    private fun clearNotification(app: Context) {
        app.getSystemService(NotificationManager::class.java).cancel("sdhmoob_unread", 0)
    }

    /**
     * Heads are listed newest first, the reverse of map order.
     */
    fun state(): Map<String, Any?> = mapOf(
        "selected" to selected?.id,
        "heads" to heads.values.reversed().map {
            mapOf("id" to it.id, "peer" to it.peer, "unread" to it.unread, "avatar" to it.avatarPath)
        }
    )

    fun clear() {
        heads.clear()
        selected = null
        window?.hide()
        ChatBubbleActivity.current?.finishAndRemoveTask()
    }

    /**
     * Returns null if the conversation is absent, has no peer, or has no unread messages, so read
     * conversations produce no head.
     */
    private fun fetchHead(conversation: String, token: String): Head? {
        val body = request("$API/dm", token) ?: return null
        val arr = JSONObject(body.decodeToString()).optJSONArray("conversations") ?: return null
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            if (text(item, "id") != conversation) continue
            val peer = text(item, "peer") ?: return null
            val unread = item.optInt("unread")
            if (unread <= 0) return null
            return Head(conversation, peer).apply {
                text = text(item, "lastMessage").orEmpty()
                this.unread = unread
            }
        }
        return null
    }

    private fun avatarFile(app: Context, peer: String): File {
        // File name is the hex of the lowercased UTF-8 bytes, capped at 120 characters (60 bytes):
        // "Ab" gives 6162.png.
        val key = peer.lowercase().toByteArray().joinToString("") { "%02x".format(it) }.take(120)
        val dir = File(app.cacheDir, "chat_heads").apply { mkdirs() }
        return File(dir, "$key.png")
    }

    private fun downloadAvatar(app: Context, peer: String, token: String, file: File): Bitmap? {
        return try {
            // Spaces are encoded as %20, not +, for use in a path segment.
            val encoded = URLEncoder.encode(peer, "UTF-8").replace("+", "%20")
            // A non-200 reply makes request return null, the !! throws, and the catch below
            // returns null.
            val body = request("$API/users/$encoded/profile", token)!!.decodeToString()
            val root = JSONObject(body)
            // Accepts a user wrapper, a profile wrapper or a top-level object, tried in that
            // order.
            val item = root.optJSONObject("user") ?: root.optJSONObject("profile") ?: root
            val raw = text(item, "avatarUrl") ?: text(item, "avatar") ?: text(item, "profilePicture")
            // Only absolute https URLs and server-relative paths are used; anything else yields no
            // image.
            val url = when {
                raw == null -> null
                raw.startsWith("https://") -> raw
                raw.startsWith("/") -> "$HOST$raw"
                else -> null
            }
            // The session token is only sent to the app's own server.
            val imageBytes = url?.let {
                request(it, if (it.startsWith("$HOST/")) token else null)
            }
            val bitmap = imageBytes?.let(::decode) ?: return null
            // Writing the PNG refreshes lastModified, which restarts the one-day reuse window.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            bitmap
        } catch (_: Exception) {
            null
        }
    }

    private fun decode(bytes: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // A bounds-only pass sizes the sample from the shorter side: a 1000x600 image gives 600 /
        // 200 = 3. The result is centre-cropped to a square and scaled to 200x200.
        val shorterSide = minOf(bounds.outWidth, bounds.outHeight)
        if (shorterSide <= 0) return null
        val options = BitmapFactory.Options().apply { inSampleSize = maxOf(1, shorterSide / 200) }
        val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return null
        val size = minOf(source.width, source.height)
        val square = Bitmap.createBitmap(source, (source.width - size) / 2, (source.height - size) / 2, size, size)
        return Bitmap.createScaledBitmap(square, 200, 200, true)
    }

    private fun request(url: String, token: String?): ByteArray? {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 4000
            connection.readTimeout = 4000
            // With a token, redirects are not followed; a 3xx is not 200, so it returns null.
            connection.instanceFollowRedirects = token == null
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            val output = ByteArrayOutputStream()
            connection.inputStream.use {
                val buffer = ByteArray(16384)
                while (true) {
                    val count = it.read(buffer)
                    if (count < 0) break
                    output.write(buffer, 0, count)
                    // Bodies over 4 MiB are abandoned and return null.
                    if (output.size() > 4 * 1024 * 1024) return null
                }
            }
            return output.toByteArray()
        } finally {
            connection.disconnect()
        }
    }

    private fun text(item: JSONObject, key: String): String? {
        // A JSON null, a missing key or a blank value all give null.
        if (item.isNull(key)) return null
        val value = item.optString(key).trim()
        return value.ifEmpty { null }
    }

    /**
     * Delegates to attach, so the same permission and single-creation rules apply.
     */
    internal fun ensureWindow(app: Context) {
        attach(app)
    }
}
