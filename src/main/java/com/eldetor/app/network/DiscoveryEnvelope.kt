/*
 * Parses and signature-checks the two discovery records: the bootstrap token taken from text, and
 * the downloaded full configuration, which must hash to the digest carried in the bootstrap.
 */
package com.eldetor.app.network

import java.security.MessageDigest
import java.util.Base64

class DiscoveryEnvelope(publicKey: ByteArray) {
    private val verifier = DiscoverySignature(publicKey)

    fun bootstrap(txt: String): Bootstrap {
        require(txt.length <= 2048)
        val token = txt.filterNot { it == '"' || it == ' ' || it == '\t' || it == '\r' || it == '\n' }
        require(token.startsWith("DB1:"))
        val encoded = token.substring(4)
        val record = Base64.getUrlDecoder().decode(encoded)
        // Encoding again without padding must give back the input, so padded or non-canonical
        // forms are rejected; more than 96 bytes leaves room for the 64-byte signature, a 32-byte
        // digest and at least one policy byte.
        require(record.size > 96 && Base64.getUrlEncoder().withoutPadding().encodeToString(record) == encoded)
        val policy = record.copyOfRange(64, record.size)
        verifier.verify(record.copyOfRange(0, 64), "eldetor-discovery-bootstrap-v1\n".toByteArray() + policy)
        return Bootstrap(policy.copyOfRange(0, 32), policy.copyOfRange(32, policy.size))
    }

    fun full(bootstrap: Bootstrap, body: ByteArray): ByteArray {
        // The 69-byte minimum is the 4-byte DCF1 tag, the 64-byte signature and one policy byte;
        // the hash covers the whole body, including the tag and the signature.
        require(body.size in 69..32836 && body.copyOfRange(0, 4).contentEquals("DCF1".toByteArray(Charsets.US_ASCII)) &&
            MessageDigest.isEqual(MessageDigest.getInstance("SHA-256").digest(body), bootstrap.digest()))
        val policy = body.copyOfRange(68, body.size)
        verifier.verify(body.copyOfRange(4, 68), "eldetor-full-configuration-v1\n".toByteArray() + policy)
        return policy
    }

    class Bootstrap(digest: ByteArray, policy: ByteArray) {
        private val digestBytes = digest.copyOf()
        private val policyBytes = policy.copyOf()
        fun digest(): ByteArray = digestBytes.copyOf()
        fun policy(): ByteArray = policyBytes.copyOf()
    }
}
