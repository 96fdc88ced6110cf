/*
 * Checks the translate module over the ML Kit classes: models downloaded and deleted, the
 * MODEL_MISSING and UNSUPPORTED rejections, the same-language shortcut, language identification
 * and the PROVE_MLKIT broadcast's logged result.
 */
package com.pelrelia.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SynapMlkitTranslateTest {
  private val activity by lazy { Start.launch() }

  private fun call(function: String, vararg args: Any?) = Start.call(activity, "SynapMlkitTranslate.$function", *args)

  @Test
  fun translateNeedsBothModelsAndDeleteRemovesOne() {
    val missing = call("translate", "Bonjour", "fr", "it")
    assertEquals("MODEL_MISSING", missing.code)
    // The message must name "fr" in quotes, since that source model has not been downloaded yet.
    assertTrue(missing.message!!.contains("\"fr\""))
    call("downloadModel", "fr")
    // The tag with a region is expected to cover the plain "it" target below.
    call("downloadModel", "it-IT")
    val translated = call("translate", "Bonjour", "fr", "it").value as Map<*, *>
    // The translator used here only prefixes the text, so the test checks via and unchanged but
    // not the wording.
    assertEquals(listOf("mlkit", false), listOf(translated["via"], translated["unchanged"]))
    call("deleteModel", "it")
    assertEquals(false, call("isModelDownloaded", "it").value)
  }

  @Test
  fun sameLanguageResolvesUnchangedAndUnknownCodesReject() {
    // en-US and en-GB count as one language, so the text comes back as given, with unchanged true.
    val same = call("translate", "Hi", "en-US", "en-GB").value as Map<*, *>
    assertEquals(listOf("Hi", true), listOf(same["text"], same["unchanged"]))
    assertEquals("UNSUPPORTED", call("translate", "Hi", "xx", "en").code)
  }

  @Test
  fun identifyLanguageGivesTheCodeOrNull() {
    assertEquals("es", call("identifyLanguage", "¿Dónde está la biblioteca? Quiero leer un libro esta noche.").value)
    // Digits alone give LanguageIdentifier's "und", which must reach the caller as a resolved
    // null.
    val unknown = call("identifyLanguage", "12345 67890")
    assertEquals(listOf(true, null), listOf(unknown.settled, unknown.value))
  }

  @Test
  fun proveBroadcastLogsItsOutcome() {
    // download goes as a boolean extra, and each result is the JSON that the receiver logged under
    // its tag.
    val proved = JSONObject(Start.broadcast(activity, JSONObject().put("download", true)))
    assertEquals(listOf(true, true), listOf(proved.getBoolean("ok"), proved.getBoolean("glossaryPreserved")))
    val unsupported = JSONObject(Start.broadcast(activity, JSONObject().put("source", "xx")))
    assertEquals("UNSUPPORTED", unsupported.getString("error"))
  }
}
