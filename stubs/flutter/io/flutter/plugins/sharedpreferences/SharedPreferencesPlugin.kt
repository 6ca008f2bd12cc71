/* Stand-in for the Flutter plugin SharedPreferencesPlugin: registered, it does nothing here. */
package io.flutter.plugins.sharedpreferences

import io.flutter.embedding.engine.plugins.FlutterPlugin

class SharedPreferencesPlugin : FlutterPlugin
