// Stand-in for Expo's ReactActivityDelegateWrapper (no Expo module host on the JVM): its start creates
// the modules that ExpoModulesPackageList names, with the activity as reactContext, so that the JS side
// reaches each by its Name; its destroy runs their OnDestroy.
package expo.modules

import android.app.Activity
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleDefinition

class ReactActivityDelegateWrapper(
  activity: Activity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  val modules = LinkedHashMap<String, ModuleDefinition>()

  override fun onCreate(savedInstanceState: Bundle?) {
    delegate.onCreate(savedInstanceState)
    val appContext = AppContext(activity)
    for (type in ExpoModulesPackageList.getModulesList()) {
      val module = type.getDeclaredConstructor().newInstance()
      module.appContext = appContext
      module.definition().let { modules[it.name] = it }
    }
  }

  override fun onDestroy() {
    modules.values.forEach { it.onDestroy() }
    delegate.onDestroy()
  }
}
