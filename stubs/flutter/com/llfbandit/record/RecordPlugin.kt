/* Stand-in for the Flutter plugin RecordPlugin: registered, it does nothing here. */
package com.llfbandit.record

import io.flutter.embedding.engine.plugins.FlutterPlugin

class RecordPlugin : FlutterPlugin
