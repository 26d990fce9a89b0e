/*
 * Connects service discovery to a 32-byte key and one or two DNS names by building a
 * DiscoveryBinaryResolution with a download callback. That callback looks up an accepted TXT
 * record through DoH and then fetches the configuration. The public methods simply delegate to the
 * resolver. The resolver is lateinit because the callback refers back to it, and the policy
 * monitor is attached only after it is assigned.
 */
package com.eldetor.app.network

import android.content.Context
import java.io.IOException

internal class DiscoveryBinaryRuntime(
    context: Context,
    key: ByteArray,
    names: List<String>,
    doh: DohResolver,
) {
    /**
     * The copy keeps later changes to the caller's array out of the runtime, and the require
     * allows exactly 32 bytes.
     */
    private val trustedKey = key.copyOf().also { require(it.size == 32) }
    private val discoveryNames = names.toList().also { require(it.size in 1..2) }
    private val cache = DiscoveryCache(context.applicationContext)
    private val download = DiscoveryConfigurationDownload()
    private lateinit var resolver: DiscoveryBinaryResolution

    init {
        resolver = DiscoveryBinaryResolution(
            trustedKey = trustedKey,
            cacheState = cache::state,
            cacheCheck = cache::check,
            download = { state ->
                val now = System.currentTimeMillis() / 1000
                val floor = resolver.refreshFloor(state)
                val source = resolver.bootstrapForRefresh {
                    // The TXT lookup runs inside bootstrapForRefresh, using the floor computed
                    // from the same cached state.
                    txtLookup(doh = doh, names = discoveryNames, now = now, floor = floor)
                }
                val fetchTime = System.currentTimeMillis() / 1000
                val digest = if (floor == (state?.highest ?: 0L)) {
                    state?.digest.orEmpty()
                } else ""
                source to download.fetch(
                    txt = source,
                    key = trustedKey,
                    now = fetchTime,
                    floor = floor,
                    acceptedDigest = digest,
                )
            },
        )
        DiscoveryPolicyMonitor.attach { resolver.refreshIfDue() }
    }

    fun resolve(force: Boolean = false) = resolver.resolve(force)
    fun markSuccessful(endpoint: String): Boolean = resolver.markSuccessful(endpoint)
    fun preferredEndpoint(): String? = resolver.preferredEndpoint()
    fun addresses(digest: String): Map<String, DohAddressAnswer> = resolver.addresses(digest)
    fun rememberAddress(digest: String, host: String, answer: DohAddressAnswer): Boolean =
        resolver.rememberAddress(digest, host, answer)

    /**
     * The first TXT record, name by name in order, that the trusted key accepts at `floor`. A name
     * whose lookup fails is skipped.
     */
    private fun txtLookup(doh: DohResolver, names: List<String>, now: Long, floor: Long): String {
        val policy = DiscoveryPairPolicy(trustedKey)
        for (name in names) {
            val records = try {
                doh.txt(name)
            } catch (error: IOException) {
                continue
            }
            // runCatching turns any exception from bootstrap into a skipped record, so the first
            // record that passes is returned.
            records.firstOrNull { runCatching { policy.bootstrap(it, now, floor) }.isSuccess }?.let { return it }
        }
        // Reached when no name yields an accepted record, including when every lookup fails.
        throw ServiceDiscoveryUnavailableException()
    }
}
