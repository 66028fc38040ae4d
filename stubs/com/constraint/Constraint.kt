// Stand-in for the evaluation engine SDK's com.constraint types, which no registry serves: just the
// values the plug-in passes and reads.
package com.constraint

enum class AudioTypeEnum { MP3 }

enum class CoreProvideTypeEnum { CLOUD }

/** How a run ended: e() is the code, 0 when it succeeded, and g() the message. */
class ResultBody(private val code: Int, private val message: String?) {
  fun e() = code
  fun g() = message
}
