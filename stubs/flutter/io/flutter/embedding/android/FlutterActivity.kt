/*
 * Stand-in for the Flutter embedding's FlutterActivity (the Flutter engine can't be had here): an
 * Activity that makes an engine on create and hands it to configureFlutterEngine. Back goes to
 * popSystemNavigator, as the Dart side does at its root route, and finishes when that returns false.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
  var flutterEngine: FlutterEngine? = null
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    flutterEngine = FlutterEngine(getDartEntrypointFunctionName()).also { configureFlutterEngine(it) }
  }

  open fun getDartEntrypointFunctionName(): String = "main"

  open fun getBackgroundMode(): FlutterActivityLaunchConfigs.BackgroundMode =
    FlutterActivityLaunchConfigs.BackgroundMode.opaque

  open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

  open fun popSystemNavigator(): Boolean = false

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    if (!popSystemNavigator()) finish()
  }
}
