/*
 * Stand-in for Flutter's messenger, standing for the Dart side: it keeps each channel's handler, so
 * a call can be delivered as Dart would (call), and keeps what native code sends (sent).
 */
package io.flutter.plugin.common

class BinaryMessenger {
  internal val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
  val sent = mutableListOf<Pair<String, MethodCall>>()

  /** Delivers method on channel as Dart would; gives what the handler answered, or notImplemented. */
  fun call(channel: String, method: String, arguments: Any? = null): Any? {
    var answer: Any? = NOT_IMPLEMENTED
    handlers[channel]?.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
      override fun success(result: Any?) { answer = result }
      override fun notImplemented() { answer = NOT_IMPLEMENTED }
    })
    return answer
  }

  companion object {
    val NOT_IMPLEMENTED = Any()
  }
}
