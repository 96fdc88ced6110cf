// The start: launches MainActivity under Robolectric and plays the app's JS side from a calls file
// (-Dcalls=FILE, else examples/calls.txt), printing what each line gave back. Lines:
//   Module.function [JSON array of arguments]   calls the registered module's function
//   broadcast {JSON extras}                      sends PROVE_MLKIT and prints the JSON that it logs
//   back                                         presses back
// Blank lines and lines that start with # are skipped.
package com.pelrelia.app

import android.content.Context
import android.content.Intent
import android.os.Looper
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.kotlin.Promise
import expo.modules.synapmlkittranslate.ProveMlkitReceiver
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun run() {
    val activity = launch()
    // The file is read whole before any line runs, and each line is trimmed, so a line of only
    // spaces counts as blank.
    for (line in File(System.getProperty("calls") ?: "examples/calls.txt").readLines().map { it.trim() }) {
      if (line.isEmpty() || line.startsWith("#")) continue
      val head = line.substringBefore(" ")
      // With no space, head is the whole line and rest is empty, which the branches below read as
      // no arguments or no extras.
      val rest = line.substringAfter(" ", "")
      val result = when (head) {
        "back" -> {
          activity.onBackPressed()
          "moved to back: ${shadowOf(activity).isTaskMovedToBack}, finishing: ${activity.isFinishing}"
        }
        "broadcast" -> broadcast(activity, JSONObject(rest.ifEmpty { "{}" }))
        else -> {
          val args = JSONArray(rest.ifEmpty { "[]" })
          // The array's elements become separate arguments in order, and a JSON null arrives as
          // JSONObject.NULL, not Kotlin null.
          val promise = call(activity, head, *Array(args.length()) { args.get(it) })
          // A null code only means the promise was not rejected, so a call that never settles
          // within the wait also prints resolved: null.
          if (promise.code == null) "resolved: ${JSONObject.wrap(promise.value)}"
          else "rejected ${promise.code}: ${promise.message}"
        }
      }
      println("$line\n  -> $result")
    }
  }

  companion object {
    /**
     * setup() takes the activity through create, start and resume, so the wrapper's module map is
     * filled before this returns.
     */
    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun modules(activity: MainActivity) = (activity.reactActivityDelegate as ReactActivityDelegateWrapper).modules

    /** Calls "Module.function" with [args] as the JS side does, and waits until its promise settles. */
    fun call(activity: MainActivity, target: String, vararg args: Any?): Promise {
      val promise = Promise()
      // A module name that is not registered throws here, outside the promise. The function name
      // is everything after the first dot, so "A.b.c" asks module A for "b.c".
      modules(activity).getValue(target.substringBefore(".")).call(target.substringAfter("."), args.toList(), promise)
      await { promise.settled }
      return promise
    }

    /** Sends PROVE_MLKIT with [extras] and returns the JSON that the receiver logs. */
    fun broadcast(context: Context, extras: JSONObject): String {
      // The log is cleared first so that the wait below ends on this broadcast's lines, not on an
      // earlier one's.
      ShadowLog.clear()
      val intent = Intent(ProveMlkitReceiver.ACTION).setPackage(context.packageName)
      for (key in extras.keys()) {
        val value = extras.get(key)
        // Booleans keep their type, and every other value, nested JSON included, goes in as its
        // string.
        if (value is Boolean) intent.putExtra(key, value) else intent.putExtra(key, value.toString())
      }
      context.sendBroadcast(intent)
      // If nothing is logged in time, the join below gives an empty string.
      await { ShadowLog.getLogsForTag(ProveMlkitReceiver.TAG).isNotEmpty() }
      return ShadowLog.getLogsForTag(ProveMlkitReceiver.TAG).joinToString("\n") { it.msg }
    }

    // Task listeners and broadcasts run on the main looper, so it is run until [done], for 60 s at most.
    private fun await(done: () -> Boolean) {
      val end = System.currentTimeMillis() + 60_000
      // done is checked before the first idle, so a call that has already settled returns without
      // running the looper.
      while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
      }
    }
  }
}
