/*
 * Drives the libsignal module through Start.call. Each test gets its own lazily launched activity,
 * since JUnit makes a new instance per test. The tests cover agreement symmetry, HKDF length and
 * determinism, the AES-GCM round trip and tamper rejection, fingerprints, and malformed input.
 */
package com.pelrelia.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.signal.libsignal.protocol.IdentityKey
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class SynapLibsignalTest {
  private val activity by lazy { Start.launch() }

  private fun call(function: String, vararg args: Any?) = Start.call(activity, "SynapLibsignal.$function", *args)

  private fun keys(function: String) = call(function).value as Map<*, *>

  @Test
  fun twoX25519PairsAgreeOnOneSecret() {
    assertEquals(true, (call("status").value as Map<*, *>)["native"])
    val a = keys("generateX25519KeyPair")
    val b = keys("generateX25519KeyPair")
    val secret = call("calculateAgreement", a["privateKey"], b["publicKey"]).value as String
    // X25519 gives a 32-byte secret, and each side's private key with the other side's public key
    // must give the same one.
    assertEquals(32, Base64.getDecoder().decode(secret).size)
    assertEquals(secret, call("calculateAgreement", b["privateKey"], a["publicKey"]).value)
  }

  @Test
  fun hkdfGivesTheAskedLengthAndDependsOnInfo() {
    val derived = call("hkdf", "aW5wdXQ=", "info", 42).value as String
    assertEquals(42, Base64.getDecoder().decode(derived).size)
    assertEquals(derived, call("hkdf", "aW5wdXQ=", "info", 42).value)
    // The same input and info give the same bytes, and changing only info must change them.
    assertNotEquals(derived, call("hkdf", "aW5wdXQ=", "other", 42).value)
  }

  @Test
  fun aesGcmRoundTripsAndRejectsAChangedCiphertext() {
    // The key is the 32 bytes 0 to 31, so AES-256 is used, and the 16-character nonce is 12 bytes.
    val key = Base64.getEncoder().encodeToString(ByteArray(32) { it.toByte() })
    val nonce = "AAECAwQFBgcICQoL"
    val sealed = Base64.getDecoder().decode(call("aesGcmEncrypt", key, nonce, "aGVsbG8=").value as String)
    assertEquals("aGVsbG8=", call("aesGcmDecrypt", key, nonce, Base64.getEncoder().encodeToString(sealed)).value)
    // Changing one ciphertext byte must fail the tag check, so decryption rejects with a code.
    sealed[0] = (sealed[0] + 1).toByte()
    assertNotNull(call("aesGcmDecrypt", key, nonce, Base64.getEncoder().encodeToString(sealed)).code)
  }

  @Test
  fun identityKeyFingerprintAndMalformedKeys() {
    val identity = keys("generateIdentityKeyPair")["publicKey"] as String
    assertEquals(
      IdentityKey(Base64.getDecoder().decode(identity)).fingerprint,
      call("identityKeyFingerprint", identity).value,
    )
    // "AAEC" is only 3 bytes, too short for a key, and "not base64!" fails Base64 decoding; both
    // come back as rejections rather than exceptions.
    assertNotNull(call("identityKeyFingerprint", "AAEC").code)
    assertNotNull(call("calculateAgreement", "not base64!", identity).code)
  }
}
