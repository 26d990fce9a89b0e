/*
 * Serves as OkHttp's Dns, using addresses prepared ahead for the endpoint hosts and DoH for
 * anything else. prepare fills the map from remembered answers or fresh DoH queries and passes
 * fresh answers to remember, so they can be stored against the configuration digest. lookup can
 * run on OkHttp threads while prepare runs, which is why the map is concurrent.
 */
package com.eldetor.app.network

import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Resolves the endpoints' hosts ahead of the first request; other hosts go to DoH.
 */
internal class StartupApiDns(private val doh: DohResolver) : Dns {
    private val prepared = ConcurrentHashMap<String, List<InetAddress>>()
    private var digest = ""

    /**
     * Uses a remembered answer while it is unexpired, else asks DoH and hands the answer to
     * `remember`. A host that fails is left out.
     */
    @Synchronized
    fun prepare(
        endpoints: List<String>,
        remembered: Map<String, DohAddressAnswer>,
        force: Boolean,
        digest: String,
        remember: (String, DohAddressAnswer) -> Unit,
    ) {
        // The map is cleared when forced or when the configuration digest changes, so hosts from
        // an older configuration are not served.
        if (force || digest != this.digest) prepared.clear()
        this.digest = digest
        val now = System.currentTimeMillis() / 1000
        for (endpoint in endpoints) {
            val host = endpoint.toHttpUrl().host
            // Address literals are skipped here; DohResolver.lookup returns them directly without
            // a query.
            if (DohResolver.literal(host) != null) continue
            // A remembered answer must expire strictly after now. One that expires at this very
            // second is queried again.
            val answer = remembered[host]?.takeIf { it.expiresAt > now } ?: try {
                doh.addresses(host).also { remember(host, it) }
            } catch (error: IOException) {
                continue
            }
            prepared[host] = answer.addresses
        }
    }

    override fun lookup(hostname: String): List<InetAddress> = prepared[hostname] ?: doh.lookup(hostname)
}
