/*
 * Tests DiscoveryPairPolicy and DiscoveryBinaryPolicy on configurations built by Fixtures. A valid
 * record and body must decode to the endpoints, revision, mode and pins that were encoded. Each of
 * these must be refused with IllegalArgumentException: a non-minimal varint, trailing bytes, a
 * body whose pins disagree with its record, a stored digest that differs, and a floor above the
 * revision.
 */
package com.eldetor.app.network

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DiscoveryBinaryPolicyTest {
    private val pin = ByteArray(32) { it.toByte() }
    private val endpoints = listOf(
        Fixtures.Endpoint("relay.eldetor.test", 443, pin),
        Fixtures.Endpoint("127.0.0.1", 8443, ByteArray(32) { 7 }),
    )
    private val policy = DiscoveryPairPolicy(Fixtures.publicKey)

    @Test
    fun signedRecordAndConfigurationGiveWhatWasEncoded() {
        val (txt, body) = Fixtures.configuration(5, endpoints)
        // The record alone yields only the first endpoint as its bootstrap list, while the
        // verified body gives both, in order.
        assertEquals(listOf("https://relay.eldetor.test"), policy.bootstrap(txt, Fixtures.now()).endpoints)
        val accepted = policy.verify(txt, body, Fixtures.now(), 5)
        assertEquals(listOf("https://relay.eldetor.test", "https://127.0.0.1:8443"), accepted.document.endpoints)
        assertEquals(5, accepted.document.policy.revision)
        assertEquals("enforce", accepted.document.policy.mode)
        val (_, pins) = accepted.document.policy.authorized("https://relay.eldetor.test", "api", Fixtures.now())
        // The pin is expected as sha256/ followed by standard Base64 of the 32 pin bytes, the form
        // CertificatePinner takes.
        assertEquals(listOf("sha256/" + Base64.getEncoder().encodeToString(pin)), pins)
        // The digest must be the lowercase hex of the body from byte 68 to its end.
        assertEquals(Fixtures.hex(body.copyOfRange(68, body.size)), accepted.digest)
    }

    @Test
    fun malformedOrMismatchedPoliciesAreRefused() {
        val raw = Fixtures.policy(5, endpoints)
        DiscoveryBinaryPolicy.decode(raw)
        // The schema varint 2 written in two bytes, with the inner size grown by one.
        val nonMinimal = byteArrayOf((raw[0] + 1).toByte(), 0x82.toByte(), 0) + raw.copyOfRange(2, raw.size)
        assertThrows(IllegalArgumentException::class.java) { DiscoveryBinaryPolicy.decode(nonMinimal) }
        // A single extra trailing byte must also be refused, so decoding has to consume the input
        // exactly.
        assertThrows(IllegalArgumentException::class.java) { DiscoveryBinaryPolicy.decode(raw + 0) }

        val otherPins = Fixtures.body(Fixtures.policy(5, listOf(Fixtures.Endpoint("relay.eldetor.test", 443, ByteArray(32)))))
        // The record signs a policy whose pin differs from the one in the body, so the pair must
        // not verify.
        val txt = Fixtures.record(Fixtures.policy(5, endpoints.take(1)), otherPins)
        assertThrows(IllegalArgumentException::class.java) { policy.verify(txt, otherPins, Fixtures.now()) }

        val (record, body) = Fixtures.configuration(5, endpoints)
        // At the same revision floor, a stored digest that differs from the body's is refused.
        assertThrows(IllegalArgumentException::class.java) { policy.verify(record, body, Fixtures.now(), 5, "0".repeat(64)) }
        // A floor of 6 refuses a configuration at revision 5.
        assertThrows(IllegalArgumentException::class.java) { policy.verify(record, body, Fixtures.now(), 6) }
    }
}
