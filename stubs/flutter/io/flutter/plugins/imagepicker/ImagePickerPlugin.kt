/* Stand-in for the Flutter plugin ImagePickerPlugin: registered, it does nothing here. */
package io.flutter.plugins.imagepicker

import io.flutter.embedding.engine.plugins.FlutterPlugin

class ImagePickerPlugin : FlutterPlugin
