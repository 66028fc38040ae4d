/*
 * Tests the plug-in through Host, which plays Dart's side of the channel. JUnit builds a new
 * instance for each test, so each test gets a fresh Host, attached before it and detached after
 * it. Every call goes through Host.call, which idles the main looper for up to five seconds until
 * one reply arrives. Many assertions rely on the stub engine: a stop answers with the start
 * request it was given, plus the refText split into words.
 */
package com.example.oral_evaluation

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OralEvaluationPluginTest {
  private val host = Host()
  private val keys = mapOf("appKey" to "k1", "secretKey" to "s1", "userId" to "u1")

  @Before
  fun attach() = host.attach()

  @After
  fun detach() = host.detach()

  private fun init() = assertEquals("success", host.call("initOralEvaluation", keys)?.kind)

  private fun start(arguments: Map<String, Any?>) =
    assertEquals("success", host.call("startOralEvaluation", arguments)?.kind)

  /**
   * The cast throws, not asserts, when stop replies with an error code or no reply comes at all.
   */
  private fun stopResult() = (host.call("stopOralEvaluation")?.value as Map<*, *>)

  @Test
  fun unknownMethodAnswersNotImplemented() {
    assertEquals(Reply("notImplemented"), host.call("foo"))
  }

  @Test
  fun initRepliesSuccessFromItsWorker() {
    assertEquals(Reply("success", hashMapOf("success" to true, "message" to "初始化成功")), host.call("initOralEvaluation", keys))
  }

  @Test
  fun initAgainReleasesTheEarlierEngine() {
    init()
    start(mapOf("oralContent" to "good"))
    // The stub lets only one engine hold the recorder, and the first run is never stopped, so the
    // second start succeeds only if this init released the earlier engine.
    init()
    start(mapOf("oralContent" to "good"))
  }

  @Test
  fun setAuthInfoAfterInitSucceeds() {
    init()
    assertEquals(Reply("success", hashMapOf("success" to true)),
      host.call("setAuthInfo", mapOf("warrantId" to "w1", "expireAt" to "1893456000")))
  }

  @Test
  fun startAfterInitSucceeds() {
    init()
    assertEquals(Reply("success", hashMapOf("success" to true, "message" to "评测已开始")),
      host.call("startOralEvaluation", mapOf("oralContent" to "good")))
  }

  @Test
  fun stopRepliesWithTheResultAsMapsAndLists() {
    init()
    start(mapOf("oralContent" to "good morning", "audioPath" to "/tmp/a.mp3", "coreType" to "en.sent.score", "rank" to 4, "typeThres" to 2))
    val reply = stopResult()
    assertEquals("/tmp/a.mp3", reply["audioUrl"])
    // The stub echoes the request and adds refText split on whitespace, so "good morning" gives
    // two word maps; plain maps and lists compare equal only if the JSON was converted.
    assertEquals(mapOf("coreType" to "en.sent.score", "refText" to "good morning", "rank" to 4, "typeThres" to 2,
      "words" to listOf(mapOf("word" to "good"), mapOf("word" to "morning"))), reply["result"])
  }

  @Test
  fun startDefaultsReachTheEngine() {
    init()
    start(mapOf("oralContent" to "good"))
    val result = stopResult()["result"] as Map<*, *>
    // Only oralContent was sent, so these values are the plug-in's defaults, and typeThres is left
    // out entirely.
    assertEquals("en.word.score", result["coreType"])
    assertEquals(100, result["rank"])
    assertFalse(result.containsKey("typeThres"))
  }

  @Test
  fun cancelEndsTheRun() {
    init()
    start(mapOf("oralContent" to "good"))
    assertEquals(Reply("success", hashMapOf("success" to true)), host.call("cancelOralEvaluation"))
    // After cancel the stub engine is no longer running, so stop reports code -1 and the reply is
    // EVALUATION_ERROR.
    assertEquals("EVALUATION_ERROR", host.call("stopOralEvaluation")?.value)
  }

  @Test
  fun cancelAnswersAStopStillWaitingForItsResult() {
    init()
    start(mapOf("oralContent" to "good"))
    // send does not idle the looper, so cancel arrives while this stop's reply is still pending.
    val stop = host.send("stopOralEvaluation")
    host.call("cancelOralEvaluation")
    assertEquals(listOf(Reply("error", "CANCELLED", "评测已取消")), stop)
  }

  @Test
  fun engineErrorReachesDartAndFailsTheStop() {
    init()
    val reply = host.call("stopOralEvaluation")
    assertEquals(Reply("error", "EVALUATION_ERROR", "no evaluation running", hashMapOf("code" to -1)), reply)
    assertEquals("onEvaluationError", host.toDart.single().method)
    assertEquals(hashMapOf("code" to -1, "message" to "no evaluation running"), host.toDart.single().arguments)
  }

  @Test
  fun detachUnregistersAndReleasesTheEngine() {
    init()
    host.detach()
    // Detach removed the handler, so the messenger finds none and Host records noHandler.
    assertEquals(Reply("noHandler"), host.call("foo"))
    host.attach()
    // Re-attaching does not bring back the earlier init.
    assertEquals("NOT_INITIALIZED", host.call("startOralEvaluation", mapOf("oralContent" to "good"))?.value)
  }

  @Test
  fun initRejectsMissingOrEmptyKeys() {
    // One set lacks appKey; the other has userId replaced with an empty string.
    for (arguments in listOf(keys - "appKey", keys + ("userId" to ""))) {
      assertEquals("INVALID_ARGUMENTS", host.call("initOralEvaluation", arguments)?.value)
    }
  }

  @Test
  fun callsBeforeInitAnswerNotInitialized() {
    val arguments = mapOf("oralContent" to "good", "warrantId" to "w1", "expireAt" to "1")
    for (method in listOf("setAuthInfo", "startOralEvaluation", "stopOralEvaluation", "cancelOralEvaluation")) {
      assertEquals(method, "NOT_INITIALIZED", host.call(method, arguments)?.value)
    }
  }

  @Test
  fun badArgumentsAfterInitAreRejected() {
    init()
    // The first lacks expireAt; the second has an expireAt that is not a number.
    for (arguments in listOf(mapOf("warrantId" to "w1"), mapOf("warrantId" to "w1", "expireAt" to "soon"))) {
      assertEquals("INVALID_ARGUMENTS", host.call("setAuthInfo", arguments)?.value)
    }
    assertEquals("INVALID_ARGUMENTS", host.call("startOralEvaluation", mapOf("oralContent" to ""))?.value)
  }
}
