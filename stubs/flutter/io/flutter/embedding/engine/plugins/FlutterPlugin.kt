/* Stand-in for the Flutter plugin type: what an engine's plugin list holds. */
package io.flutter.embedding.engine.plugins

interface FlutterPlugin
