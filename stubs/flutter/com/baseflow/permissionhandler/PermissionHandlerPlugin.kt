/* Stand-in for the Flutter plugin PermissionHandlerPlugin: registered, it does nothing here. */
package com.baseflow.permissionhandler

import io.flutter.embedding.engine.plugins.FlutterPlugin

class PermissionHandlerPlugin : FlutterPlugin
