/*
 * Validates signed discovery documents and decides which one to accept. verify checks the RSA
 * signature through signedPayload and then checks the purpose, the protocol, a positive revision
 * and a time window with 60 seconds of skew and at most seven days of lifetime. It also requires
 * an HTTPS-only, path-free, duplicate-free endpoint list whose bootstrap entries are a prefix of
 * the full list. select keeps documents at or above the highest accepted revision, takes the
 * newest, and rejects a changed digest at the accepted revision. cached and resolve combine these
 * for a stored envelope and a fetch callback.
 */
package com.eldetor.app.network

import java.net.URI
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.util.Base64

import org.json.JSONArray
import org.json.JSONObject

internal object DiscoveryPolicy {
  /**
   * Caps the full endpoint list; the bootstrap list is capped separately at 8.
   */
  const val MAX_ENDPOINTS = 22
  /**
   * Compared with String.length, so it counts UTF-16 characters rather than encoded bytes.
   */
  private const val MaxEnvelopeBytes = 16 * 1024
  private const val MaxTxtBytes = 24000
  private const val ClockSkewSeconds = 60L
  private const val MaxLifetimeSeconds = 7 * 24 * 60 * 60L

  /**
   * A non-positive checked value means there was no earlier check, so it always passes; with
   * checked=1000, now=939 throws and now=940 passes.
   */
  fun requireClock(now: Long, checked: Long) {
    require(checked <= 0L || now >= checked - ClockSkewSeconds) {
      "设备时间异常，请校准时间后重试"
    }
  }

  fun cached(
    raw: String,
    key: PublicKey,
    now: Long,
    checked: Long,
    highest: Long,
    digest: String,
  ): DiscoveryDocument? {
    // Uses the same clock rule as requireClock but returns null, so the caller falls back to
    // fetching.
    if (now < checked - ClockSkewSeconds) return null
    // Any verification or selection failure gives null, such as an expired envelope or a revision
    // below highest.
    return runCatching { select(listOf(verify(raw, key, now)), highest, digest) }.getOrNull()
  }

  fun resolve(
    cached: DiscoveryDocument?,
    force: Boolean,
    highest: Long,
    digest: String,
    fetch: () -> List<DiscoveryDocument>,
  ): DiscoveryDocument {
    if (cached != null && !force) return cached
    // With force, fetched documents compete with the cached one, so a fetch that returns only
    // older revisions still yields the cached document; exceptions from fetch propagate.
    return select(fetch() + listOfNotNull(cached), highest, digest)
  }

  fun verify(raw: String, key: PublicKey, now: Long): DiscoveryDocument {
    require(raw.length <= MaxEnvelopeBytes)
    val payload = signedPayload(raw, key)

    val document = JSONObject(payload.toString(Charsets.UTF_8))
    require(document.getString("purpose") == "eldetor-discovery-v1")
    require(document.getInt("protocol") == 1)

    val revision = document.getLong("revision")
    val issuedAt = document.getLong("issued_at")
    val expiresAt = document.getLong("expires_at")
    require(revision > 0)
    // issued_at may be up to 60 seconds ahead: with now=1000, values up to 1060 are accepted.
    require(issuedAt <= now + ClockSkewSeconds && issuedAt >= 0)
    require(expiresAt > now && expiresAt > issuedAt)
    // The lifetime is at most 604800 seconds.
    require(expiresAt - issuedAt <= MaxLifetimeSeconds)

    val bootstrap = document.getJSONArray("endpoints")
    require(bootstrap.length() in 1..8)
    val endpoints = if (document.has("all_endpoints")) {
      document.getJSONArray("all_endpoints")
    } else {
      bootstrap
    }
    require(endpoints.length() in 1..MAX_ENDPOINTS)
    require(bootstrap.length() <= endpoints.length())
    // Bootstrap entries must open the full list in the same order: [a,b] with [a,b,c] passes, but
    // [a,b] with [b,a,c] fails.
    for (index in 0 until bootstrap.length()) {
      require(bootstrap.getString(index) == endpoints.getString(index))
    }

    val canonical = List(endpoints.length()) { index ->
      val value = endpoints.getString(index)
      val endpoint = value.trimEnd('/')
      val uri = URI(endpoint)
      require(uri.scheme == "https")
      require(!uri.host.isNullOrBlank())
      require(uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null)
      require(uri.path.isNullOrEmpty())
      require(uri.port == -1 || uri.port in 1..65535)
      endpoint
    }
    require(canonical.distinct().size == canonical.size)

    // The digest is lowercase hex SHA-256 of the signed payload, so envelopes that differ only
    // outside the payload share a digest.
    val digest = MessageDigest.getInstance("SHA-256").digest(payload)
      .joinToString(separator = "") { byte -> "%02x".format(byte) }
    return DiscoveryDocument(
      revision = revision,
      expiresAt = expiresAt,
      endpoints = canonical,
      digest = digest,
      envelope = raw,
    )
  }

