/*
 * Keeps one process-wide record of the latest discovery refresh. attempt marks a refresh as in
 * progress, and success or failure closes it. cached records the policy of a reused configuration,
 * and json reports the snapshot. Every method that touches state is synchronized on the object, so
 * a report never mixes two updates. Timestamps are whatever the caller passes and stay 0 until
 * set.
 */
package com.eldetor.app.network

import java.io.IOException
import java.util.concurrent.CancellationException

import org.json.JSONException
import org.json.JSONObject

/**
 * 只记录发现刷新的非敏感阶段，不保存域名、端点、证书内容或原始响应。
 */
internal object DiscoveryRefreshDiagnostics {
  private var attempted = 0L
  private var succeeded = 0L
  private var failed = 0L
  private var revision = 0L
  /**
   * Only cached and success change mode and revision, so those values survive failed attempts.
   */
  private var mode = "unknown"
  private var outcome = "idle"
  private var error = ""

  @Synchronized
  fun attempt(now: Long) {
    attempted = now
    outcome = "in_progress"
    error = ""
  }

  @Synchronized
  fun cached(policy: TransportPolicy) {
    revision = policy.revision
    mode = policy.mode
  }

  @Synchronized
  fun success(now: Long, policy: TransportPolicy) {
    succeeded = now
    revision = policy.revision
    mode = policy.mode
    outcome = "success"
    error = ""
  }

  @Synchronized
  fun failure(now: Long, cause: Exception) {
    failed = now
    outcome = "failure"
    error = failureCode(cause)
    // The call is wrapped so that a tracing error cannot escape failure().
    runCatching { discoveryTrace("refresh_failure=$error") }
  }

  @Synchronized
  @Throws(JSONException::class)
  fun json(): String = JSONObject()
    .put("attempted_at", attempted)
    .put("succeeded_at", succeeded)
    .put("failed_at", failed)
    .put("accepted_revision", revision)
    .put("accepted_mode", mode)
    .put("outcome", outcome)
    .put("error", error)
    .toString()

  /**
   * The first matching branch wins, and failures raised by require land on invalid_configuration.
   */
  fun failureCode(error: Exception): String = when (error) {
    is TransportSecurityException -> "tls_rejected"
    is TransportConfigurationException -> "configuration_unavailable"
    is ServiceDiscoveryUnavailableException -> "discovery_unavailable"
    is CancellationException -> "cancelled"
    is IOException -> "network_unavailable"
    is IllegalArgumentException -> "invalid_configuration"
    else -> "state_unavailable"
  }
}
