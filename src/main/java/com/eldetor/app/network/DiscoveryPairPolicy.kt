/*
 * Applies freshness, rollback and consistency rules to records decoded by DiscoveryBinaryPolicy.
 * bootstrap checks the signed bootstrap on its own before any download. verify repeats those
 * checks on both documents and requires the full one to keep the bootstrap's timing, mode,
 * endpoints and transport pins.
 */
package com.eldetor.app.network

import java.security.MessageDigest

class DiscoveryPairPolicy(publicKey: ByteArray) {
    private val envelope = DiscoveryEnvelope(publicKey)

    fun bootstrap(txt: String, now: Long, floor: Long = 0): DiscoveryBinaryDocument {
        // The upper bound on now is 60 below the bound on floor, so now + 60 in the issued check
        // stays under that limit.
        require(now in 1 until 9_007_199_254_740_932 && floor in 0 until 9_007_199_254_740_992)
        val bootstrap = DiscoveryBinaryPolicy.decode(envelope.bootstrap(txt).policy())
        require(bootstrap.endpoints.size in 1..2 && bootstrap.policy.origins.size == bootstrap.endpoints.size)
        // A record issued up to 60 ahead of now is still accepted, but it must not have expired at
        // now, and a revision below floor is rejected.
        require(bootstrap.issued <= now + 60 && bootstrap.policy.expires > now && bootstrap.policy.revision >= floor)
        return bootstrap
    }

    fun verify(txt: String, body: ByteArray, now: Long, floor: Long = 0, acceptedDigest: String = ""): AcceptedDiscoveryConfiguration {
        require(now in 1 until 9_007_199_254_740_932 && floor in 0 until 9_007_199_254_740_992)
        // acceptedDigest must be empty or exactly 64 lowercase hex characters, the same format as
        // the digest built below.
        require(acceptedDigest.isEmpty() || Regex("[0-9a-f]{64}").matches(acceptedDigest))
        val signed = envelope.bootstrap(txt)
        val bootstrap = DiscoveryBinaryPolicy.decode(signed.policy())
        val configuration = envelope.full(signed, body)
        val full = DiscoveryBinaryPolicy.decode(configuration)
        require(bootstrap.endpoints.size in 1..2 && bootstrap.policy.origins.size == bootstrap.endpoints.size)
        require(listOf(bootstrap, full).all {
            it.issued <= now + 60 && it.policy.expires > now && it.policy.revision >= floor
        })
        require(bootstrap.issued == full.issued && bootstrap.policy.revision == full.policy.revision &&
            bootstrap.policy.expires == full.policy.expires && bootstrap.policy.mode == full.policy.mode)
        val bootstrapSecurity = bootstrap.document.getJSONObject("transport_security").getJSONArray("origins")
        val fullSecurity = full.document.getJSONObject("transport_security").getJSONArray("origins")
        // Only bootstrap endpoints are checked, so the full document may list extra ones. single
        // throws if an origin has zero or several transport_security entries, and pins are
        // compared by position, so reordering them fails.
        for (endpoint in bootstrap.endpoints) {
            require(full.endpoints.contains(endpoint))
            val expected = (0 until bootstrapSecurity.length()).map { bootstrapSecurity.getJSONObject(it) }
                .single { it.getString("origin") == endpoint }
            val actual = (0 until fullSecurity.length()).map { fullSecurity.getJSONObject(it) }
                .single { it.getString("origin") == endpoint }
            require(expected.getString("kind") == actual.getString("kind"))
            val expectedPins = expected.getJSONArray("pins")
            val actualPins = actual.getJSONArray("pins")
            require(expectedPins.length() == actualPins.length())
            for (index in 0 until expectedPins.length()) {
                val left = expectedPins.getJSONObject(index)
                val right = actualPins.getJSONObject(index)
                require(left.getString("role") == right.getString("role") &&
                    left.getString("spki") == right.getString("spki") &&
                    left.getLong("not_before") == right.getLong("not_before") &&
                    left.getLong("not_after") == right.getLong("not_after"))
            }
        }
        // This digest covers only the policy bytes after the 68-byte header, while the bootstrap
        // digest covers the whole body.
        val digest = MessageDigest.getInstance("SHA-256").digest(configuration).joinToString("") { "%02x".format(it) }
        // At the floor revision only the accepted digest passes: with floor 5, a revision-5
        // configuration must hash to acceptedDigest, while revision 6 may hash to anything.
        require(full.policy.revision != floor || acceptedDigest.isEmpty() || acceptedDigest == digest)
        return AcceptedDiscoveryConfiguration(full, digest)
    }
}
