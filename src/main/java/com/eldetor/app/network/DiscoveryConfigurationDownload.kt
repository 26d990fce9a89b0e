/*
 * Fetches the full discovery configuration named by a signed bootstrap text, trying each bootstrap
 * endpoint in turn under one eight-second deadline shared by all attempts. The bootstrap is
 * checked first and its digest picks the download path. A body is returned only after
 * DiscoveryPairPolicy.verify accepts it, and plain I/O failures fall through to the next endpoint.
 */
package com.eldetor.app.network

import java.io.IOException
import java.net.Proxy
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The default base client bypasses any system proxy and resolves names with DohResolver, and fetch
 * derives each per-origin client from it.
 */
class DiscoveryConfigurationDownload(
    private val base: OkHttpClient = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .dns(DohResolver())
        .build(),
) {
    fun fetch(txt: String, key: ByteArray, now: Long, floor: Long = 0, acceptedDigest: String = ""): ByteArray {
        val policy = DiscoveryPairPolicy(key)
        val bootstrap = policy.bootstrap(txt, now, floor)
        // These are the bootstrap's first 32 policy bytes in lowercase hex, the same bytes that
        // full() later compares with the body's SHA-256.
        val hexDigest = DiscoveryEnvelope(key).bootstrap(txt).digest().joinToString("") { "%02x".format(it) }
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(8)
        var lastError: IOException? = null
        for (origin in bootstrap.endpoints) {
            val remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
            if (remaining <= 0) break
            val remainingSeconds = TimeUnit.NANOSECONDS.toSeconds(deadline - System.nanoTime()).coerceIn(0, 8)
            // Seconds elapsed since the deadline was set are added to now, so the route is
            // authorized at the current time: with 5 seconds left, the check uses now + 3.
            val (route, client) = bootstrap.policy.authorized(origin, "api", now + 8 - remainingSeconds)
            val transport = transportClientBuilder(base, origin, client)
                .callTimeout(minOf(4_000, remaining), TimeUnit.MILLISECONDS)
                .connectTimeout(minOf(3_000, remaining), TimeUnit.MILLISECONDS)
                .build()
            try {
                transport.newCall(Request.Builder()
                    .url("$origin/api/v1/discovery/config/$hexDigest")
                    .header("Accept", "application/octet-stream")
                    .build())
                    .execute().use { response ->
                        if (response.code != 200) throw IOException("configuration unavailable")
                        val type = response.header("Content-Type")?.substringBefore(';')?.trim()
                        if (type != "application/octet-stream") throw TransportConfigurationException()
                        val source = response.body?.source() ?: throw IOException("empty configuration")
                        // request returns true only when at least 32,837 bytes are available,
                        // meaning the body exceeds the 32,836-byte maximum that full() accepts, so
                        // it is refused before readByteArray runs.
                        if (source.request(32_837)) throw TransportConfigurationException()
                        val body = source.readByteArray()
                        try {
                            val verifyRemaining = TimeUnit.NANOSECONDS.toSeconds(deadline - System.nanoTime()).coerceIn(0, 8)
                            policy.verify(txt, body, now + 8 - verifyRemaining, floor, acceptedDigest)
                        } catch (cause: Exception) {
                            throw TransportConfigurationException()
                        }
                        return body
                    }
            } catch (error: SSLException) {
                if (!retryableTlsInterruption(error)) throw TransportSecurityException("tls_invalid", route.id, bootstrap.policy.revision)
                lastError = error
            } catch (error: IOException) {
                lastError = error
            }
        }
        // A null lastError means the deadline ran out before any request completed or failed.
        throw lastError ?: IOException("configuration deadline exceeded")
    }
}
