/* Stand-in for the Flutter plugin JniFlutterPlugin: registered, it does nothing here. */
package com.github.dart_lang.jni_flutter

import io.flutter.embedding.engine.plugins.FlutterPlugin

class JniFlutterPlugin : FlutterPlugin
