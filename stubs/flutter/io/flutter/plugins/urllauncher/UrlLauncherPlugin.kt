/* Stand-in for the Flutter plugin UrlLauncherPlugin: registered, it does nothing here. */
package io.flutter.plugins.urllauncher

import io.flutter.embedding.engine.plugins.FlutterPlugin

class UrlLauncherPlugin : FlutterPlugin
