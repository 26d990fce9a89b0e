/*
 * Tests two things: TransportPolicy.authorized, which checks an origin and purpose against the
 * policy at a given time and returns the pins to enforce, and retryableTlsInterruption, which
 * tells interrupted TLS apart from pin failures.
 */
package com.eldetor.app.network

import java.net.SocketException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TransportPolicyTest {
    /**
     * The pin windows overlap from 400 to 500, so at 450 both pins are returned; after 1000
     * neither is valid.
     */
    private fun policy(mode: String, kind: String = "owned_direct") = TransportPolicy(4, 2000, mode, listOf(
        TransportPolicy.Origin("o1", "https://a.eldetor.test", kind, listOf("api"), listOf(
            TransportPolicy.Pin("sha256/old", 100, 500), TransportPolicy.Pin("sha256/new", 400, 1000),
        )),
    ))

    private fun refusal(policy: TransportPolicy, origin: String, purpose: String, now: Long) =
        assertThrows(TransportSecurityException::class.java) { policy.authorized(origin, purpose, now) }.code

    @Test
    fun routesArePinnedOnlyWhileAPinIsValidUnderEnforce() {
        assertEquals(listOf("sha256/old", "sha256/new"), policy("enforce").authorized("https://a.eldetor.test", "api", 450).second)
        assertEquals("origin_unauthorized", refusal(policy("enforce"), "https://b.eldetor.test", "api", 450))
        assertEquals("origin_unauthorized", refusal(policy("enforce"), "https://a.eldetor.test", "media", 450))
        assertEquals("pin_expired", refusal(policy("enforce"), "https://a.eldetor.test", "api", 1001))
        // Mode off, or an origin kind other than owned_direct (cdn here), yields no pins even past
        // expiry, instead of a refusal.
        assertEquals(emptyList<String>(), policy("off").authorized("https://a.eldetor.test", "api", 1001).second)
        assertEquals(emptyList<String>(), policy("enforce", "cdn").authorized("https://a.eldetor.test", "api", 1001).second)
        assertNull(TransportPolicy.parse(JSONObject().put("revision", 1)))
    }

    @Test
    fun onlyInterruptedTlsIsRetryable() {
        // The cause decides: an SSLException wrapping a SocketException is retryable.
        // SSLPeerUnverifiedException, though itself an SSLException, is not.
        assertTrue(retryableTlsInterruption(SSLException("closed", SocketException("reset"))))
        assertFalse(retryableTlsInterruption(SSLPeerUnverifiedException("Certificate pinning failure")))
    }
}
