/* Stand-in for the Flutter plugin JustAudioPlugin: registered, it does nothing here. */
package com.ryanheise.just_audio

import io.flutter.embedding.engine.plugins.FlutterPlugin

class JustAudioPlugin : FlutterPlugin
