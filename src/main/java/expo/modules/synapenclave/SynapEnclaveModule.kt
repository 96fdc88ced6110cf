/*
 * Exposes a JavaScript-callable module that reports device integrity signals and whether a
 * StrongBox-backed hardware key can actually be created. The probe function runs root,
 * instrumentation, emulator and debugger checks in turn, and each check appends short reason codes
 * to one shared list that is returned with the booleans. The root and instrumentation checks stop
 * at their first hit, so each adds at most one reason. StrongBox support is confirmed by
 * generating and then deleting a temporary key, not by the feature flag alone.
 */
package expo.modules.synapenclave

import android.content.Context
import android.os.Build
import android.os.Debug
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyPairGenerator

// SynapEnclave native module: hardware-keystore probe + anti-tamper checks.
class SynapEnclaveModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("SynapEnclave")

    AsyncFunction("probe") {
      // With no React context, probe rejects with an exception, while strongBoxAvailable below
      // just resolves false.
      val ctx = appContext.reactContext
        ?: throw Exception("No Android context")
      // The reasons list ends up ordered by check order: root, then instrumentation, then
      // emulator, then debugger.
      val reasons = mutableListOf<String>()
      val rooted = isRooted(reasons)
      val frida = isFrida(reasons)
      val emulator = isEmulator(reasons)
      val debugger = Debug.isDebuggerConnected() || Debug.waitingForDebugger()
      if (debugger) reasons.add("debugger")
      val strongBox = strongBoxAvailable(ctx)
      mapOf(
        "rooted" to rooted,
        "frida" to frida,
        "emulator" to emulator,
        "debugger" to debugger,
        "strongBox" to strongBox,
        "reasons" to reasons,
        "native" to true,
      )
    }

    AsyncFunction("strongBoxAvailable") {
      val ctx = appContext.reactContext ?: return@AsyncFunction false
      strongBoxAvailable(ctx)
    }
  }

  private fun isRooted(reasons: MutableList<String>): Boolean {
    val tags = Build.TAGS
    // This check runs before the su paths, so a test-keys build that also has su reports only
    // "test_keys".
    if (tags != null && tags.contains("test-keys")) {
      reasons.add("test_keys")
      return true
    }
    val su = arrayOf(
      "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su",
      "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
      "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su",
      "/su/bin/su", "/system/xbin/daemonsu", "/system/etc/init.d/99SuperSUDaemon",
      "/dev/com.koushikdutta.superuser.daemon",
    )
    // Only file existence is tested; nothing is executed.
    if (su.any { File(it).exists() }) {
      reasons.add("su_binary")
      return true
    }
    return false
  }

  private fun isFrida(reasons: MutableList<String>): Boolean {
    for (port in intArrayOf(27042, 27043)) {
      try {
        // Each port gets an 80 ms connect timeout, and a refused or timed-out connect moves on to
        // the next port. use closes the socket even on the early return.
        Socket().use { s ->
          s.connect(InetSocketAddress("127.0.0.1", port), 80)
          reasons.add("frida_port_$port")
          return true
        }
      } catch (e: Exception) { /* closed — good */ }
    }
    try {
      // Scans this process's memory map case-insensitively for the three substrings. If the file
      // can't be read, the check reports false instead of failing the probe.
      BufferedReader(FileReader("/proc/self/maps")).use { r ->
        r.lineSequence().forEach { line ->
          val l = line.lowercase()
          if (l.contains("frida") || l.contains("gadget") || l.contains("xposed")) {
            reasons.add("frida_maps")
            return true
          }
        }
      }
    } catch (e: Exception) { /* unreadable — can't assert */ }
    return false
  }

  private fun isEmulator(reasons: MutableList<String>): Boolean {
    // This is true only when every test passes, so one marker, such as a FINGERPRINT starting with
    // "generic", makes isEmu true.
    val noEmulatorMarker = (
      !Build.FINGERPRINT.startsWith("generic") &&
      !Build.FINGERPRINT.startsWith("unknown") &&
      !Build.MODEL.contains("google_sdk") &&
      !Build.MODEL.contains("Emulator") &&
      !Build.MODEL.contains("Android SDK built for x86") &&
      !Build.MANUFACTURER.contains("Genymotion") &&
      !(Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) &&
      Build.PRODUCT != "google_sdk" &&
      !Build.HARDWARE.contains("goldfish") &&
      !Build.HARDWARE.contains("ranchu") && !Build.PRODUCT.contains("sdk") &&
      !Build.PRODUCT.contains("emulator")
      )
    val isEmu = !noEmulatorMarker
    if (isEmu) reasons.add("emulator")
    return isEmu
  }

  private fun strongBoxAvailable(ctx: Context): Boolean {
    // setIsStrongBoxBacked requires API 28 (P), so older releases report false.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
    return try {
      // Try to GENERATE a throwaway StrongBox-backed key — any failure
      // means StrongBox isn't usable on this device.
      if (!ctx.packageManager.hasSystemFeature(
          "android.hardware.strongbox_keystore")) return false
      // A random alias keeps the probe from overwriting an existing key or a leftover probe.
      val probe = "synap_sb_probe_" + java.util.UUID.randomUUID()
      val kpg = KeyPairGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
      kpg.initialize(
        KeyGenParameterSpec.Builder(
          probe, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
          .setDigests(KeyProperties.DIGEST_SHA256)
          .setIsStrongBoxBacked(true)
          .build()
      )
      kpg.generateKeyPair()
      val ks = java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
      // If deletion throws, the catch returns false even though the key was generated.
      ks.deleteEntry(probe)
      true
    } catch (e: Exception) {
      false
    }
  }
}
