/*
 * Keeps a relay schedule, a signed JSON object of per-endpoint weights, in shared preferences once
 * configure has supplied a key and storage. offer verifies a header through
 * DiscoveryPolicy.signedPayload, then checks its purpose, revision, expiry and weights, and stores
 * it only if its revision beats the stored one. weights reads the stored schedule back while it is
 * unexpired. Before configure, offer does nothing and weights returns an empty map.
 */
package com.eldetor.app.network

import android.content.Context
import android.content.SharedPreferences
import java.security.PublicKey
import org.json.JSONObject

/**
 * Keeps the newest relay schedule signed with the root key and gives its endpoint weights.
 */
internal object RelayScheduleRuntime {
    private var key: PublicKey? = null
    private var preferences: SharedPreferences? = null

    @Synchronized
    fun configure(context: Context, key: PublicKey) {
        this.key = key
        preferences = context.applicationContext.getSharedPreferences("eldetor_relay_schedule", Context.MODE_PRIVATE)
    }

    /**
     * Keeps `header` when it verifies, is unexpired and is newer than the stored schedule;
     * anything else is ignored without throwing.
     */
    @Synchronized
    fun offer(header: String?) {
        val key = key ?: return
        val preferences = preferences ?: return
        val schedule = runCatching { verify(header!!, key) }.getOrNull() ?: return
        // An equal revision is ignored, so offering the stored header again does not rewrite it.
        if (schedule.getLong("revision") <= (stored()?.getLong("revision") ?: 0L)) return
        // apply writes to disk in the background, but it updates the in-memory preferences at
        // once, so later calls to stored see the new schedule.
        preferences.edit().putString("schedule", schedule.toString()).apply()
    }

    @Synchronized
    fun weights(endpoints: List<String>): Map<String, Int> {
        // An expired or absent schedule gives an empty map. EndpointBalance.order then weighs
        // every endpoint 1.
        val weights = stored()?.takeIf { it.getLong("expires_at") > now() }?.getJSONObject("weights")
            ?: return emptyMap()
        // Only the requested endpoints are returned; weights in the schedule for other endpoints
        // are dropped.
        return endpoints.filter { weights.has(it) }.associateWith { weights.getInt(it) }
    }

    private fun stored(): JSONObject? = preferences?.getString("schedule", null)?.let { JSONObject(it) }

    private fun verify(header: String, key: PublicKey): JSONObject {
        val schedule = JSONObject(DiscoveryPolicy.signedPayload(header, key).toString(Charsets.UTF_8))
        require(schedule.getString("purpose") == "eldetor-relay-schedule-v1")
        require(schedule.getLong("revision") > 0 && schedule.getLong("expires_at") > now())
        val weights = schedule.getJSONObject("weights")
        // Every weight must be at least 1, so a verified schedule cannot weight an endpoint out of
        // the draw entirely.
        require(weights.keys().asSequence().all { weights.getInt(it) >= 1 })
        return schedule
    }

    private fun now() = System.currentTimeMillis() / 1000
}
