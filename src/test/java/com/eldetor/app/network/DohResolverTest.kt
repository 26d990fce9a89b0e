/*
 * Exercises DohResolver against the JSON DoH server in StandIns. It covers TXT and address
 * answers, expiry derived from TTLs, missing names, fall-through across several server URLs and
 * recognition of IP literals. All tests share the server's record table, so each test adds records
 * under its own names.
 */
package com.eldetor.app.network

import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DohResolverTest {
    private val doh = StandIns.doh
    private val resolver = DohResolver(listOf(StandIns.dohServer.url("/dns-query").toString()))

    @Test
    fun recordsAreReadFromTheServer() {
        // The TTLs are 120 and 30. The check below shows expiresAt follows the smaller one, 30
        // seconds, with one second of slack in case the clock moves on after before is read.
        doh.records["multi.eldetor.test"] = listOf(
            DohStandIn.Record("A", "127.0.0.3", 120), DohStandIn.Record("AAAA", "::1", 30),
            DohStandIn.Record("TXT", "\"DB1:abc\" \"def\""),
        )
        // TXT data comes back exactly as stored, with the quotes and both strings intact.
        assertEquals(listOf("\"DB1:abc\" \"def\""), resolver.txt("multi.eldetor.test"))
        val before = System.currentTimeMillis() / 1000
        val answer = resolver.addresses("multi.eldetor.test")
        // ::1 is printed in Java's fully expanded IPv6 form.
        assertEquals(listOf("127.0.0.3", "0:0:0:0:0:0:0:1"), answer.addresses.map { it.hostAddress })
        assertTrue(answer.expiresAt - before in 30..31)
        // A missing name is answered with NXDOMAIN. txt turns that into an empty list, while
        // lookup throws.
        assertEquals(emptyList<String>(), resolver.txt("missing.eldetor.test"))
        assertThrows(UnknownHostException::class.java) { resolver.lookup("missing.eldetor.test") }
    }

    @Test
    fun aFailingServerFallsThroughToTheNext() {
        val failing = StandIns.server(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(503)
        }, https = false)
        val resolver = DohResolver(listOf(failing.url("/dns-query").toString(), StandIns.dohServer.url("/dns-query").toString()))
        assertEquals(listOf(InetAddress.getByName("127.0.0.1")), resolver.lookup("relay.eldetor.test"))
        // One A and one AAAA query reached the failing server first.
        assertEquals(2, failing.requestCount)
        failing.shutdown()
    }

    @Test
    fun onlyAddressLiteralsAreLiterals() {
        assertEquals(InetAddress.getByName("127.0.0.1"), DohResolver.literal("127.0.0.1"))
        assertEquals(InetAddress.getByName("::1"), DohResolver.literal("::1"))
        assertNull(DohResolver.literal("relay.eldetor.test"))
        // g is not a hex digit, so g::1 counts as a name, not a literal.
        assertNull(DohResolver.literal("g::1"))
    }
}
