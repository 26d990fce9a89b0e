package com.eldetor.app.network

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiscoveryConfigurationDownloadTest {
    // The stand-ins set the DoH setting the download's resolver reads.
    private val standIns = StandIns
    private val download = DiscoveryConfigurationDownload()

    @Test
    fun thePinnedOriginServesTheSignedBody() {
        val (txt, body) = Fixtures.configuration(3, listOf(StandIns.relay(), StandIns.direct()))
        StandIns.origin.serve(body)
        // fetch takes the TXT record, the public key and the current time, and returns the body
        // exactly as served.
        assertArrayEquals(body, download.fetch(txt, Fixtures.publicKey, Fixtures.now()))
    }

    @Test
    fun aPinMismatchStopsWithoutTryingTheNextEndpoint() {
        val origin = ConfigurationOriginStandIn()
        val server = StandIns.server(origin)
        // The first endpoint is given a pin array other than StandIns.pin, and the second the
        // matching one. bootstrapped = 2 places both in the record, so a fallback to the second
        // would be possible.
        val (txt, body) = Fixtures.configuration(3, listOf(
            Fixtures.Endpoint("127.0.0.1", server.port, ByteArray(32)),
            Fixtures.Endpoint("relay.eldetor.test", server.port, StandIns.pin),
        ), bootstrapped = 2)
        origin.serve(body)
        val error = assertThrows(TransportSecurityException::class.java) { download.fetch(txt, Fixtures.publicKey, Fixtures.now()) }
        // The error code must be tls_invalid, which tells this pin failure apart from other
        // transport errors.
        assertEquals("tls_invalid", error.code)
        // A request count of 0 shows the handshake failed on the pin, and that the second
        // endpoint, served by the same server, was never tried.
        assertEquals(0, server.requestCount)
        server.shutdown()
    }

    @Test
    fun anotherContentTypeIsRefused() {
        val server = StandIns.server(object : Dispatcher() {
            // The body is irrelevant here; the text/plain content type alone must make fetch
            // refuse the response.
            override fun dispatch(request: RecordedRequest) = MockResponse().setHeader("Content-Type", "text/plain").setBody("DCF1")
        })
        val (txt, _) = Fixtures.configuration(3, listOf(Fixtures.Endpoint("127.0.0.1", server.port, StandIns.pin)))
        assertThrows(TransportConfigurationException::class.java) { download.fetch(txt, Fixtures.publicKey, Fixtures.now()) }
        server.shutdown()
    }
}
