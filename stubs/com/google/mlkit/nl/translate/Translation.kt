// Stand-ins for ML Kit translation, which isn't served, and no served package translates offline.
// TranslateLanguage holds the codes that ML Kit translation supports; Translator returns the text
// marked with the target code, every input character kept.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.RemoteModel
import java.io.Closeable

object TranslateLanguage {
  private val all = ("af ar be bg bn ca cs cy da de el en eo es et fa fi fr ga gl gu he hi hr ht hu id is it " +
    "ja ka kn ko lt lv mk mr ms mt nl no pl pt ro ru sk sl sq sv sw ta te th tl tr uk ur vi zh").split(" ")

  @JvmStatic
  fun getAllLanguages(): List<String> = all

  @JvmStatic
  fun fromLanguageTag(languageTag: String): String? = languageTag.takeIf { it in all }
}

class TranslateRemoteModel private constructor(language: String) : RemoteModel(language) {
  class Builder(private val language: String) {
    fun build() = TranslateRemoteModel(language)
  }
}

class TranslatorOptions private constructor(val sourceLanguage: String, val targetLanguage: String) {
  class Builder {
    private var source = ""
    private var target = ""

    fun setSourceLanguage(language: String) = apply { source = language }

    fun setTargetLanguage(language: String) = apply { target = language }

    fun build() = TranslatorOptions(source, target)
  }
}

object Translation {
  @JvmStatic
  fun getClient(options: TranslatorOptions) = Translator(options)
}

class Translator internal constructor(private val options: TranslatorOptions) : Closeable {
  /**
   * Succeeds at once whether or not models are downloaded; ML Kit's translate fails without them.
   */
  fun translate(text: String): Task<String> = Tasks.forResult("[${options.targetLanguage}] $text")

  override fun close() {}
}
