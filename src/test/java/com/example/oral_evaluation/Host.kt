package com.example.oral_evaluation

import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A reply to one call: success with its value, error with code, message and details, or notImplemented. */
data class Reply(val kind: String, val value: Any? = null, val message: String? = null, val details: Any? = null) {
  override fun toString() = listOfNotNull(kind, value, message, details).joinToString(" ")
}

/** Dart's side of the channel, for the example and the tests: one real plug-in over a messenger of its own. */
class Host {
  val toDart = mutableListOf<MethodCall>()
  val messenger = object : BinaryMessenger() {
    override fun sendToDart(channel: String, call: MethodCall) { toDart.add(call) }
  }
  val plugin = OralEvaluationPlugin()
  private val binding = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)

  fun attach() = plugin.onAttachedToEngine(binding)

  fun detach() = plugin.onDetachedFromEngine(binding)

  /** Sends a call without waiting; its reply lands in the returned list once the main looper runs. */
  fun send(method: String, arguments: Map<String, Any?>? = null): List<Reply> {
    val replies = mutableListOf<Reply>()
    val result = object : MethodChannel.Result {
      override fun success(result: Any?) { replies.add(Reply("success", result)) }
      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        replies.add(Reply("error", errorCode, errorMessage, errorDetails))
      }
      override fun notImplemented() { replies.add(Reply("notImplemented")) }
    }
    if (!messenger.send("oral_evaluation", MethodCall(method, arguments), result)) replies.add(Reply("noHandler"))
    return replies
  }

  /** Sends a call and idles the main looper until it is answered; null when no reply came in five seconds. */
  fun call(method: String, arguments: Map<String, Any?>? = null): Reply? {
    val replies = send(method, arguments)
    repeat(50) {
      shadowOf(Looper.getMainLooper()).idle()
      if (replies.isNotEmpty()) return replies.single()
      Thread.sleep(100)
    }
    return null
  }
}
