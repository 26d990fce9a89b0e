/*
 * Models the transport_security section of a signed policy: which origins may be used for which
 * purposes, and which SPKI pins an owned route needs. parse reads it from the policy JSON.
 * authorized selects the route for a request along with its pins that are currently valid.
 * transportClientBuilder applies those pins to an OkHttp client. retryableTlsInterruption
 * separates a broken connection from a certificate failure, so callers know whether a retry makes
 * sense.
 */
package com.eldetor.app.network

import java.io.IOException
import javax.net.ssl.SSLException
import okhttp3.CertificatePinner
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.json.JSONObject

class TransportPolicy(
    val revision: Long,
    val expires: Long,
    val mode: String,
    val origins: List<Origin>,
) {
    /**
     * authorized compares origin as a whole string, so it must equal the request origin exactly,
     * scheme and port included.
     */
    class Origin(val id: String, val origin: String, val kind: String, val purposes: List<String>, val pins: List<Pin>)

    /**
     * notBefore and notAfter are inclusive bounds in epoch seconds.
     */
    class Pin(val spki: String, val notBefore: Long, val notAfter: Long)

    /**
     * The route for `origin` and `purpose`, with the pins that must hold for it at `now`. Only an
     * owned_direct route under enforce is pinned; a cdn route or mode off gives no pins.
     */
    fun authorized(origin: String, purpose: String, now: Long): Pair<Origin, List<String>> {
        /**
         * The first matching origin wins. With no match, the exception carries an empty origin id
         * and the policy's revision.
         */
        val route = origins.firstOrNull { it.origin == origin && purpose in it.purposes }
            ?: throw TransportSecurityException("origin_unauthorized", "", revision)
        if (mode != "enforce" || route.kind != "owned_direct") return route to emptyList()
        /**
         * Example: pins valid 100..200 and 150..300 at now 120 leave only the first pin; at now
         * 250, only the second.
         */
        val pins = route.pins.filter { now in it.notBefore..it.notAfter }.map { it.spki }
        if (pins.isEmpty()) throw TransportSecurityException("pin_expired", route.id, revision)
        return route to pins
    }

    companion object {
        fun parse(document: JSONObject): TransportPolicy? {
            // A document without transport_security, or whose schema is not 1, gives null. A
            // missing field inside schema 1 throws JSONException instead.
            val security = document.optJSONObject("transport_security") ?: return null
            if (security.optInt("schema") != 1) return null
            val origins = security.getJSONArray("origins")
            return TransportPolicy(
                document.getLong("revision"),
                document.getLong("expires_at"),
                security.getString("mode"),
                List(origins.length()) { index ->
                    val origin = origins.getJSONObject(index)
                    val purposes = origin.getJSONArray("purposes")
                    val pins = origin.getJSONArray("pins")
                    Origin(
                        origin.getString("id"),
                        origin.getString("origin"),
                        origin.getString("kind"),
                        List(purposes.length()) { purposes.getString(it) },
                        List(pins.length()) {
                            val pin = pins.getJSONObject(it)
                            Pin(pin.getString("spki"), pin.getLong("not_before"), pin.getLong("not_after"))
                        },
                    )
                },
            )
        }
    }
}

/**
 * A client for `origin` that pins its host to `pins` and follows no redirects.
 */
internal fun transportClientBuilder(base: OkHttpClient, origin: String, pins: List<String>): OkHttpClient.Builder =
    base.newBuilder()
        .certificatePinner(CertificatePinner.Builder().add(origin.toHttpUrl().host, *pins.toTypedArray()).build())
        .followRedirects(false)
        .followSslRedirects(false)

/**
 * True when the TLS failure came from the connection breaking (reset, timeout, end of stream),
 * false for certificate and pin failures.
 */
internal fun retryableTlsInterruption(error: SSLException): Boolean =
    generateSequence(error.cause) { it.cause }.any { it is IOException }
