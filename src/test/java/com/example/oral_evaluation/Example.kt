package com.example.oral_evaluation

import kotlin.system.exitProcess
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Does the Flutter host's part: reads Dart's calls from standard input, one a line, as a method name
 * and an optional JSON object of arguments, and prints each reply and each call sent to Dart.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val host = Host()
    host.attach()
    for (line in generateSequence(::readLine)) {
      val parts = line.trim().split(Regex("\\s+"), 2)
      if (parts[0].isEmpty()) continue
      val json = JSONObject(parts.getOrElse(1) { "{}" })
      val arguments = json.keys().asSequence().associateWith { json.get(it) }
      println("> ${parts[0]} $arguments")
      println(host.call(parts[0], arguments) ?: "no reply came")
      host.toDart.forEach { println("to Dart: ${it.method} ${it.arguments}") }
      host.toDart.clear()
    }
    host.detach()
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      System.setProperty("robolectric.usePreinstrumentedJars", "false")
      val result = JUnitCore.runClasses(Example::class.java)
      result.failures.forEach { println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
