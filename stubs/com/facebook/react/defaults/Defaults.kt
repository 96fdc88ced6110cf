// Stand-ins for React Native's default delegate and New Architecture switch (no renderer on the JVM).
package com.facebook.react.defaults

import android.app.Activity
import com.facebook.react.ReactActivityDelegate

/**
 * fabricEnabled is ignored here; React Native's delegate uses it when making the root view.
 */
open class DefaultReactActivityDelegate(activity: Activity, mainComponentName: String, fabricEnabled: Boolean) :
  ReactActivityDelegate(activity, mainComponentName)

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled = false
}
