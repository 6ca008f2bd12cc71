/* Stand-in for the Flutter plugin AudioSessionPlugin: registered, it does nothing here. */
package com.ryanheise.audio_session

import io.flutter.embedding.engine.plugins.FlutterPlugin

class AudioSessionPlugin : FlutterPlugin
