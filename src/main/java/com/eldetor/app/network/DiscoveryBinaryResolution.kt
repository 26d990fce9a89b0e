/*
 * Chooses the signed discovery configuration the app runs on and keeps its cache in step. When not
 * forced, resolve first re-verifies the cached record and body. Otherwise it downloads a fresh
 * pair, verifies it against a revision floor, writes it through cacheCheck and only then keeps it
 * in accepted. The cache lambdas own what is persisted, while accepted holds the last
 * configuration verified in this instance; refreshFloor joins the two. The endpoint and address
 * methods act only while the cached digest is the accepted one. All public methods are
 * synchronized on the instance, and DiscoveryPolicyMonitor runs refreshes on a schedule.
 */
package com.eldetor.app.network

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Serves the cached configuration while it verifies, and refreshes it through `download`. Each
 * stage is recorded in DiscoveryRefreshDiagnostics.
 */
internal class DiscoveryBinaryResolution(
    trustedKey: ByteArray,
    private val cacheState: () -> DiscoveryCache.State?,
    private val cacheCheck: (DiscoveryCache.State) -> Boolean,
    private val download: (DiscoveryCache.State?) -> Pair<String, ByteArray>,
) {
    /**
     * verify either returns an accepted configuration or throws. resolve relies on that throw, to
     * fall through to a download on the cache path or to fail on the download path.
     */
    private val policy = DiscoveryPairPolicy(trustedKey)
    /**
     * Null until the first successful resolve. refreshFloor and refreshIfDue read it, and
     * markSuccessful compares its digest with the cached one.
     */
    private var accepted: AcceptedDiscoveryConfiguration? = null

    @Synchronized
    fun resolve(force: Boolean): AcceptedDiscoveryConfiguration {
        // Read once, so the cache attempt, the download hint and the later digest comparison all
        // use the same snapshot.
        val state = cacheState()
        if (!force && state != null) {
            // Any exception while re-verifying the cached pair becomes null and falls through to a
            // download instead of failing. The stored highest revision and digest bind the cached
            // body to the configuration it was stored as.
            runCatching { policy.verify(state.source, state.body, now(), state.highest, state.digest) }.getOrNull()?.let {
                accepted = it
                DiscoveryRefreshDiagnostics.cached(it.document.policy)
                return it
            }
        }
        try {
            // download is given the cached state, which may be null, and returns the TXT source
            // together with the body it fetched.
            val (source, body) = download(state)
            val floor = refreshFloor(state)
            // The stored digest is passed only when the floor is the stored revision itself.
            // Example: stored 5 with nothing accepted gives floor 5 and the stored digest; stored
            // 5 with accepted 7 gives floor 7, and the stored digest is not passed.
            val digest = if (floor == (state?.highest ?: 0L)) state?.digest.orEmpty() else ""
            val fresh = policy.verify(source, body, now(), floor, digest)
            // Preferred endpoint and remembered addresses belong to one configuration.
            val kept = state?.takeIf { it.digest == fresh.digest }
            // A refused write (a higher revision already cached, or a failed commit) becomes
            // IllegalStateException here. That exception is recorded below, and accepted keeps its
            // previous value.
            check(cacheCheck(DiscoveryCache.State(
                source, body, fresh.document.policy.revision, fresh.digest,
                kept?.preferred.orEmpty(), kept?.addresses.orEmpty(),
            )))
            accepted = fresh
            DiscoveryRefreshDiagnostics.success(now(), fresh.document.policy)
            return fresh
        } catch (error: Exception) {
            DiscoveryRefreshDiagnostics.failure(now(), error)
            throw error
        }
    }

    /**
     * The lowest revision a refresh may accept: the stored or the accepted one, whichever is higher.
     */
    @Synchronized
    fun refreshFloor(state: DiscoveryCache.State?): Long =
        maxOf(state?.highest ?: 0L, accepted?.document?.policy?.revision ?: 0L)

    /**
     * Records the attempt before running lookup, so a lookup that throws still leaves its attempt
     * in the diagnostics. lookup's result is returned unchanged.
     */
    @Synchronized
    fun bootstrapForRefresh(lookup: () -> String): String {
        DiscoveryRefreshDiagnostics.attempt(now())
        return lookup()
    }

    /**
     * Refreshes when nothing is accepted yet or the accepted configuration is past half its
     * lifetime. A failure is recorded by resolve and not thrown.
     */
    @Synchronized
    fun refreshIfDue() {
        val current = accepted?.document
        // The refresh is due at the integer midpoint between issued and expires. Example: issued
        // 1000 and expires 1600 give 1300, so at 1299 this returns and at 1300 it refreshes.
        if (current != null && now() < current.issued + (current.policy.expires - current.issued) / 2) return
        // resolve(true) skips the cache. Its exception has already been recorded in the
        // diagnostics, so it is dropped here.
        runCatching { resolve(true) }
    }

    @Synchronized
    fun markSuccessful(endpoint: String): Boolean {
        // Nothing is written unless a configuration is accepted, the cached state carries its
        // digest, and endpoint is in that configuration's list; otherwise the result is false.
        val current = accepted ?: return false
        val state = cacheState()?.takeIf { it.digest == current.digest } ?: return false
        return endpoint in current.document.endpoints && cacheCheck(state.copy(preferred = endpoint))
    }

    @Synchronized
    fun preferredEndpoint(): String? = cacheState()?.preferred?.takeIf { it.isNotEmpty() }

    /**
     * Answers stored under another digest are not returned; the result is then an empty map.
     */
    @Synchronized
    fun addresses(digest: String): Map<String, DohAddressAnswer> =
        cacheState()?.takeIf { it.digest == digest }?.addresses.orEmpty()

    @Synchronized
    fun rememberAddress(digest: String, host: String, answer: DohAddressAnswer): Boolean {
        // A write for a digest that is not cached is refused. An existing entry for the host is
        // replaced by the new answer.
        val state = cacheState()?.takeIf { it.digest == digest } ?: return false
        return cacheCheck(state.copy(addresses = state.addresses + (host to answer)))
    }

    /**
     * Epoch seconds, the unit that issued, expires and expiresAt are compared in.
     */
    private fun now() = System.currentTimeMillis() / 1000
}

/**
 * Runs every attached refresh every 15 minutes on one daemon thread.
 */
internal object DiscoveryPolicyMonitor {
    /**
     * A single daemon thread, so scheduled refreshes run one after another and never keep the
     * process alive.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "discovery-policy-monitor").apply { isDaemon = true }
    }

    /**
     * Each call adds another schedule. The first run comes 15 minutes after attach, and each later
     * run starts 15 minutes after the previous one ends.
     */
    fun attach(refresh: () -> Unit) {
        // A failure is swallowed so the schedule keeps running.
        executor.scheduleWithFixedDelay({ runCatching(refresh) }, 15, 15, TimeUnit.MINUTES)
    }
}
