/*
 * Checks that DiscoveryRefreshDiagnostics keeps one record of the latest discovery refresh,
 * readable as JSON, and names failures by kind through failureCode. The calls run attempt, then
 * success, then failure. Each stage's timestamp therefore survives into the final snapshot, while
 * outcome reflects only the latest call.
 */
package com.eldetor.app.network

import java.io.IOException
import java.util.concurrent.CancellationException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class DiscoveryRefreshDiagnosticsTest {
    @Test
    fun stagesAreRecordedAndFailuresNamedByKind() {
        DiscoveryRefreshDiagnostics.attempt(100)
        assertEquals("in_progress", JSONObject(DiscoveryRefreshDiagnostics.json()).getString("outcome"))
        DiscoveryRefreshDiagnostics.success(101, TransportPolicy(9, 200, "enforce", emptyList()))
        DiscoveryRefreshDiagnostics.failure(102, ServiceDiscoveryUnavailableException())
        val json = JSONObject(DiscoveryRefreshDiagnostics.json())
        assertEquals(listOf(100L, 101L, 102L, 9L), listOf("attempted_at", "succeeded_at", "failed_at", "accepted_revision").map(json::getLong))
        // failure keeps the revision 9 and the mode that success accepted, and sets only outcome
        // and error.
        assertEquals(listOf("enforce", "failure", "discovery_unavailable"), listOf("accepted_mode", "outcome", "error").map(json::getString))

        val codes = listOf(
            TransportSecurityException("pin_expired", "id", 1), TransportConfigurationException(),
            ServiceDiscoveryUnavailableException(), TransportPolicyChangedException(), CancellationException(),
            IllegalArgumentException(), IllegalStateException(),
        ).map(DiscoveryRefreshDiagnostics::failureCode)
        // TransportPolicyChangedException maps to network_unavailable, not to a policy or
        // configuration code.
        assertEquals(listOf("tls_rejected", "configuration_unavailable", "discovery_unavailable", "network_unavailable",
            "cancelled", "invalid_configuration", "state_unavailable"), codes)
    }
}
