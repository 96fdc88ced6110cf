// Stand-in for ML Kit language identification, which isn't served: it hands on to the served
// optimaize language-detector and answers "und" when that can't tell.
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.optimaize.langdetect.LanguageDetectorBuilder
import com.optimaize.langdetect.ngram.NgramExtractors
import com.optimaize.langdetect.profiles.LanguageProfileReader
import java.io.Closeable

object LanguageIdentification {
  internal val detector by lazy {
    LanguageDetectorBuilder.create(NgramExtractors.standard())
      .withProfiles(LanguageProfileReader().readAllBuiltIn())
      .build()
  }

  @JvmStatic
  fun getClient() = LanguageIdentifier()
}

class LanguageIdentifier internal constructor() : Closeable {
  /**
   * Completes at once here, whereas ML Kit's task completes later, off the calling thread.
   */
  fun identifyLanguage(text: String): Task<String> =
    Tasks.forResult(LanguageIdentification.detector.detect(text).orNull()?.language ?: "und")

  override fun close() {}
}
