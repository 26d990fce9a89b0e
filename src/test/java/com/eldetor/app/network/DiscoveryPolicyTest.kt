/*
 * Tests the JSON discovery format in DiscoveryPolicy with an RSA key from Fixtures. It covers
 * parsing a quoted, chunked TXT record, signature checks, and select keeping the highest revision
 * at or above a floor. It also checks that select refuses a digest mismatch at the same revision,
 * that cached reuses a stored envelope, and that a clock gone back is refused.
 */
package com.eldetor.app.network

import java.security.KeyPairGenerator
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class DiscoveryPolicyTest {
    private val now = Fixtures.now()

    private fun envelope(revision: Long, vararg endpoints: String) = Fixtures.envelope(
        JSONObject().put("purpose", "eldetor-discovery-v1").put("protocol", 1).put("revision", revision)
            .put("issued_at", now - 10).put("expires_at", now + 3600).put("endpoints", JSONArray(endpoints.toList())),
    )

    @Test
    fun signedTxtRecordIsVerifiedAndSelectKeepsTheHighestRevision() {
        val raw = envelope(3, "https://a.eldetor.test", "https://b.eldetor.test:8443")
        // Builds a record the way a TXT answer carries it: a DJ1: prefix, then URL-safe Base64 of
        // the envelope cut into 40-character pieces, each quoted and separated by spaces. txt must
        // join the pieces back together.
        val record = "\"DJ1:" + Base64.getUrlEncoder().encodeToString(raw.toByteArray()).chunked(40).joinToString("\" \"") + "\""
        val document = DiscoveryPolicy.verify(DiscoveryPolicy.txt(record), Fixtures.rsa.public, now)
        assertEquals(listOf("https://a.eldetor.test", "https://b.eldetor.test:8443"), document.endpoints)
        val older = DiscoveryPolicy.verify(envelope(2, "https://c.eldetor.test"), Fixtures.rsa.public, now)
        // With floor 2, select picks revision 3 over revision 2, whatever their order in the list.
        assertEquals(document, DiscoveryPolicy.select(listOf(older, document), 2, ""))
        assertThrows(IllegalArgumentException::class.java) { DiscoveryPolicy.select(listOf(older), 3, "") }
        val changed = DiscoveryPolicy.verify(envelope(3, "https://c.eldetor.test"), Fixtures.rsa.public, now)
        // Revision 3 with other endpoints has another digest, so select refuses it once the known
        // digest is given.
        assertThrows(IllegalArgumentException::class.java) { DiscoveryPolicy.select(listOf(changed), 3, document.digest) }
        assertEquals(document, DiscoveryPolicy.cached(raw, Fixtures.rsa.public, now, now, 3, document.digest))
    }

    @Test
    fun badSignatureAndClockGoneBackAreRefused() {
        val raw = envelope(1, "https://a.eldetor.test")
        val other = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        assertThrows(IllegalArgumentException::class.java) { DiscoveryPolicy.verify(raw, other.public, now) }
        // A clock gone back 120 seconds makes requireClock throw, while cached returns null in the
        // same case.
        assertThrows(IllegalArgumentException::class.java) { DiscoveryPolicy.requireClock(now, now + 120) }
        assertNull(DiscoveryPolicy.cached(raw, Fixtures.rsa.public, now, now + 120, 0, ""))
    }
}
