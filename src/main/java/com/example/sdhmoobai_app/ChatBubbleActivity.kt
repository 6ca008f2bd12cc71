/*
 * Hosts the chat panel as a Flutter activity that runs its own Dart entry point over a transparent
 * window. onCreate gives up and removes the task when ChatHeads has no selected chat; otherwise it
 * records itself in current. configureFlutterEngine registers plugins and installs one
 * MethodChannel: Dart calls select, minimize, startCall and state on it, and native code sends
 * state and open back through pushState and onNewIntent. Lifecycle callbacks act only while this
 * instance is current.
 */
package com.example.sdhmoobai_app

import android.content.Intent
import android.os.Bundle
import com.baseflow.permissionhandler.PermissionHandlerPlugin
import com.github.dart_lang.jni.JniPlugin
import com.github.dart_lang.jni_flutter.JniFlutterPlugin
import com.llfbandit.record.RecordPlugin
import com.ryanheise.audio_session.AudioSessionPlugin
import com.ryanheise.just_audio.JustAudioPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.FlutterActivityLaunchConfigs
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.flutter_plugin_android_lifecycle.FlutterAndroidLifecyclePlugin
import io.flutter.plugins.imagepicker.ImagePickerPlugin
import io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin
import io.flutter.plugins.urllauncher.UrlLauncherPlugin
import studio.midoridesign.gal.GalPlugin

/// The Chat Head chat panel, opened from the bubble drawn by ChatHeadWindow.
/// Closing it moves the task to the back and leaves just the bubble.
class ChatBubbleActivity : FlutterActivity() {

  companion object {
    /**
     * Both directions use this one name, so it must match the channel name on the Dart side.
     */
    const val CHANNEL = "com.example.sdhmoobai_app/chat_bubble"

    /// The currently-alive panel, if any.
    var current: ChatBubbleActivity? = null
      /**
       * Only this class writes current: onCreate sets it and onDestroy clears it.
       */
      private set
  }

  /**
   * Stays null until configureFlutterEngine runs, so the safe calls in pushState and onNewIntent
   * do nothing before then.
   */
  private var channel: MethodChannel? = null

  /// The panel runs the `bubbleMain` Dart entry point instead of `main`.
  override fun getDartEntrypointFunctionName(): String = "bubbleMain"

  /// Transparent window so only what the panel paints is visible.
  override fun getBackgroundMode(): FlutterActivityLaunchConfigs.BackgroundMode =
    FlutterActivityLaunchConfigs.BackgroundMode.transparent

  override fun onCreate(savedInstanceState: Bundle?) {
    // Saved instance state is deliberately not restored.
    super.onCreate(null)
    // With no selected chat the panel has nothing to show, so the whole task goes away and current
    // is never set.
    if (ChatHeads.selected == null) {
      finishAndRemoveTask()
      return
    }
    // Set only after the check, so an instance that finished early never becomes current and its
    // lifecycle callbacks do nothing.
    current = this
  }

  // Each plugin is registered on its own, so one that fails to register
  // doesn't stop the rest.
  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    listOf<FlutterPlugin>(
      AudioSessionPlugin(),
      FlutterAndroidLifecyclePlugin(),
      GalPlugin(),
      ImagePickerPlugin(),
      JniPlugin(),
      JniFlutterPlugin(),
      JustAudioPlugin(),
      PermissionHandlerPlugin(),
      RecordPlugin(),
      SharedPreferencesPlugin(),
      UrlLauncherPlugin(),
    ).forEach {
      try {
        flutterEngine.plugins.add(it)
      } catch (e: Exception) {
        // Registration failures are ignored.
      }
    }
    val ch = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
    ch.setMethodCallHandler { call, result ->
      when (call.method) {
        // "select": rebinds the bubble to the given chat and returns the
        // current state.
        "select" -> {
          // A missing id leaves the selection alone, but the current state is still returned.
          call.argument<String>("id")?.let { ChatHeads.select(this, it) }
          result.success(ChatHeads.state())
        }
        // Minimize this panel without closing anything; the bubble stays.
        "minimize" -> {
          moveTaskToBack(true)
          result.success(null)
        }
        // "startCall": stores the call request for MainActivity and opens it.
        "startCall" -> {
          // Missing peer or name becomes an empty string, and video is true only when the argument
          // is the Boolean true, so null or a string gives false.
          ChatHeads.pendingCall = mapOf(
            "peer" to (call.argument<String>("peer") ?: ""),
            "name" to (call.argument<String>("name") ?: ""),
            "video" to (call.argument<Any>("video") == true),
          )
          openMain()
          result.success(null)
        }
        "state" -> result.success(ChatHeads.state())
        else -> result.notImplemented()
      }
    }
    // Kept so that later native-to-Dart calls can reach the engine.
    channel = ch
  }

  /// Brings up MainActivity in a new task.
  fun openMain() {
    // FLAG_ACTIVITY_NEW_TASK opens MainActivity in its own task instead of stacking it on this
    // panel.
    startActivity(Intent(this, MainActivity::class.java)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }

  /**
   * Pushes ChatHeads' state under the same "state" method name that Dart uses to pull it.
   */
  fun pushState() { channel?.invokeMethod("state", ChatHeads.state()) }

  /// Tells Dart the already running panel was opened again.
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    channel?.invokeMethod("open", ChatHeads.state())
  }

  /// Reports panel visibility to ChatHeads; only the current instance reports,
  /// so a stale instance can't override a newer one.
  override fun onStart() {
    super.onStart()
    if (current === this) ChatHeads.onPanelVisible(this, true)
  }
  override fun onStop() {
    if (current === this) ChatHeads.onPanelVisible(this, false)
    super.onStop()
  }

  override fun onDestroy() {
    // The identity check keeps a replaced instance's teardown from clearing a newer panel.
    if (current === this) current = null
    super.onDestroy()
  }

  /// Back minimizes the panel instead of finishing it, keeping its state alive.
  override fun popSystemNavigator(): Boolean {
    // Returning true tells Flutter the pop was handled, so the activity is not finished.
    moveTaskToBack(true)
    return true
  }
}
