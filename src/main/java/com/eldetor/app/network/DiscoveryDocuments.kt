/*
 * Holds the value types that discovery passes between classes: a decoded binary policy, that
 * policy accepted together with its digest, and a JSON discovery document. It also holds a helper
 * that logs discovery traces at info level under one fixed tag, so they can be filtered together.
 */
package com.eldetor.app.network

import android.util.Log
import org.json.JSONObject

/**
 * A decoded binary policy. `endpoints` is its bootstrap list, in signed order.
 */
class DiscoveryBinaryDocument(
    val issued: Long,
    val policy: TransportPolicy,
    val endpoints: List<String>,
    val document: JSONObject,
)

/**
 * A verified full configuration and the lowercase hex SHA-256 of its signed policy.
 */
class AcceptedDiscoveryConfiguration(val document: DiscoveryBinaryDocument, val digest: String)

/**
 * A legacy JSON discovery document; `envelope` is the raw signed JSON it came from.
 */
internal data class DiscoveryDocument(
    val revision: Long,
    val expiresAt: Long,
    val endpoints: List<String>,
    val digest: String,
    val envelope: String,
)

internal fun discoveryTrace(message: String) {
    Log.i("EldetorDiscovery", message)
}
