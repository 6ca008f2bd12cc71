/*
 * Stand-in for the Flutter engine: it runs no Dart. It keeps the plugins added to it and the entry
 * point it was made for, and its messenger stands for the Dart side.
 */
package io.flutter.embedding.engine

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(val entrypoint: String) {
  val plugins = mutableListOf<FlutterPlugin>()
  val dartExecutor = DartExecutor()

  class DartExecutor {
    val binaryMessenger = BinaryMessenger()
  }
}
