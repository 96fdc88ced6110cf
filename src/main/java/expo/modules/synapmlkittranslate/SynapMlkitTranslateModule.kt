/*
 * Exposes on-device translation and language detection from ML Kit to an Expo JavaScript app
 * through one module definition. Each call reduces the caller's language code with normalize and
 * maps it to an ML Kit language. A language that cannot be mapped is reported as false, or as an
 * UNSUPPORTED rejection. Model state is shared through the RemoteModelManager singleton, so
 * downloadModel must finish for both languages before translate can succeed. Every async function
 * settles its promise from the success or failure listener of the ML Kit task it starts.
 */
package expo.modules.synapmlkittranslate

import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.TranslatorOptions
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.Locale

/**
 * Traducción en el dispositivo con ML Kit.
 *
 * Los paquetes de idioma solo se descargan al llamar a [downloadModel].
 * Mientras un idioma no esté descargado, translate rechaza con MODEL_MISSING.
 */
class SynapMlkitTranslateModule : Module() {

  /**
   * Example: " PT-br " becomes "pt-br" after trim and lowercase, and take(2) gives "pt";
   * "zh-Hant-TW" takes the zh branch and gives "zh". Every lookup and every code echoed back by
   * translate goes through this function.
   */
  private fun normalize(code: String): String {
    val c = code.trim().lowercase(Locale.ROOT)
    // Se queda con el código de idioma de dos letras (sin región);
    // todas las variantes de chino se agrupan en "zh".
    return if (c.startsWith("zh")) "zh" else c.take(2)
  }

