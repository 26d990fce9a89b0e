/*
 * Decodes a length-checked binary discovery record into a transport-security JSON document and the
 * policy parsed from it. The outer Reader holds a length-prefixed body followed by a tail of raw
 * fixed-width bytes. The body's reader drives the decoding, and it pulls 16-byte ids and 32-byte
 * pin hashes from that tail in the order the body refers to them. Every field is checked as it is
 * read, so bad input throws from require or error rather than returning a partial result. The
 * assembled JSON must also pass TransportPolicy.parse, and every bootstrap origin must resolve to
 * an origin with the api purpose.
 */
package com.eldetor.app.network

import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.Base64
import okhttp3.HttpUrl
import org.json.JSONArray
import org.json.JSONObject

internal object DiscoveryBinaryPolicy {
    /**
     * Upper bound for decoded times: decodeTime keeps each result between 0 and this value.
     */
    private const val MAX = 9007199254740991L

    fun decode(raw: ByteArray): DiscoveryBinaryDocument {
        require(raw.size in 1..32768)
        val outer = Reader(raw)
        // Both readers must end exactly on their last byte (see the end calls below), so the body
        // and the raw tail cannot carry unused bytes.
        val reader = Reader(outer.take(outer.count(32768)))
        require(reader.varint() == 2L)
        val revision = reader.varint()
        val issuedAt = reader.varint()
        val delta = reader.varint()
        require(revision in 1L until (1L shl 53))
        // Leaves room for the largest allowed validity window below 2^53.
        require(issuedAt in 1L until (1L shl 53) - 604800)
        require(delta in 1..604800)
        val expiresAt = issuedAt + delta
        // count(1) allows only 0 or 1, so any other mode value is rejected before the list lookup.
        val mode = listOf("off", "enforce")[reader.count(1)]
        val origins = JSONArray()
        repeat(reader.count(32)) {
            val id = when (reader.varint()) {
                // Type 0 turns 16 tail bytes into 32 lowercase hex characters, and type 1 text may
                // not have that exact form, so the two id types cannot produce the same id.
                0L -> outer.take(16).joinToString("") { "%02x".format(it) }
                1L -> reader.text(64).also { require(!Regex("[0-9a-f]{32}").matches(it)) }
                else -> error("id type")
            }
            val type = reader.varint()
            val host = when (type) {
                0L -> reader.text(254 - 1)
                4L -> InetAddress.getByAddress(reader.take(4)).hostAddress
                6L -> InetAddress.getByAddress(reader.take(16)).hostAddress
                else -> error("host type")
            }
            val port = reader.count(65535).also { require(it > 0) }
            // A name host must be something DohResolver.literal returns null for, so literal
            // addresses arrive only through types 4 and 6.
            if (type == 0L) require(DohResolver.literal(host) == null)
            val origin = HttpUrl.Builder().scheme("https").host(host).port(port).build()
                .toString().trimEnd('/')
            // Bit 0 marks a cdn origin and bit 1 sets certificate_automatic.
            val flags = reader.count(3)
            val certificate = decodeTime(reader, issuedAt)
            val purposes = JSONArray()
            repeat(reader.count(4)) {
                purposes.put(listOf("api", "playback_resolve", "update", "media")[reader.count(3)])
            }
            val pins = JSONArray()
            repeat(reader.count(2)) {
                pins.put(
                    JSONObject().put("role", listOf("current", "backup")[reader.count(1)])
                        .put("spki", "sha256/" + Base64.getEncoder().encodeToString(outer.take(32)))
                        .put("not_before", decodeTime(reader, issuedAt))
                        .put("not_after", decodeTime(reader, issuedAt)),
                )
            }
            // In enforce mode an owned_direct origin needs a certificate expiry of 0 or one no
            // earlier than expiresAt, and at least one pin whose window covers all of
            // issuedAt..expiresAt.
            if (mode == "enforce" && (flags and 1) == 0) {
                require(certificate == 0L || certificate >= expiresAt)
                require((0 until pins.length()).any {
                    val pin = pins.getJSONObject(it)
                    pin.getLong("not_before") <= issuedAt && pin.getLong("not_after") >= expiresAt
                })
            }
            origins.put(
                JSONObject().put("id", id).put("origin", origin)
                    .put("kind", if ((flags and 1) == 1) "cdn" else "owned_direct")
                    .put("purposes", purposes).put("pins", pins)
                    .put("certificate_expires", certificate)
                    .put("certificate_automatic", (flags and 2) != 0),
            )
        }
        // Each bootstrap entry is an index into the origins decoded above. There must be at least
        // one entry, and none may repeat.
        val bootstrap = List(reader.count(DiscoveryPolicy.MAX_ENDPOINTS)) {
            val index = reader.count(31)
            require(index < origins.length())
            origins.getJSONObject(index).getString("origin")
        }
        require(bootstrap.isNotEmpty() && bootstrap.distinct().size == bootstrap.size)
        reader.end()
        outer.end()
        val document = JSONObject().put("issued_at", issuedAt).put("expires_at", expiresAt)
            .put("revision", revision).put(
                "transport_security",
                JSONObject().put("schema", 1).put("mode", mode).put("origins", origins),
            )
        // The !! throws if parse returns null.
        val policy = TransportPolicy.parse(document)!!
        require(bootstrap.all { origin -> policy.origins.any { it.origin == origin && "api" in it.purposes } })
        return DiscoveryBinaryDocument(issuedAt, policy, bootstrap, document)
    }

    private class Reader(val bytes: ByteArray) {
        var pos = 0

        fun take(n: Int): ByteArray {
            require(n in 0..bytes.size - pos)
            return bytes.copyOfRange(pos, pos + n).also { pos += n }
        }

        /**
         * Little-endian base-128 with at most 8 bytes. For example, 0xAC 0x02 gives 44 + (2 shl 7)
         * = 300. The eighth byte is limited to 31, and a trailing zero byte after the first is
         * rejected, so a padded encoding such as 0x80 0x00 fails.
         */
        fun varint(): Long {
            var out = 0L
            repeat(8) { index ->
                val byte = take(1)[0].toInt() and 255
                require(index < 7 || byte <= 31)
                out = out or ((byte and 127).toLong() shl (index * 7))
                if ((byte and 128) == 0) {
                    require(index == 0 || byte != 0)
                    return out
                }
            }
            error("varint overflow")
        }

        fun count(max: Int): Int = varint().also { require(it <= max) }.toInt()
        /**
         * Zigzag decoding: 0 gives 0, 1 gives -1, 2 gives 1, and 3 gives -2.
         */
        fun delta(): Long = varint().let { (it ushr 1) xor (-(it and 1)) }
        /**
         * A length prefix of up to max bytes, then strict UTF-8 that throws on malformed input.
         */
        fun text(max: Int): String = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(take(count(max)))).toString()
        fun end() = require(pos == bytes.size)
    }

    private fun decodeTime(reader: Reader, base: Long): Long {
        val delta = reader.delta()
        // With base 1000, a delta of -1000 gives 0 and is allowed, while -1001 is rejected.
        require(delta >= -base && delta <= MAX - base)
        return base + delta
    }
}
