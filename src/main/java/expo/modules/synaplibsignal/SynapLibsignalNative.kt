/*
 * Each function here is a stateless call that takes Base64 text and returns Base64 text or a map
 * of it. libsignal does the elliptic-curve and HKDF work, and the JDK's Cipher does AES-GCM. The
 * key maps from both generators hold serialized libsignal keys. calculateAgreement and
 * identityKeyFingerprint parse those keys back, so callers pass the strings on unchanged.
 */
package expo.modules.synaplibsignal

import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.ecc.ECPrivateKey
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.kdf.HKDF
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

// libsignal and AES-GCM behind SynapLibsignalModule. Bytes come and go as Base64 strings; a malformed
// key or Base64 string throws.
object SynapLibsignalNative {
  private fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

  /**
   * The JDK's basic decoder accepts no line breaks and no URL-safe characters, and it throws
   * IllegalArgumentException on either.
   */
  private fun decode(base64: String): ByteArray = Base64.getDecoder().decode(base64)

  // Keys in the form that calculateAgreement and identityKeyFingerprint take back.
  private fun keys(publicKey: ECPublicKey, privateKey: ECPrivateKey) =
    mapOf("publicKey" to encode(publicKey.serialize()), "privateKey" to encode(privateKey.serialize()))

  // Loading libsignal's Native class loads its JNI library, so a missing library reports false.
  fun status() = mapOf(
    "native" to runCatching { Class.forName("org.signal.libsignal.internal.Native") }.isSuccess,
    "engine" to "libsignal",
  )

  fun generateIdentityKeyPair() = IdentityKeyPair.generate().let { keys(it.publicKey.publicKey, it.privateKey) }

  fun generateX25519KeyPair() = ECKeyPair.generate().let { keys(it.publicKey, it.privateKey) }

  fun calculateAgreement(privateKeyBase64: String, publicKeyBase64: String) =
    encode(ECPrivateKey(decode(privateKeyBase64)).calculateAgreement(ECPublicKey(decode(publicKeyBase64))))

  /**
   * outputLength counts bytes, so 42 gives 42 bytes, which is 56 Base64 characters; this form of
   * deriveSecrets takes no salt.
   */
  fun hkdf(inputBase64: String, infoUtf8: String, outputLength: Int) =
    encode(HKDF.deriveSecrets(decode(inputBase64), infoUtf8.toByteArray(Charsets.UTF_8), outputLength))

  private fun aesGcm(mode: Int, keyBase64: String, nonceBase64: String, inputBase64: String): String {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // Encryption appends a 128-bit tag and decryption checks it, so 5 plaintext bytes seal to 21
    // bytes; the key must decode to 16, 24 or 32 bytes.
    cipher.init(mode, SecretKeySpec(decode(keyBase64), "AES"), GCMParameterSpec(128, decode(nonceBase64)))
    return encode(cipher.doFinal(decode(inputBase64)))
  }

  fun aesGcmEncrypt(keyBase64: String, nonceBase64: String, plaintextBase64: String) =
    aesGcm(Cipher.ENCRYPT_MODE, keyBase64, nonceBase64, plaintextBase64)

  // The tag is checked, so a wrong key or nonce or a changed ciphertext throws.
  fun aesGcmDecrypt(keyBase64: String, nonceBase64: String, ciphertextBase64: String) =
    aesGcm(Cipher.DECRYPT_MODE, keyBase64, nonceBase64, ciphertextBase64)

  fun identityKeyFingerprint(identityKeyBase64: String): String = IdentityKey(decode(identityKeyBase64)).fingerprint
}