  override fun definition() = ModuleDefinition {
    Name("SynapMlkitTranslate")

    Function("engine") {
      // Identifica el motor de traducción.
      mapOf(
        "name" to "mlkit",
        "platform" to "android",
        "native" to true,
      )
    }

    // Lista de códigos que ML Kit reconoce.
    Function("supportedLanguageCodes") {
      TranslateLanguage.getAllLanguages().toList()
    }

    // ¿Está el modelo del idioma en el teléfono?
    AsyncFunction("isModelDownloaded") { code: String, promise: Promise ->
      val lang = TranslateLanguage.fromLanguageTag(normalize(code))
      // An unsupported code is answered as not downloaded rather than as an error, so callers get
      // a plain boolean for any input.
      if (lang == null) {
        promise.resolve(false)
        return@AsyncFunction
      }
      val model = TranslateRemoteModel.Builder(lang).build()
      RemoteModelManager.getInstance().isModelDownloaded(model)
        .addOnSuccessListener { promise.resolve(it) }
        .addOnFailureListener { promise.reject("MODEL_CHECK", it.message, it) }
    }

    // Descarga del modelo del idioma.
    AsyncFunction("downloadModel") { code: String, promise: Promise ->
      val lang = TranslateLanguage.fromLanguageTag(normalize(code))
      // Unlike isModelDownloaded and deleteModel, a download of an unmappable code is rejected, so
      // the caller can tell that no pack exists for it.
      if (lang == null) {
        promise.reject("UNSUPPORTED", "Idioma no soportado por ML Kit: $code", null)
        return@AsyncFunction
      }
      val model = TranslateRemoteModel.Builder(lang).build()
      // The builder sets no requirements here, so no network or charging condition is set on this
      // download.
      val conds = DownloadConditions.Builder().build()
      RemoteModelManager.getInstance()
        .download(model, conds)
        .addOnSuccessListener { promise.resolve(true) }
        .addOnFailureListener { promise.reject("DOWNLOAD", it.message, it) }
    }

    // Eliminar un modelo del teléfono.
    AsyncFunction("deleteModel") { code: String, promise: Promise ->
      val lang = TranslateLanguage.fromLanguageTag(normalize(code))
      // There is nothing to delete for an unmappable code, so the call resolves false without
      // asking the model manager.
      if (lang == null) {
        promise.resolve(false)
        return@AsyncFunction
      }
      val model = TranslateRemoteModel.Builder(lang).build()
      RemoteModelManager.getInstance()
        .deleteDownloadedModel(model)
        .addOnSuccessListener { promise.resolve(true) }
        .addOnFailureListener { promise.reject("DELETE", it.message, it) }
    }

    // Detección de idioma; devuelve null si no se reconoce ("und").
    AsyncFunction("identifyLanguage") { text: String, promise: Promise ->
      val client = LanguageIdentification.getClient()
      client.identifyLanguage(text)
        .addOnSuccessListener { code ->
          promise.resolve(if (code == "und") null else code)
          // A new identification client is created on each call and closed in both listeners, so
          // none is left open once the promise settles.
          client.close()
        }
        .addOnFailureListener {
          client.close()
          promise.reject("IDENTIFY", it.message, it)
        }
    }

    // The caller's raw codes are kept only for the UNSUPPORTED message; all later steps and the
    // returned map use the normalized codes.
    AsyncFunction("translate") { text: String, source: String, target: String, promise: Promise ->
      val src = normalize(source)
      val tgt = normalize(target)
      // This check runs before any support lookup. For example, "en-US" to "en-GB" both become
      // "en" and return the input text with unchanged true, even for a code ML Kit does not know.
      if (src == tgt) {
        promise.resolve(mapOf(
          "text" to text,
          "sourceLanguage" to src,
          "targetLanguage" to tgt,
          "via" to "mlkit",
          "unchanged" to true,
        ))
        return@AsyncFunction
      }
      val srcLang = TranslateLanguage.fromLanguageTag(src)
      val tgtLang = TranslateLanguage.fromLanguageTag(tgt)
      // One unmappable side is enough to reject the whole pair.
      if (srcLang == null || tgtLang == null) {
        promise.reject("UNSUPPORTED", "Par de idiomas no soportado: $source → $target", null)
        return@AsyncFunction
      }
      // Verificamos que ambos modelos estén instalados antes de
      // traducir; si falta uno, se rechaza con MODEL_MISSING.
      val mm = RemoteModelManager.getInstance()
      val srcModel = TranslateRemoteModel.Builder(srcLang).build()
      val tgtModel = TranslateRemoteModel.Builder(tgtLang).build()
      // The source model is checked before the target model, so when both are missing only the
      // source code is named in the MODEL_MISSING message. A failure of either check rejects with
      // MODEL_CHECK.
      mm.isModelDownloaded(srcModel).addOnSuccessListener { srcReady ->
        if (srcReady != true) {
          promise.reject(
            "MODEL_MISSING",
            "Falta el paquete de idioma \"$src\". Se baja una vez. Después no sale del teléfono.",
            null,
          )
          return@addOnSuccessListener
        }
        mm.isModelDownloaded(tgtModel).addOnSuccessListener { tgtReady ->
          if (tgtReady != true) {
            promise.reject(
              "MODEL_MISSING",
              "Falta el paquete de idioma \"$tgt\". Se baja una vez. Después no sale del teléfono.",
              null,
            )
            return@addOnSuccessListener
          }
          // This is reached only after both models are confirmed on the device, so the translator
          // is built without requesting a download.
          val options = TranslatorOptions.Builder()
            .setSourceLanguage(srcLang)
            .setTargetLanguage(tgtLang)
            .build()
          val translator = Translation.getClient(options)
          translator.translate(text)
            .addOnSuccessListener { translated ->
              promise.resolve(mapOf(
                "text" to translated,
                "sourceLanguage" to src,
                "targetLanguage" to tgt,
                "via" to "mlkit",
                "unchanged" to false,
              ))
              // The translator is closed once it has produced a result, so each call releases the
              // client it created.
              translator.close()
            }
            .addOnFailureListener {
              // The client is closed on failure too, before the error is passed to the caller as
              // TRANSLATE.
              translator.close()
              promise.reject("TRANSLATE", it.message, it)
            }
        }.addOnFailureListener { promise.reject("MODEL_CHECK", it.message, it) }
      }.addOnFailureListener { promise.reject("MODEL_CHECK", it.message, it) }
    }
  }
}
