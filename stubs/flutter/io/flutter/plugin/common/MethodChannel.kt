/* Stand-in for Flutter's MethodChannel, over the stand-in messenger. */
package io.flutter.plugin.common

/**
 * Keeps each handler in the messenger and only records invokeMethod calls in sent, unlike Flutter,
 * which sends them to Dart.
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)
    fun notImplemented()
  }

  fun setMethodCallHandler(handler: MethodCallHandler) {
    messenger.handlers[name] = handler
  }

  fun invokeMethod(method: String, arguments: Any?) {
    messenger.sent += name to MethodCall(method, arguments)
  }
}
