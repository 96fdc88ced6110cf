// Stand-in for React Native's ReactActivityDelegate: there is no React host to start on the JVM.
package com.facebook.react

import android.app.Activity
import android.os.Bundle

open class ReactActivityDelegate(val activity: Activity, val mainComponentName: String?) {
  /**
   * Empty here, whereas React Native's delegate loads the JS app in onCreate.
   */
  open fun onCreate(savedInstanceState: Bundle?) {}

  open fun onDestroy() {}
}
