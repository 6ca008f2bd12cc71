/* Stand-in for the Flutter plugin JniPlugin: registered, it does nothing here. */
package com.github.dart_lang.jni

import io.flutter.embedding.engine.plugins.FlutterPlugin

class JniPlugin : FlutterPlugin
