// Stand-ins for Expo's Module and its ModuleDefinition DSL (no Expo module host on the JVM). A function
// whose last argument is a Promise settles it itself; any other resolves with its result. An exception
// thrown by a body rejects the call's promise.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition

  // Functions with arguments are extensions here, so that a body with none takes ModuleDefinition's own.
  inline fun <R, reified P0> ModuleDefinition.AsyncFunction(name: String, crossinline body: (P0) -> R) =
    define(name, listOf(P0::class.java)) { body(it[0] as P0) }

  inline fun <R, reified P0, reified P1> ModuleDefinition.AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    define(name, listOf(P0::class.java, P1::class.java)) { body(it[0] as P0, it[1] as P1) }

  inline fun <R, reified P0, reified P1, reified P2> ModuleDefinition.AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) = define(name, listOf(P0::class.java, P1::class.java, P2::class.java)) {
    body(it[0] as P0, it[1] as P1, it[2] as P2)
  }

  inline fun <R, reified P0, reified P1, reified P2, reified P3> ModuleDefinition.AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = define(name, listOf(P0::class.java, P1::class.java, P2::class.java, P3::class.java)) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
    private set
  var onDestroy: () -> Unit = {}
    private set
  private val functions = HashMap<String, (List<Any?>, Promise) -> Unit>()

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  /** Calls [function] with the JS side's [args]; [promise] settles with its result or error. */
  fun call(function: String, args: List<Any?>, promise: Promise) {
    try {
      functions.getValue(function)(args, promise)
    } catch (e: Exception) {
      // Every failure gets the code ERR here, whereas Expo takes the code from a CodedException.
      promise.reject("ERR", e.message, e)
    }
  }

  fun define(name: String, types: List<Class<*>>, body: (Array<Any?>) -> Any?) {
    functions[name] = { args, promise ->
      val given = args.iterator()
      val values = types.map {
        // Only a Number for an Int is converted, and the number of arguments is not checked; Expo
        // converts each argument to its declared type and checks their number.
        if (it == Promise::class.java) promise
        else given.next().let { v -> if (v is Number && it == Int::class.javaObjectType) v.toInt() else v }
      }
      val result = body(values.toTypedArray())
      if (types.lastOrNull() != Promise::class.java) promise.resolve(result)
    }
  }

  /**
   * Runs just like AsyncFunction here, whereas Expo's Function returns its value to JS
   * synchronously.
   */
  inline fun <R> Function(name: String, crossinline body: () -> R) = define(name, listOf()) { body() }

  inline fun <R> AsyncFunction(name: String, crossinline body: () -> R) = define(name, listOf()) { body() }
}
