/*
 * Wraps Tink's Ed25519 verifier with size checks: a 32-byte public key copied at construction, and
 * a 64-byte signature over at most 32836 message bytes.
 */
package com.eldetor.app.network

import com.google.crypto.tink.subtle.Ed25519Verify

import java.security.GeneralSecurityException

internal class DiscoverySignature(publicKey: ByteArray) {
  private val verifier: Ed25519Verify

  init {
    val key = publicKey.copyOf()
    require(key.size == 32)
    verifier = Ed25519Verify(key)
  }

  @Throws(GeneralSecurityException::class)
  fun verify(signature: ByteArray, message: ByteArray) {
    require(signature.size == 64)
    require(message.size <= 32836)
    verifier.verify(signature, message)
  }
}
