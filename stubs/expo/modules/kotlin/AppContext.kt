// Stand-ins for Expo's AppContext and Promise (no Expo module host on the JVM). The promise keeps how
// a call settled, for the caller that plays the JS side.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)

class Promise {
  var settled = false
    private set
  var value: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set

  fun resolve(value: Any?) {
    this.value = value
    settled = true
  }

  fun reject(code: String, message: String?, cause: Throwable?) {
    this.code = code
    this.message = message
    settled = true
  }
}
