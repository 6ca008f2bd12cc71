/* Stand-in for the Flutter embedding's launch settings: the background modes only. */
package io.flutter.embedding.android

class FlutterActivityLaunchConfigs {
  enum class BackgroundMode { opaque, transparent }
}
