/* Stand-in for the Flutter plugin GalPlugin: registered, it does nothing here. */
package studio.midoridesign.gal

import io.flutter.embedding.engine.plugins.FlutterPlugin

class GalPlugin : FlutterPlugin
