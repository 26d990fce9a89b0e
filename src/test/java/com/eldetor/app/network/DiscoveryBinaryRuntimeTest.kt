package com.eldetor.app.network

import java.net.InetAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DiscoveryBinaryRuntimeTest {
    /**
     * Referencing StandIns initializes that object before any runtime or resolver is built.
     */
    private val standIns = StandIns
    private val context = RuntimeEnvironment.getApplication()

    private fun runtime(name: String, doh: DohResolver = DohResolver()) =
        DiscoveryBinaryRuntime(context, Fixtures.publicKey, listOf("_discovery.missing.eldetor.test", name), doh)

    private fun revision(runtime: DiscoveryBinaryRuntime) = runtime.resolve(false).document.policy.revision

    /** What the policy monitor runs every 15 minutes. */
    private fun refreshIfDue(runtime: DiscoveryBinaryRuntime) = DiscoveryBinaryRuntime::class.java.getDeclaredField("resolver")
        .apply { isAccessible = true }.get(runtime).let { (it as DiscoveryBinaryResolution).refreshIfDue() }

    private fun diagnostics() = JSONObject(DiscoveryRefreshDiagnostics.json())

    @Test
    fun resolveReadsTheRecordAndDownloadsTheConfiguration() {
        val configuration = Fixtures.configuration(2, listOf(StandIns.relay(), StandIns.direct()))
        StandIns.publish("_discovery.resolve.eldetor.test", configuration)
        // The cache is empty here, so resolve(false) has to read the record and download the body.
        val accepted = runtime("_discovery.resolve.eldetor.test").resolve(false)
        assertEquals(listOf(StandIns.relay().url, StandIns.direct().url), accepted.document.endpoints)
        assertEquals(Fixtures.hex(configuration.second.copyOfRange(68, configuration.second.size)), accepted.digest)
        // A download success records the outcome together with the accepted mode and revision.
        assertEquals(listOf("success", "enforce", "2"), listOf("outcome", "accepted_mode", "accepted_revision").map(diagnostics()::getString))
    }

    @Test
    fun theCacheServesWhileTheStandInsAreDown() {
        val doh = DohStandIn()
        val dohServer = StandIns.server(doh, https = false)
        val origin = ConfigurationOriginStandIn()
        val originServer = StandIns.server(origin)
        val configuration = Fixtures.configuration(6, listOf(Fixtures.Endpoint("127.0.0.1", originServer.port, StandIns.pin)))
        doh.records["_discovery.cache.eldetor.test"] = listOf(DohStandIn.Record("TXT", configuration.first))
        origin.serve(configuration.second)
        val resolver = DohResolver(listOf(dohServer.url("/dns-query").toString()))
        // The first runtime downloads and caches revision 6 while both servers are running.
        val digest = runtime("_discovery.cache.eldetor.test", resolver).resolve(false).digest
        dohServer.shutdown()
        originServer.shutdown()

        // A new runtime over the same preferences has nothing accepted yet, so resolve(false) must
        // succeed from the cache alone.
        val second = runtime("_discovery.cache.eldetor.test", resolver)
        assertEquals(digest, second.resolve(false).digest)
        assertEquals(6, diagnostics().getLong("accepted_revision"))
        // Forcing skips the cache and needs the network, so it fails, and the failure shows in the
        // diagnostics.
        assertThrows(ServiceDiscoveryUnavailableException::class.java) { second.resolve(true) }
        assertEquals(listOf("failure", "discovery_unavailable"), listOf("outcome", "error").map(diagnostics()::getString))
    }

    @Test
    fun refreshesMoveForwardOnlyAndWhenDue() {
        val name = "_discovery.refresh.eldetor.test"
        val runtime = runtime(name)
        StandIns.publish(name, Fixtures.configuration(1, listOf(StandIns.direct())))
        assertEquals(1, revision(runtime))
        StandIns.publish(name, Fixtures.configuration(2, listOf(StandIns.relay())))
        assertEquals(2, runtime.resolve(true).document.policy.revision)
        StandIns.publish(name, Fixtures.configuration(1, listOf(StandIns.direct())))
        // Publishing revision 1 after revision 2 was accepted must fail, and the cache keeps
        // revision 2.
        assertThrows(ServiceDiscoveryUnavailableException::class.java) { runtime.resolve(true) }
        assertEquals(2, revision(runtime))

        // Revision 3 is past half its lifetime; revision 2 is not, so nothing is due yet.
        StandIns.publish(name, Fixtures.configuration(3, listOf(StandIns.direct()), issued = Fixtures.now() - 100, lifetime = 150))
        refreshIfDue(runtime)
        assertEquals(2, revision(runtime))
        // Forcing accepts revision 3 even though it is already past half its lifetime.
        assertEquals(3, runtime.resolve(true).document.policy.revision)
        StandIns.publish(name, Fixtures.configuration(4, listOf(StandIns.direct())))
        // Because the accepted revision 3 is due, this unforced refresh downloads and accepts
        // revision 4.
        refreshIfDue(runtime)
        assertEquals(4, revision(runtime))
        // The cache refuses to write revision 3 over the stored revision 4.
        assertFalse(DiscoveryCache(context).check(DiscoveryCache.State("", ByteArray(0), 3, "", "", emptyMap())))
    }

    @Test
    fun preferredEndpointAndAddressesBelongToTheAcceptedConfiguration() {
        StandIns.publish("_discovery.prefer.eldetor.test", Fixtures.configuration(2, listOf(StandIns.relay(), StandIns.direct())))
        val runtime = runtime("_discovery.prefer.eldetor.test")
        val digest = runtime.resolve(false).digest
        // The endpoint is in the accepted list and the cache holds the accepted digest, so it is
        // stored as preferred.
        assertTrue(runtime.markSuccessful(StandIns.direct().url))
        assertEquals(StandIns.direct().url, runtime.preferredEndpoint())
        // An endpoint outside the accepted list is refused, and nothing is written.
        assertFalse(runtime.markSuccessful("https://unknown.eldetor.test"))
        val answer = DohAddressAnswer(listOf(InetAddress.getByName("127.0.0.1")), Fixtures.now() + 60)
        assertTrue(runtime.rememberAddress(digest, "relay.eldetor.test", answer))
        assertEquals(mapOf("relay.eldetor.test" to answer), runtime.addresses(digest))
        // A digest other than the accepted one can neither store nor read addresses.
        assertFalse(runtime.rememberAddress("0".repeat(64), "relay.eldetor.test", answer))
        assertEquals(emptyMap<String, DohAddressAnswer>(), runtime.addresses("0".repeat(64)))
    }
}
