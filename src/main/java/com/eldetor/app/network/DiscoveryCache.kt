/*
 * Persists the discovery state as one JSON string in private shared preferences. state parses that
 * string back into a State, and check serializes a State over it. The body is kept as Base64, and
 * each remembered host keeps its address literals and expiry. check reads the stored revision
 * first and refuses anything lower, so the stored revision never goes down. Both methods lock the
 * same instance, so a read never sees half a write.
 */
package com.eldetor.app.network

import android.content.Context
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * The accepted TXT record and configuration body, stored as one JSON value.
 */
internal class DiscoveryCache(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("eldetor_discovery", Context.MODE_PRIVATE)

    /**
     * State is a data class, so resolution changes preferred or addresses through copy. The copy
     * shares the same body array.
     */
    data class State(
        val source: String,
        val body: ByteArray,
        val highest: Long,
        val digest: String,
        val preferred: String,
        val addresses: Map<String, DohAddressAnswer>,
    )

    /**
     * The stored state, or null when there is none or it cannot be read.
     */
    @Synchronized
    fun state(): State? = runCatching {
        // A missing key makes the !! throw. A missing field, bad Base64 or an unparsable stored
        // value also throws, and all of them end in getOrNull.
        val stored = JSONObject(preferences.getString(KEY, null)!!)
        val addresses = stored.getJSONObject("addresses")
        State(
            stored.getString("source"),
            Base64.getDecoder().decode(stored.getString("body")),
            stored.getLong("highest"),
            stored.getString("digest"),
            stored.getString("preferred"),
            addresses.keys().asSequence().associateWith { host ->
                val answer = addresses.getJSONObject(host)
                // Each stored string must parse as an address literal. One bad entry throws and
                // makes the whole state null, rather than dropping only that host.
                val list = answer.getJSONArray("addresses")
                DohAddressAnswer(
                    List(list.length()) { DohResolver.literal(list.getString(it))!! },
                    answer.getLong("expires_at"),
                )
            },
        )
    }.getOrNull()

    /**
     * Stores `state` unless its revision is below the stored one, so the cache never rolls back.
     */
    @Synchronized
    fun check(state: State): Boolean {
        // An equal revision is allowed; this is how preferred and address updates rewrite the same
        // configuration. An unreadable stored state counts as revision 0.
        if (state.highest < (state()?.highest ?: 0L)) return false
        val addresses = JSONObject()
        for ((host, answer) in state.addresses) {
            // Only hostAddress is stored, so the host name that getByAddress attached is lost, and
            // state rebuilds the addresses without it.
            addresses.put(
                host,
                JSONObject().put("addresses", JSONArray(answer.addresses.map { it.hostAddress }))
                    .put("expires_at", answer.expiresAt),
            )
        }
        val stored = JSONObject().put("source", state.source)
            .put("body", Base64.getEncoder().encodeToString(state.body))
            .put("highest", state.highest).put("digest", state.digest)
            .put("preferred", state.preferred).put("addresses", addresses)
        // commit writes synchronously and returns whether it succeeded, and that becomes check's
        // result.
        return preferences.edit().putString(KEY, stored.toString()).commit()
    }

    private companion object {
        const val KEY = "state"
    }
}
