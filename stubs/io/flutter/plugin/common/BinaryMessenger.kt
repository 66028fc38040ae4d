// Stand-in for the Flutter engine's BinaryMessenger: the host's side of the channels. It holds the
// handler each channel registers and carries calls both ways as they are, with no codec.
package io.flutter.plugin.common

open class BinaryMessenger {
  private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

  fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
    if (handler == null) handlers.remove(channel) else handlers[channel] = handler
  }

  /** A call from Dart; false when no handler is registered on the channel. */
  fun send(channel: String, call: MethodCall, result: MethodChannel.Result): Boolean {
    val handler = handlers[channel] ?: return false
    handler.onMethodCall(call, result)
    return true
  }

  /** A call to Dart; the host overrides this to receive it. */
  open fun sendToDart(channel: String, call: MethodCall) {}
}
