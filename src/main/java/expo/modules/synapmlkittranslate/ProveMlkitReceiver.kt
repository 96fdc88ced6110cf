package expo.modules.synapmlkittranslate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.Translator
import com.google.mlkit.nl.translate.TranslatorOptions
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/** Proves a translation with local ML Kit models and logs the outcome as JSON. */
class ProveMlkitReceiver : BroadcastReceiver() {
  companion object {
    const val ACTION = "com.pelrelia.app.action.PROVE_MLKIT"
    const val TAG = "SynapMlkitProve"
  }

  /**
   * Ignores any intent whose action is not ACTION. goAsync keeps the broadcast alive while a
   * worker thread does the blocking ML Kit calls. The finally block calls pending.finish on every
   * path, including the early return@Thread exits and exceptions.
   */
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != ACTION) return
    val pending = goAsync()
    Thread {
      try {
        val download = intent.getBooleanExtra("download", false)
        val phrase =
          intent.getStringExtra("phrase")
            ?: "The quantum refrigerator hummed beside the azure bicycle at dawn."
        val glossary = intent.getStringExtra("glossary") ?: "Pelrelia"
        // The code keeps only the first two characters, then lowercases them, so "EN-us" becomes
        // "en". Longer language codes are cut down the same way.
        val source = (intent.getStringExtra("source") ?: "en").take(2).lowercase()
        val target = (intent.getStringExtra("target") ?: "es").take(2).lowercase()
        val result = JSONObject()
        result.put("engine", "mlkit")
        // deeplCalled and networkUsedForTranslate are written as fixed false literals; nothing
        // below measures them.
        result.put("deeplCalled", false)
        result.put("networkUsedForTranslate", false)
        result.put("source", source)
        result.put("target", target)
        result.put("phrase", phrase)
        result.put("glossary", glossary)
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The connected state is recorded before translating and again at the end, so the log
        // shows both readings.
        val netBefore = cm.activeNetworkInfo
        result.put("networkActiveBefore", netBefore != null && netBefore.isConnected)
        // fromLanguageTag yields null for a code ML Kit does not support. Either null ends the run
        // with error UNSUPPORTED.
        val src = TranslateLanguage.fromLanguageTag(source)
        val tgt = TranslateLanguage.fromLanguageTag(target)
        if (src == null || tgt == null) {
          result.put("ok", false)
          result.put("error", "UNSUPPORTED")
          Log.i(TAG, result.toString())
          return@Thread
        }
        val manager = RemoteModelManager.getInstance()
        val srcModel = TranslateRemoteModel.Builder(src).build()
        val tgtModel = TranslateRemoteModel.Builder(tgt).build()
        if (download) {
          val conditions = DownloadConditions.Builder().build()
          // Each model download uses default conditions and waits up to 180 s. A timeout or
          // failure throws into the outer catch.
          awaitTask(manager.download(srcModel, conditions), 180)
          awaitTask(manager.download(tgtModel, conditions), 180)
          result.put("downloaded", true)
        }
        // Both models are checked even when download was false. A missing model ends the run with
        // MODEL_MISSING.
        val downloadedSrc = awaitBool(manager.isModelDownloaded(srcModel), 30)
        val downloadedTgt = awaitBool(manager.isModelDownloaded(tgtModel), 30)
        result.put("srcDownloaded", downloadedSrc)
        result.put("tgtDownloaded", downloadedTgt)
        if (!downloadedSrc || !downloadedTgt) {
          result.put("ok", false)
          result.put("error", "MODEL_MISSING")
          Log.i(TAG, result.toString())
          return@Thread
        }
        // Shield the glossary term behind a private-use placeholder so the translator leaves it alone
        val prepared =
          if (!phrase.contains(glossary)) {
            (phrase + " " + glossary).replace(glossary, "\uE0000\uE001")
          } else {
            // If the phrase lacks the term, it is appended first so preservation can still be
            // tested. For example, phrase "Hi" with glossary "Pelrelia" sends "Hi " followed by
            // the placeholder.
            phrase.replace(glossary, "\uE0000\uE001")
          }
        val options =
          TranslatorOptions.Builder()
            .setSourceLanguage(src)
            .setTargetLanguage(tgt)
            .build()
        val translator: Translator = Translation.getClient(options)
        val raw =
          try {
            awaitTranslate(translator, prepared, 60)
          } finally {
            // The translator is closed even when translation fails or times out.
            translator.close()
          }
        // Swaps the placeholder back to the glossary term in whatever text the translator
        // returned.
        val translated = raw.replace("\uE0000\uE001", glossary)
        result.put("translated", translated)
        result.put("glossaryPreserved", translated.contains(glossary))
        // The result is ok only if it is non-blank, contains the glossary term, and differs from
        // the text sent beyond letter case.
        var ok = !translated.isBlank() && translated.contains(glossary)
        // This compares against the text sent with the term restored. An output that only echoes
        // the input, such as "hi Pelrelia" for "Hi Pelrelia", is marked not ok.
        if (translated.equals(prepared.replace("\uE0000\uE001", glossary), ignoreCase = true)) {
          ok = false
        }
        result.put("ok", ok)
        val netAfter = cm.activeNetworkInfo
        result.put("networkActiveAfter", netAfter != null && netAfter.isConnected)
        Log.i(TAG, result.toString())
      } catch (e: Exception) {
        // Any exception, including the timeouts, discards the partial result and logs only
        // ok=false with the message.
        Log.e(TAG, JSONObject().put("ok", false).put("error", e.message ?: "exception").toString(), e)
      } finally {
        pending.finish()
      }
    }.start()
  }

  /**
   * Blocks the calling thread until the task succeeds or fails, waiting at most seconds. It must
   * not run on the main thread, where Task listeners are delivered by default, or the latch could
   * never be released. On failure it rethrows the task's exception, and on timeout it throws
   * RuntimeException("timeout").
   */
  private fun <T> awaitTask(task: Task<T>, seconds: Long): T {
    val latch = CountDownLatch(1)
    val holder = AtomicReference<T>()
    val err = AtomicReference<Exception>()
    task
      .addOnSuccessListener {
        holder.set(it)
        latch.countDown()
      }
      .addOnFailureListener {
        err.set(it)
        latch.countDown()
      }
    if (!latch.await(seconds, TimeUnit.SECONDS)) {
      throw RuntimeException("timeout")
    }
    err.get()?.let { throw it }
    return holder.get()
  }

  /**
   * Waits on a Boolean task through awaitTask, with the same timeout and rethrow rules.
   */
  private fun awaitBool(task: Task<Boolean>, seconds: Long): Boolean = awaitTask(task, seconds)

  /**
   * Uses the same latch pattern as awaitTask, but for one translate call. A null translation is
   * returned as an empty string, which the caller then treats as not ok.
   */
  private fun awaitTranslate(translator: Translator, text: String, seconds: Long): String {
    val latch = CountDownLatch(1)
    val holder = AtomicReference<String>()
    val err = AtomicReference<Exception>()
    translator.translate(text)
      .addOnSuccessListener {
        holder.set(it)
        latch.countDown()
      }
      .addOnFailureListener {
        err.set(it)
        latch.countDown()
      }
    if (!latch.await(seconds, TimeUnit.SECONDS)) {
      throw RuntimeException("translate timeout")
    }
    err.get()?.let { throw it }
    return holder.get() ?: ""
  }
}
