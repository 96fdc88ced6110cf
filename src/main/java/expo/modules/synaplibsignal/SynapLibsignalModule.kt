/*
 * Exposes asynchronous, JavaScript-callable functions through the Expo modules API, each passing
 * its arguments unchanged to the matching SynapLibsignalNative method and returning that method's
 * result as the promise value.
 */
package expo.modules.synaplibsignal

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class SynapLibsignalModule : Module() {
  override fun definition() = ModuleDefinition {
    // JavaScript code finds the module by this name, so renaming it breaks every caller on that
    // side.
    Name("SynapLibsignal")

    AsyncFunction("status") {
      SynapLibsignalNative.status()
    }

    AsyncFunction("generateIdentityKeyPair") {
      SynapLibsignalNative.generateIdentityKeyPair()
    }

    AsyncFunction("generateX25519KeyPair") {
      SynapLibsignalNative.generateX25519KeyPair()
    }

    // Expo maps JavaScript arguments by position onto these typed parameters, so JavaScript
    // callers must pass them in this order.
    AsyncFunction("calculateAgreement") { privateKeyBase64: String, publicKeyBase64: String ->
      SynapLibsignalNative.calculateAgreement(privateKeyBase64, publicKeyBase64)
    }

    AsyncFunction("hkdf") { inputBase64: String, infoUtf8: String, outputLength: Int ->
      SynapLibsignalNative.hkdf(inputBase64, infoUtf8, outputLength)
    }

    AsyncFunction("aesGcmEncrypt") { keyBase64: String, nonceBase64: String, plaintextBase64: String ->
      SynapLibsignalNative.aesGcmEncrypt(keyBase64, nonceBase64, plaintextBase64)
    }

    AsyncFunction("aesGcmDecrypt") { keyBase64: String, nonceBase64: String, ciphertextBase64: String ->
      SynapLibsignalNative.aesGcmDecrypt(keyBase64, nonceBase64, ciphertextBase64)
    }

    AsyncFunction("identityKeyFingerprint") { identityKeyBase64: String ->
      SynapLibsignalNative.identityKeyFingerprint(identityKeyBase64)
    }
  }
}
