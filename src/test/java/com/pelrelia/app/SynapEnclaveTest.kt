/*
 * Checks the enclave module's probe on a plain Robolectric device, then with an emulator build
 * fingerprint and a listener on loopback port 27042. It also checks how probe and
 * strongBoxAvailable answer with no StrongBox and with no context.
 */
package com.pelrelia.app

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.synapenclave.SynapEnclaveModule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class SynapEnclaveTest {
  private fun probe() = Start.call(Start.launch(), "SynapEnclave.probe").value as Map<*, *>

  @Test
  fun plainDeviceReportsNoFlags() {
    val clean = mapOf("rooted" to false, "frida" to false, "emulator" to false, "debugger" to false)
    assertEquals(clean + mapOf("strongBox" to false, "reasons" to listOf<String>(), "native" to true), probe())
  }

  @Test
  fun emulatorFieldsAndFridaPortAreReported() {
    ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys")
    // The listener exists only inside use, which closes it afterwards so that other tests find the
    // port free; if the port is already taken, the test fails before probing.
    ServerSocket(27042, 1, InetAddress.getLoopbackAddress()).use {
      val result = probe()
      assertEquals(listOf(true, true), listOf(result["frida"], result["emulator"]))
      // The reasons are expected in this order, with the port's reason before the emulator's.
      assertEquals(listOf("frida_port_27042", "emulator"), result["reasons"])
    }
  }

  @Test
  fun strongBoxWithoutTheFeatureOrAContext() {
    assertEquals(false, Start.call(Start.launch(), "SynapEnclave.strongBoxAvailable").value)
    // Built by hand with a null reactContext instead of through the activity, so probe must reject
    // while strongBoxAvailable still resolves false.
    val module = SynapEnclaveModule().apply { appContext = AppContext(null) }.definition()
    val probe = Promise().also { module.call("probe", listOf(), it) }
    assertEquals("No Android context", probe.message)
    val strongBox = Promise().also { module.call("strongBoxAvailable", listOf(), it) }
    assertEquals(listOf(true, false), listOf(strongBox.settled, strongBox.value))
  }
}
