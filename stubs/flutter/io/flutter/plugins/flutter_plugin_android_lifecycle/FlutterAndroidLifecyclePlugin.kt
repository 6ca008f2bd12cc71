/* Stand-in for the Flutter plugin FlutterAndroidLifecyclePlugin: registered, it does nothing here. */
package io.flutter.plugins.flutter_plugin_android_lifecycle

import io.flutter.embedding.engine.plugins.FlutterPlugin

class FlutterAndroidLifecyclePlugin : FlutterPlugin
