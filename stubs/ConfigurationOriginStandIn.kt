// Stand-in for the configuration origin, which can't be reached here: a MockWebServer dispatcher
// serving each body it is given at /api/v1/discovery/config/<sha256 hex of the body>.
package com.eldetor.app.network

import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class ConfigurationOriginStandIn : Dispatcher() {
    private val bodies = ConcurrentHashMap<String, ByteArray>()

    fun serve(body: ByteArray) {
        bodies[MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }] = body
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val body = bodies[request.path.orEmpty().removePrefix("/api/v1/discovery/config/")]
            ?: return MockResponse().setResponseCode(404)
        return MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(body))
    }
}
