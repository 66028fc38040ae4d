// Stand-in for the evaluation engine SDK's listener, which no registry serves.
package com.xs.impl

import com.constraint.ResultBody
import org.json.JSONObject

interface ResultListener {
  fun onReady()
  fun onBegin()
  fun onUpdateVolume(volume: Int)
  fun onRecordingBuffer(buffer: ByteArray, bufferSize: Int)
  fun onRecordStop()
  fun onResult(result: JSONObject?)
  fun onEnd(error: ResultBody?)
  fun onPlayCompeleted()
  fun onRecordLengthOut()
  fun onBackVadTimeOut()
  fun onFrontVadTimeOut()
}
