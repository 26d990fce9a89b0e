/*
 * Runs LauncherDiscovery against the local DoH and origin servers from StandIns. Signed records
 * and bodies are published, and a DiscoveryBinaryRuntime holding the test Ed25519 key is injected
 * by reflection. Discovery runs on a worker thread. Other tests cover the signed relay schedule in
 * RelayScheduleRuntime, the weighted ordering in EndpointBalance and StartupApiDns reusing
 * remembered answers until they expire.
 */
package com.eldetor.app.network

import java.net.InetAddress
import java.net.UnknownHostException
import kotlin.concurrent.thread
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LauncherDiscoveryTest {
    // Initialised first: LauncherDiscovery reads the DoH setting the stand-ins set.
    private val standIns = StandIns
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Sets the private static field directly. getDeclaredField throws if the field is renamed,
     * which fails every test that installs a runtime.
     */
    private fun install(runtime: DiscoveryBinaryRuntime?) = LauncherDiscovery::class.java.getDeclaredField("binaryRuntime")
        .apply { isAccessible = true }.set(null, runtime)

    /** Runs `block` off the main looper, as the app does, and rethrows what it threw. */
    private fun <T> worker(block: () -> T): T {
        var result: Result<T>? = null
        // join makes result visible to this thread, and runCatching carries any exception across
        // so that assertThrows sees its original type.
        thread { result = runCatching(block) }.join()
        return result!!.getOrThrow()
    }

    private fun schedule(revision: Long, weights: Map<String, Int>, expires: Long = Fixtures.now() + 600) = Fixtures.envelope(
        JSONObject().put("purpose", "eldetor-relay-schedule-v1").put("revision", revision)
            .put("expires_at", expires).put("weights", JSONObject(weights)),
    )

    @Test
    fun endpointsAreDiscoveredAndReachedThroughThePreparedAddresses() {
        val name = "_discovery.launcher.eldetor.test"
        // Only relay is in the record, since bootstrapped defaults to 1, yet both endpoints come
        // back. The list is therefore taken from the full body.
        val configuration = Fixtures.configuration(3, listOf(StandIns.relay(), StandIns.direct()))
        StandIns.publish(name, configuration)
        install(DiscoveryBinaryRuntime(context, Fixtures.publicKey, listOf(name), DohResolver()))
        val endpoints = worker { LauncherDiscovery.endpoints(context, false) }
        assertEquals(setOf(StandIns.relay().url, StandIns.direct().url), endpoints.toSet())

        // relay is named only in the local DoH table, and the origin serves bodies under their
        // SHA-256 hex. Getting the published bytes back shows the client resolved and trusted
        // relay.
        val url = "${StandIns.relay().url}/api/v1/discovery/config/${Fixtures.hex(configuration.second)}"
        val body = worker { LauncherDiscovery.client().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() } }
        assertArrayEquals(configuration.second, body)

        // Revision 4 lists relay alone, and passing true picks up the change.
        StandIns.publish(name, Fixtures.configuration(4, listOf(StandIns.relay())))
        assertArrayEquals(arrayOf(StandIns.relay().url), worker { LauncherDiscovery.endpoints(context, true) })
    }

    @Test
    fun theGivenKeysStayInForce() {
        val (txt, body) = Fixtures.configuration(3, listOf(StandIns.direct()))
        StandIns.origin.serve(body)
        listOf("_discovery.discovery-one.example", "_discovery.discovery-two.example")
            .forEach { StandIns.doh.records[it] = listOf(DohStandIn.Record("TXT", txt)) }
        install(null)
        // With null installed, records signed by the test key under the two example names are not
        // accepted, and endpoints throws.
        assertThrows(ServiceDiscoveryUnavailableException::class.java) { worker { LauncherDiscovery.endpoints(context, false) } }
        LauncherDiscovery.acceptSchedule(schedule(1, mapOf(StandIns.direct().url to 9)))
        assertEquals(emptyMap<String, Int>(), RelayScheduleRuntime.weights(listOf(StandIns.direct().url)))
    }

    @Test
    fun theMainLooperIsRefused() {
        // The test thread is Robolectric's main looper thread, where endpoints refuses to run.
        // That is why the other tests go through worker.
        assertThrows(TransportPolicyChangedException::class.java) { LauncherDiscovery.endpoints(context, false) }
    }

    @Test
    fun aSignedScheduleWeighsTheOrder() {
        RelayScheduleRuntime.configure(context, Fixtures.rsa.public)
        val endpoints = listOf("https://a.eldetor.test", "https://b.eldetor.test", "https://c.eldetor.test")
        val weights = mapOf(endpoints[0] to 1, endpoints[1] to 5, "https://other.eldetor.test" to 2)
        RelayScheduleRuntime.offer(schedule(2, weights))
        val expected = mapOf(endpoints[0] to 1, endpoints[1] to 5)
        assertEquals(expected, RelayScheduleRuntime.weights(endpoints))

        // tampered pairs the revision 3 signature with another payload. It, an expired revision 4,
        // a repeat of revision 2 and null all leave the weights unchanged.
        val tampered = JSONObject(schedule(3, mapOf(endpoints[0] to 9)))
            .put("payload", JSONObject(schedule(3, mapOf(endpoints[2] to 9))).getString("payload")).toString()
        listOf(tampered, schedule(4, mapOf(endpoints[2] to 9), expires = Fixtures.now() - 1), schedule(2, mapOf(endpoints[2] to 9)), null)
            .forEach(RelayScheduleRuntime::offer)
        assertEquals(expected, RelayScheduleRuntime.weights(endpoints))

        // Totals 7, 2, 1: pick 1 falls on b (after a's 1), then 0 on a.
        val bounds = mutableListOf<Int>()
        val picks = ArrayDeque(listOf(1, 0, 0))
        // The lambda receives the remaining total and returns a pick below it. c has no weight yet
        // adds 1 to the total, so a missing weight counts as 1.
        val order = EndpointBalance.order(endpoints, "", expected) { bounds.add(it); picks.removeFirst() }
        assertEquals(listOf(endpoints[1], endpoints[0], endpoints[2]), order)
        assertEquals(listOf(7, 2, 1), bounds)
        // Pick 0 would fall on a, which covers 0 of 7, but naming c as the second argument puts c
        // first.
        assertEquals(endpoints[2], EndpointBalance.order(endpoints, endpoints[2], expected) { 0 }.first())
    }

    @Test
    fun startupDnsUsesRememberedAnswersUntilTheyExpire() {
        val dns = StartupApiDns(DohResolver())
        val remembered = InetAddress.getByName("127.0.0.2")
        // The remembered answer is valid for 60 more seconds. The relay answer expired a second
        // ago, so relay is looked up again over DoH.
        val answers = mapOf(
            "remembered.eldetor.test" to DohAddressAnswer(listOf(remembered), Fixtures.now() + 60),
            "relay.eldetor.test" to DohAddressAnswer(listOf(remembered), Fixtures.now() - 1),
        )
        val handed = mutableMapOf<String, DohAddressAnswer>()
        val endpoints = listOf("https://remembered.eldetor.test", StandIns.relay().url, StandIns.direct().url)
        dns.prepare(endpoints, answers, false, "d1") { host, answer -> handed[host] = answer }
        assertEquals(listOf(remembered), dns.lookup("remembered.eldetor.test"))
        assertEquals(listOf(InetAddress.getByName("127.0.0.1")), dns.lookup("relay.eldetor.test"))
        // Only that fresh relay answer is handed back; the still-valid answer and the
        // address-literal host are not.
        assertEquals(setOf("relay.eldetor.test"), handed.keys)

        // A new tag with nothing to prepare drops what d1 prepared.
        dns.prepare(emptyList(), emptyMap(), false, "d2") { _, _ -> }
        assertThrows(UnknownHostException::class.java) { dns.lookup("remembered.eldetor.test") }
        dns.prepare(endpoints.take(1), answers, false, "d2") { _, _ -> }
        // With true and nothing to prepare, even the endpoint that d2 just prepared stops
        // resolving.
        dns.prepare(emptyList(), emptyMap(), true, "d2") { _, _ -> }
        assertThrows(UnknownHostException::class.java) { dns.lookup("remembered.eldetor.test") }
    }
}
