/*
 * The app's start: the Flutter app's main screen. While it is visible (onStart to onStop) ChatHeads
 * shows no head. When it comes up with a call request from the chat panel (ChatHeads.pendingCall), it
 * hands that to its Dart side as startCall and clears it.
 */
package com.example.sdhmoobai_app

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

  companion object {
    const val CHANNEL = "com.example.sdhmoobai_app/main"
  }

  private var channel: MethodChannel? = null

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
  }

  override fun onStart() {
    super.onStart()
    ChatHeads.mainVisible = true
    ChatHeads.pendingCall?.let {
      channel?.invokeMethod("startCall", it)
      ChatHeads.pendingCall = null
    }
  }

  override fun onStop() {
    ChatHeads.mainVisible = false
    super.onStop()
  }
}
