// Stand-in for the evaluation engine SDK's SingEngine, which no registry serves. The real one
// records from the microphone and scores speech on the maker's server; this one records nothing and
// answers a stop with the start request it was given and the words of its refText. Like the device's
// one microphone, only one engine at a time can hold its recorder, from start until stop, cancel or
// deleteSafe.
package com.xs

import android.content.Context
import com.constraint.AudioTypeEnum
import com.constraint.CoreProvideTypeEnum
import com.constraint.ResultBody
import com.xs.impl.ResultListener
import org.json.JSONArray
import org.json.JSONObject

class SingEngine private constructor() {
  private var listener: ResultListener? = null
  private var newCfg: JSONObject? = null
  private var startCfg: JSONObject? = null
  private var wavPath: String? = null
  private var created = false
  private var running = false

  val versionName = "stand-in"

  fun setListener(listener: ResultListener) { this.listener = listener }
  fun setAudioType(type: AudioTypeEnum) {}
  fun setServerType(type: CoreProvideTypeEnum) {}
  fun setLogLevel(level: Int) {}
  fun disableVolume() {}
  fun setOpenVad(open: Boolean, resource: String?) {}
  fun setAuthInfo(warrantId: String, expireAt: Long) {}
  fun setNewCfg(cfg: JSONObject?) { newCfg = cfg }
  fun setStartCfg(cfg: JSONObject?) { startCfg = cfg }
  fun setWavPath(path: String) { wavPath = path }

  fun buildInitJson(appKey: String, secretKey: String): JSONObject =
    JSONObject().put("appKey", appKey).put("secretKey", secretKey)

  fun buildStartJson(userId: String, request: JSONObject): JSONObject =
    JSONObject().put("userId", userId).put("request", request)

  fun createEngine(userId: String) {
    checkNotNull(newCfg) { "no init config set" }
    created = true
    listener?.onReady()
  }

  fun start() {
    check(created) { "engine not created" }
    checkNotNull(startCfg) { "no start config set" }
    check(recorder == null || recorder === this) { "recorder held by another engine" }
    recorder = this
    running = true
    listener?.onBegin()
  }

  fun stop() {
    if (!running) {
      listener?.onEnd(ResultBody(-1, "no evaluation running"))
      return
    }
    running = false
    releaseRecorder()
    listener?.onRecordStop()
    val request = startCfg!!.getJSONObject("request")
    val result = JSONObject(request.toString())
    val words = JSONArray()
    request.getString("refText").trim().split(Regex("\\s+")).forEach { words.put(JSONObject().put("word", it)) }
    listener?.onResult(JSONObject().put("audioUrl", wavPath ?: "").put("result", result.put("words", words)))
    listener?.onEnd(ResultBody(0, null))
  }

  fun cancel() {
    running = false
    releaseRecorder()
  }

  fun deleteSafe() {
    listener = null
    running = false
    releaseRecorder()
  }

  private fun releaseRecorder() {
    if (recorder === this) recorder = null
  }

  companion object {
    private var recorder: SingEngine? = null

    @JvmStatic fun newInstance(context: Context) = SingEngine()
  }
}
