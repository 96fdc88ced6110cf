/*
 * Each listed class needs a no-argument constructor, because the wrapper creates it by reflection.
 * This order is also the order of creation and of the wrapper's map, and a module whose Name
 * repeats an earlier one replaces it there.
 */
package expo.modules

import expo.modules.kotlin.modules.Module
import expo.modules.synapenclave.SynapEnclaveModule
import expo.modules.synaplibsignal.SynapLibsignalModule
import expo.modules.synapmlkittranslate.SynapMlkitTranslateModule
import expo.modules.synapsqlcipher.SynapSqlCipherModule

// The app's module list, which Expo's autolinking would generate: the wrapper's start creates these.
object ExpoModulesPackageList {
  @JvmStatic
  fun getModulesList(): List<Class<out Module>> = listOf(
    SynapEnclaveModule::class.java,
    SynapLibsignalModule::class.java,
    SynapMlkitTranslateModule::class.java,
    SynapSqlCipherModule::class.java,
  )
}
