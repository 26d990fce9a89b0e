/*
 * Resolves names over DNS over HTTPS with JSON answers and serves as OkHttp's Dns. txt and
 * addresses both build on query, which asks each server in turn over a direct connection with
 * two-second timeouts. lookup returns address literals as they are and otherwise uses addresses.
 * literal is shared with other classes so that a host that is already an address never triggers a
 * query.
 */
package com.eldetor.app.network

import java.io.IOException
import java.net.InetAddress
import java.net.Proxy
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Addresses of one host; `expiresAt` is in epoch seconds.
 */
data class DohAddressAnswer(val addresses: List<InetAddress>, val expiresAt: Long)

/**
 * DNS over HTTPS in the JSON form. The servers come from the system property
 * `eldetor.doh.servers` (comma-separated URLs) and are tried in order.
 */
class DohResolver(
    private val servers: List<String> = System.getProperty("eldetor.doh.servers")?.split(',')?.map { it.trim() }
        ?: listOf("https://cloudflare-dns.com/dns-query", "https://dns.google/resolve"),
) : Dns {
    // NO_PROXY keeps the DNS queries off any configured proxy. The short timeouts bound each
    // attempt, since one failure leads on to the next server in the list.
    private val client = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.SECONDS)
        .build()

    /**
     * TXT data as served, quotes included.
     */
    fun txt(name: String): List<String> = query(name, "TXT", 16).map { it.getString("data") }

    // Queries A and then AAAA and joins the results, IPv4 first. expiresAt is now plus the
    // smallest TTL; example: TTLs 300 and 60 at now 1000 give 1060. With no records the list is
    // empty and expiresAt equals now, so such an answer counts as already expired.
    fun addresses(host: String): DohAddressAnswer {
        val now = System.currentTimeMillis() / 1000
        val records = query(host, "A", 1) + query(host, "AAAA", 28)
        return DohAddressAnswer(
            records.map { InetAddress.getByAddress(host, literal(it.getString("data"))!!.address) },
            now + (records.minOfOrNull { it.getLong("TTL") } ?: 0),
        )
    }

    // An empty answer becomes UnknownHostException, the exception OkHttp's Dns contract uses for a
    // host with no addresses.
    override fun lookup(hostname: String): List<InetAddress> {
        literal(hostname)?.let { return listOf(it) }
        return addresses(hostname).addresses.ifEmpty { throw UnknownHostException(hostname) }
    }

    /**
     * The answer records of `type`; a non-zero Status means none. An IOException moves on to the
     * next server, and the last one is rethrown when all fail.
     */
    private fun query(name: String, type: String, code: Int): List<JSONObject> {
        // Each failing server replaces this, so the error thrown is the last server's. This
        // initial error is thrown only when servers is empty.
        var lastError = IOException("no DoH server")
        for (server in servers) {
            val url = server.toHttpUrl().newBuilder()
                .addQueryParameter("name", name)
                .addQueryParameter("type", type)
                .build()
            try {
                val body = client.newCall(Request.Builder().url(url).header("Accept", "application/dns-json").build())
                    .execute().use { response ->
                        if (!response.isSuccessful) throw IOException("DoH status ${response.code}")
                        // A body that is not JSON throws JSONException. That is not an
                        // IOException, so it leaves query at once instead of moving on to the next
                        // server.
                        JSONObject(response.body!!.string())
                    }
                // A nonzero DNS Status is a definite answer from the server, so no other server is
                // asked.
                if (body.getInt("Status") != 0) return emptyList()
                val answer = body.optJSONArray("Answer") ?: return emptyList()
                // Records of other numeric types, such as CNAME entries in the chain, are dropped.
                // Only the requested type is kept.
                return List(answer.length()) { answer.getJSONObject(it) }.filter { it.getInt("type") == code }
            } catch (error: IOException) {
                lastError = error
            }
        }
        throw lastError
    }

    companion object {
        private val ipv4 = Regex("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)")

        /**
         * The address when `host` is an IPv4 or IPv6 literal, else null. Never looks anything up:
         * only text that already parses as an address reaches InetAddress.
         */
        fun literal(host: String): InetAddress? = when {
            // A host containing a colon is treated as IPv6. Its brackets are normalized, and
            // OkHttp's URL parser must accept it as a host before getByName sees it. Text such as
            // a:b fails to parse and gives null.
            ipv4.matches(host) -> InetAddress.getByName(host)
            ':' in host -> "https://[${host.removeSurrounding("[", "]")}]/".toHttpUrlOrNull()
                ?.let { InetAddress.getByName(it.host) }
            else -> null
        }
    }
}
