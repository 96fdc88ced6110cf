// Stand-ins for ML Kit's model classes, which aren't served. RemoteModelManager keeps which models are
// downloaded: download adds, delete removes, and nothing is fetched.
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

class DownloadConditions private constructor() {
  class Builder {
    fun build() = DownloadConditions()
  }
}

open class RemoteModel(val modelName: String)

class RemoteModelManager private constructor() {
  /**
   * Held in memory only, while ML Kit keeps downloaded models on the device.
   */
  private val downloaded = ConcurrentHashMap.newKeySet<String>()

  /**
   * conditions is ignored here; ML Kit waits until they are met.
   */
  fun download(model: RemoteModel, conditions: DownloadConditions): Task<Void> {
    downloaded.add(model.modelName)
    return Tasks.forResult(null)
  }

  fun deleteDownloadedModel(model: RemoteModel): Task<Void> {
    downloaded.remove(model.modelName)
    return Tasks.forResult(null)
  }

  fun isModelDownloaded(model: RemoteModel): Task<Boolean> = Tasks.forResult(model.modelName in downloaded)

  companion object {
    private val instance = RemoteModelManager()

    @JvmStatic
    fun getInstance() = instance
  }
}