  /**
   * The payload bytes of a `{"payload", "signature"}` envelope, both Base64, signed SHA256withRSA
   * with `key`. Relay schedules use the same envelope.
   */
  fun signedPayload(raw: String, key: PublicKey): ByteArray {
    val envelope = JSONObject(raw)
    val payload = Base64.getDecoder().decode(envelope.getString("payload"))
    val verifier = Signature.getInstance("SHA256withRSA")
    verifier.initVerify(key)
    verifier.update(payload)
    // A bad signature fails the require; malformed Base64 also raises IllegalArgumentException,
    // and malformed JSON raises JSONException.
    require(
      verifier.verify(
        Base64.getDecoder().decode(envelope.getString("signature")),
      ),
    ) { "寻址签名无效" }
    return payload
  }

  fun select(
    documents: List<DiscoveryDocument>,
    highest: Long,
    acceptedDigest: String,
  ): DiscoveryDocument {
    val candidates = documents.filter { it.revision >= highest }
    require(candidates.isNotEmpty()) { "无有效寻址配置" }
    val revision = candidates.maxOf { it.revision }
    val winners = candidates.filter { it.revision == revision }
    // Documents that share the top revision must carry identical digests.
    require(winners.map { it.digest }.distinct().size == 1) { "同版本寻址配置冲突" }
    // Only a winner at exactly highest must match acceptedDigest, and an empty acceptedDigest
    // skips the check; with highest=5 and accepted digest d, revision 5 with digest e fails, while
    // revision 6 passes with any digest.
    require(
      revision != highest ||
        acceptedDigest.isEmpty() ||
        winners[0].digest == acceptedDigest,
    ) { "已接受版本内容变化" }
    return winners[0]
  }

  fun txt(value: String): String {
    require(value.length <= MaxTxtBytes)
    // A bare record with the prefix is wrapped in quotes so it parses as one string.
    val compact = if (value.startsWith("DJ1:")) "\"$value\"" else value
    val output = StringBuilder()
    var offset = 0
    // Joins quoted strings and skips whitespace between them, so "\"DJ1:ab\" \"cd\"" yields
    // DJ1:abcd; backslashes and unquoted text are rejected.
    while (offset < compact.length) {
      val character = compact[offset]
      if (character.isWhitespace()) {
        offset += 1
        continue
      }
      require(character == '"')
      offset += 1
      var closed = false
      while (offset < compact.length) {
        val next = compact[offset++]
        if (next == '"') {
          closed = true
          break
        }
        require(next != '\\')
        output.append(next)
      }
      require(closed)
    }
    val text = output.toString()
    // The four-character prefix is dropped and the remainder is decoded as Base64url into UTF-8
    // text.
    require(text.startsWith("DJ1:"))
    return String(
      Base64.getUrlDecoder().decode(text.substring(4)),
      Charsets.UTF_8,
    )
  }
}
