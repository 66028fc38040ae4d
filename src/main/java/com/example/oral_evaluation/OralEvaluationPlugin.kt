/*
 * Connects a Flutter method channel named "oral_evaluation" to a SingEngine speech-scoring
 * instance. Initialisation builds and configures the engine on a background thread, and it must
 * succeed before setAuthInfo or startOralEvaluation are accepted. A stop call does not reply at
 * once: its Result is kept in pendingResult and answered later by the listener's onResult or error
 * path, by a later stop, or by cancel. All replies from background or SDK threads are posted
 * through mainHandler to the main looper, and nested result JSON is turned into plain maps and
 * lists before it is sent back.
 */
package com.example.oral_evaluation

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.constraint.AudioTypeEnum
import com.constraint.CoreProvideTypeEnum
import com.constraint.ResultBody
import com.xs.SingEngine
import com.xs.impl.ResultListener
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class OralEvaluationPlugin: FlutterPlugin, MethodCallHandler {
  private lateinit var channel : MethodChannel
  private lateinit var context: Context
  /**
   * Null until initialisation creates an instance, and reset to null by releaseEngine.
   */
  private var engine: SingEngine? = null
  /**
   * Holds at most one outstanding stop reply, and each path that answers it clears it afterwards
   * so no Result is answered twice.
   */
  private var pendingResult: Result? = null
  /**
   * Becomes true only after createEngine returns without throwing; start and setAuthInfo check it,
   * while stop and cancel only check engine.
   */
  private var initialized = false
  /**
   * Used to send replies from the init thread and SDK callbacks on the main thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "oral_evaluation")
    channel.setMethodCallHandler(this)
    context = flutterPluginBinding.applicationContext
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "initOralEvaluation" -> initEvaluation(call, result)
      "setAuthInfo" -> handleSetAuth(call, result)
      "startOralEvaluation" -> startEvaluation(call, result)
      "stopOralEvaluation" -> stopEvaluation(result)
      "cancelOralEvaluation" -> cancelEvaluation(result)
      else -> result.notImplemented()
    }
  }

  /**
   * After detaching, any waiting stop request is dropped by releaseEngine without a reply.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    releaseEngine()
  }

  private fun initEvaluation(call: MethodCall, result: Result) {
    val appKey = call.argument<String>("appKey")
    val secretKey = call.argument<String>("secretKey")
    val userId = call.argument<String>("userId")
    // Defaults to 4 when Dart passes no logLevel.
    val logLevel = call.argument<Int>("logLevel") ?: 4
    val isOutputLog = call.argument<Boolean>("isOutputLog")

    // Empty strings count as missing, and this error is sent synchronously on the calling thread.
    if (appKey.isNullOrEmpty() || secretKey.isNullOrEmpty() || userId.isNullOrEmpty()) {
      result.error("INVALID_ARGUMENTS", "缺少必要参数", null)
      return
    }

    // This catch only covers failure to create or start the thread; errors inside it are reported
    // by the inner catch through mainHandler.
    try {
      // 在后台线程初始化
      Thread {
        try {
        // 释放上一次初始化的引擎，再创建引擎实例（使用 Context）
        engine?.deleteSafe()
        engine = SingEngine.newInstance(context)

        // 设置监听器
        engine?.setListener(createResultListener())

        // 设置基本参数
        engine?.setAudioType(AudioTypeEnum.MP3)
        engine?.setServerType(CoreProvideTypeEnum.CLOUD)
        engine?.setLogLevel(logLevel)

        // 关闭音量显示
        engine?.disableVolume()

        // 关闭前置 VAD（语音活动检测）
        engine?.setOpenVad(false, null)

        // 构建初始化 JSON 配置
        val initJson = engine?.buildInitJson(appKey, secretKey)
        engine?.setNewCfg(initJson)

        // 初始化评测引擎实例
        engine?.createEngine(userId)

        // If any earlier step throws, this line is skipped, the flag keeps its previous value, and
        // Dart gets INIT_ERROR.
        initialized = true

        // 在主线程通知 Flutter
        mainHandler.post {
          result.success(hashMapOf(
            "success" to true,
            "message" to "初始化成功"
          ))
        }

        Log.d(TAG, "引擎初始化成功, SDK版本: ${engine?.versionName}")
        } catch (e: Exception) {
          Log.e(TAG, "引擎初始化失败", e)
          mainHandler.post {
            result.error("INIT_ERROR", "初始化失败: ${e.message}", null)
          }
        }
      }.start()

    } catch (e: Exception) {
      Log.e(TAG, "初始化异常", e)
      result.error("INIT_ERROR", "初始化异常: ${e.message}", null)
    }
  }

  private fun startEvaluation(call: MethodCall, result: Result) {
    if (!initialized || engine == null) {
      result.error("NOT_INITIALIZED", "引擎未初始化", null)
      return
    }

    val oralContent = call.argument<String>("oralContent")
    // Defaults: userId "guest", coreType "en.word.score", rank 100.
    val userId = call.argument<String>("userId") ?: "guest"
    val coreType = call.argument<String>("coreType") ?: "en.word.score"
    val rank = call.argument<Int>("rank") ?: 100
    val audioPath = call.argument<String>("audioPath")
    val typeThres = call.argument<Int>("typeThres")

    if (oralContent.isNullOrEmpty()) {
      result.error("INVALID_ARGUMENTS", "缺少评测内容", null)
      return
    }

    try {
      // 构建开始评测的 JSON 参数
      val startParams = JSONObject()
      startParams.put("coreType", coreType)
      startParams.put("refText", oralContent)
      startParams.put("rank", rank)
      // 如果提供了 typeThres，则添加到配置中
      typeThres?.let {
        startParams.put("typeThres", it)
      }

      // The start config must be set before engine.start(), together with the optional wav path.
      val startJson = engine?.buildStartJson(userId, startParams)
      engine?.setStartCfg(startJson)

      // 设置录音保存路径（如果提供）
      if (!audioPath.isNullOrEmpty()) {
        engine?.setWavPath(audioPath)
        Log.d(TAG, "音频将保存到: $audioPath")
      }

      // 开始评测
      Log.d(TAG, "开始评测: $oralContent")
      engine?.start()

      // Success here only means recording started; the score is returned later to the stop call.
      result.success(hashMapOf(
        "success" to true,
        "message" to "评测已开始"
      ))

    } catch (e: Exception) {
      Log.e(TAG, "开始评测失败", e)
      result.error("START_ERROR", "开始评测失败: ${e.message}", null)
    }
  }

  private fun stopEvaluation(result: Result) {
    // Unlike start, this does not check initialized.
    if (engine == null) {
      result.error("NOT_INITIALIZED", "引擎未初始化", null)
      return
    }

    try {
      // 保存 result，等待评测结果回调后再返回；仍在等待的上一个停止请求先以错误结束
      pendingResult?.error("STOP_ERROR", "停止评测失败: 已被新的停止请求取代", null)
      // Stored before engine.stop() so the result callback can find it.
      pendingResult = result

      // 停止录音
      engine?.stop()

      Log.d(TAG, "停止评测，等待结果...")

      // 注意：这里不立即调用 result.success()
      // 而是在 onResult() 回调中通过 pendingResult 返回

    } catch (e: Exception) {
      Log.e(TAG, "停止评测失败", e)
      // The earlier pending Result was already answered above, so clearing here loses nothing.
      pendingResult = null
      result.error("STOP_ERROR", "停止评测失败: ${e.message}", null)
    }
  }

  private fun cancelEvaluation(result: Result) {
    if (engine == null) {
      result.error("NOT_INITIALIZED", "引擎未初始化", null)
      return
    }

    try {
      // 取消录音
      engine?.cancel()

      // 以错误结束等待中的停止请求，再清空
      pendingResult?.error("CANCELLED", "评测已取消", null)
      pendingResult = null

      Log.d(TAG, "取消评测")
      result.success(hashMapOf("success" to true))

    } catch (e: Exception) {
      Log.e(TAG, "取消评测失败", e)
      result.error("CANCEL_ERROR", "取消评测失败: ${e.message}", null)
    }
  }

  private fun handleSetAuth(call: MethodCall, result: Result) {
    if (!initialized || engine == null) {
      result.error("NOT_INITIALIZED", "引擎未初始化，请先调用 init()", null)
      return
    }

    val warrantId = call.argument<String>("warrantId")
    val expireAt = call.argument<String>("expireAt")

    if (!warrantId.isNullOrEmpty() && !expireAt.isNullOrEmpty()) {
      try {
        // 将字符串转换为 Long
        val expireAtLong = expireAt.toLongOrNull()
        if (expireAtLong == null) {
          Log.e(TAG, "expireAt 格式错误: $expireAt")
          result.error("INVALID_ARGUMENTS", "expireAt 格式错误: $expireAt", null)
          return
        }

        Log.d(TAG, "准备设置授权: warrantId=$warrantId, expireAt=$expireAtLong (原始: $expireAtLong, 字符串: $expireAt)")

        engine?.setAuthInfo(warrantId, expireAtLong)

        // Multiplying by 1000 treats expireAt as seconds, since Date takes milliseconds.
        Log.d(TAG, "setAuthInfo 调用完成，授权有效期到: ${Date(expireAtLong * 1000)}")
        result.success(hashMapOf("success" to true))
      } catch (e: Exception) {
        Log.e(TAG, "设置授权异常", e)
        result.error("AUTH_ERROR", "设置授权失败: ${e.message}\n${e.stackTraceToString()}", null)
      }
    } else {
      result.error("INVALID_ARGUMENTS", "缺少授权参数", null)
    }
  }

  private fun createResultListener(): ResultListener {
    // Most callbacks only log; only onResult and onEnd reach Flutter.
    return object : ResultListener {
      override fun onReady() {
        Log.d(TAG, "评测引擎初始化完成")
      }

      override fun onBegin() {
        Log.d(TAG, "录音开始")
      }

      override fun onUpdateVolume(volume: Int) {
        // 音量更新（已禁用）
      }

      override fun onRecordingBuffer(buffer: ByteArray, bufferSize: Int) {
        // 原始音频数据回调（暂不使用）
      }

      override fun onRecordStop() {
        Log.d(TAG, "录音停止")
      }

      override fun onResult(result: JSONObject?) {
        Log.d(TAG, "评测结果: $result")

        // 在主线程处理结果
        mainHandler.post {
          if (pendingResult != null && result != null) {
            try {
              // A missing audioUrl becomes "", and a missing "result" object becomes an empty map.
              val audioUrl = result.optString("audioUrl", "")
              val evaluationResult = result.optJSONObject("result")

              // 将 JSON 转换为可序列化的 Map
              val resultMap = hashMapOf(
                "success" to true,
                "audioUrl" to audioUrl,
                "result" to jsonObjectToMap(evaluationResult ?: JSONObject())
              )

              pendingResult?.success(resultMap)
              pendingResult = null
            } catch (e: Exception) {
              Log.e(TAG, "处理评测结果失败", e)
              pendingResult?.error("RESULT_ERROR", "处理结果失败: ${e.message}", null)
              pendingResult = null
            }
          }
        }
      }

      override fun onEnd(error: ResultBody?) {
        Log.d(TAG, "评测结束: code=${error?.e()}, msg=${error?.g()}")

        // 如果有错误，立即通知 Flutter（不管是否有 pendingResult）
        if (error != null && error.e() != 0) {
          mainHandler.post {
            notifyEvaluationError(error)
          }
        }
      }

      override fun onPlayCompeleted() {
        Log.d(TAG, "播放录音完成")
      }

      override fun onRecordLengthOut() {
        Log.d(TAG, "录音长度超时")
      }

      override fun onBackVadTimeOut() {
        Log.d(TAG, "VAD 后置超时")
      }

      override fun onFrontVadTimeOut() {
        Log.d(TAG, "VAD 前置超时")
      }

      /**
       * 处理评测错误
       */
      private fun notifyEvaluationError(error: ResultBody) {
        Log.e(TAG, "评测失败，立即通知 Flutter - 错误码: ${error.e()}, 消息: ${error.g()}")

        // 通过 MethodChannel 主动通知 Flutter
        channel.invokeMethod("onEvaluationError", hashMapOf(
          "code" to error.e(),
          "message" to (error.g() ?: "评测失败")
        ))

        // 如果有 pendingResult，也返回给 Result
        if (pendingResult != null) {
          pendingResult?.error(
            "EVALUATION_ERROR",
            error.g() ?: "评测失败",
            hashMapOf("code" to error.e())
          )
          pendingResult = null
        }
      }
    }
  }

  /**
   * 将 JSONObject 递归转换为 Map<String, Any?>
   * 解决 Android 平台无法直接序列化 JSONObject 的问题
   */
  private fun jsonObjectToMap(jsonObject: JSONObject): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    val keys = jsonObject.keys()

    while (keys.hasNext()) {
      val key = keys.next()
      var value = jsonObject.get(key)

      // 递归转换嵌套的 JSONObject
      if (value is JSONObject) {
        value = jsonObjectToMap(value)
      } else if (value is JSONArray) {
        value = jsonArrayToList(value)
      } else if (value == JSONObject.NULL) {
        value = null
      }

      map[key] = value
    }

    return map
  }

  /**
   * 将 JSONArray 递归转换为 List<Any?>
   */
  private fun jsonArrayToList(jsonArray: JSONArray): List<Any?> {
    val list = mutableListOf<Any?>()

    for (i in 0 until jsonArray.length()) {
      var value = jsonArray.get(i)

      if (value is JSONObject) {
        value = jsonObjectToMap(value)
      } else if (value is JSONArray) {
        value = jsonArrayToList(value)
      } else if (value == JSONObject.NULL) {
        value = null
      }

      list.add(value)
    }

    return list
  }

  /**
   * Any waiting stop Result is dropped without a reply; an exception from deleteSafe is only
   * logged, and the fields after it are then left unchanged.
   */
  private fun releaseEngine() {
    try {
      engine?.deleteSafe()
      engine = null
      initialized = false
      pendingResult = null
      Log.d(TAG, "清理引擎资源")
    } catch (e: Exception) {
      Log.e(TAG, "清理引擎失败", e)
    }
  }

  companion object {
    private const val TAG = "OralEvaluation"
  }
}
