/*
 * Builds signed discovery data for the network tests and runs the local servers they talk to. An
 * Ed25519 key, new on each run, signs binary policies, full bodies and TXT records, and an RSA key
 * signs JSON envelopes. A test calls configuration to get a record and a body, and
 * StandIns.publish puts them on the DoH and HTTPS origin servers. StandIns sets the trust store
 * and DoH system properties in its init block, so it must be initialised before the code under
 * test reads them.
 */
package com.eldetor.app.network

import com.google.crypto.tink.subtle.Ed25519Sign
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject

/**
 * Test keys, the binary policy encoder and, under Robolectric, the two stand-in servers.
 */
object Fixtures {
    private val ed25519 = Ed25519Sign.KeyPair.newKeyPair()
    val publicKey: ByteArray = ed25519.publicKey
    val rsa = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()!!

    fun now() = System.currentTimeMillis() / 1000

    fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    fun hex(bytes: ByteArray) = sha256(bytes).joinToString("") { "%02x".format(it) }

    class Endpoint(val host: String, val port: Int, val pin: ByteArray) {
        val url get() = "https://$host:$port"
    }

    /**
     * Little-endian base-128: seven bits per byte, with the high bit set on every byte but the
     * last. For 300, 300 and 127 gives 44, plus 128 writes 172; then 300 ushr 7 gives 2, written
     * last. Callers pass non-negative values.
     */
    private fun varint(out: ByteArrayOutputStream, value: Long) {
        var rest = value
        while (rest >= 128) {
            out.write((rest and 127 or 128).toInt())
            rest = rest ushr 7
        }
        out.write(rest.toInt())
    }

    /** Encodes a binary policy whose owned origins are all bootstrap endpoints. */
    fun policy(revision: Long, endpoints: List<Endpoint>, issued: Long = now() - 10, lifetime: Long = 3600, enforce: Boolean = true): ByteArray {
        val inner = ByteArrayOutputStream()
        val tail = ByteArrayOutputStream()
        fun varints(vararg values: Long) = values.forEach { varint(inner, it) }
        fun text(value: String) = value.toByteArray().let { varints(it.size.toLong()); inner.write(it) }
        varints(2, revision, issued, lifetime, if (enforce) 1 else 0, endpoints.size.toLong())
        endpoints.forEachIndexed { index, endpoint ->
            varints(1)
            text("origin-$index")
            // An IP literal is written as its raw address bytes after a 4; a name is written as
            // length-prefixed UTF-8 text after a 0.
            if (DohResolver.literal(endpoint.host) != null) {
                varints(4)
                inner.write(InetAddress.getByName(endpoint.host).address)
            } else {
                varints(0)
                text(endpoint.host)
            }
            // Port, owned flags, certificate valid to expiry, purpose api, one current pin whose
            // bytes go to the tail, valid for the whole lifetime.
            varints(endpoint.port.toLong(), 0, 2 * lifetime, 1, 0, 1, 0)
            // Pin bytes go to tail with no length of their own, in endpoint order.
            tail.write(endpoint.pin)
            varints(0, 2 * lifetime)
        }
        varints(endpoints.size.toLong())
        endpoints.indices.forEach { varints(it.toLong()) }
        val outer = ByteArrayOutputStream()
        // Only inner is length-prefixed, and the tail's pins follow it. For a 300-byte inner, the
        // result is two length bytes, the 300 bytes, then each 32-byte SHA-256 pin.
        varint(outer, inner.size().toLong())
        return outer.toByteArray() + inner.toByteArray() + tail.toByteArray()
    }

    /**
     * The context prefix is signed with the message but never written out, so a verifier must
     * prepend the same prefix. The body and the TXT record use different prefixes.
     */
    private fun sign(prefix: String, message: ByteArray) = Ed25519Sign(ed25519.privateKey).sign(prefix.toByteArray() + message)

    /**
     * DCF1, then the 64-byte Ed25519 signature, then the policy.
     */
    fun body(full: ByteArray): ByteArray = "DCF1".toByteArray() + sign("eldetor-full-configuration-v1\n", full) + full

    /** The quoted TXT record of a bootstrap policy naming `body`. */
    fun record(bootstrap: ByteArray, body: ByteArray): String {
        // The signature covers the body's SHA-256 followed by the bootstrap policy. The record
        // then holds signature, hash and policy as unpadded URL-safe Base64 after DB1:, in double
        // quotes like TXT data.
        val signed = sha256(body) + bootstrap
        return "\"DB1:" + Base64.getUrlEncoder().withoutPadding()
            .encodeToString(sign("eldetor-discovery-bootstrap-v1\n", signed) + signed) + "\""
    }

    /** A TXT record bootstrapping the first `bootstrapped` endpoints, and the full body. */
    fun configuration(revision: Long, endpoints: List<Endpoint>, bootstrapped: Int = 1, issued: Long = now() - 10, lifetime: Long = 3600): Pair<String, ByteArray> {
        val body = body(policy(revision, endpoints, issued, lifetime))
        return record(policy(revision, endpoints.take(bootstrapped), issued, lifetime), body) to body
    }

    /** A JSON envelope `{"payload", "signature"}` signed SHA256withRSA, as DiscoveryPolicy reads. */
    fun envelope(payload: JSONObject, key: java.security.PrivateKey = rsa.private): String {
        val bytes = payload.toString().toByteArray()
        val signature = Signature.getInstance("SHA256withRSA").apply { initSign(key); update(bytes) }.sign()
        return JSONObject().put("payload", Base64.getEncoder().encodeToString(bytes))
            .put("signature", Base64.getEncoder().encodeToString(signature)).toString()
    }
}

/**
 * The DoH and configuration origin stand-ins, with their CA in the trust store and the DoH
 * setting pointed at them. Only Robolectric tests use it, so one class loader holds it.
 */
object StandIns {
    private val ca = HeldCertificate.Builder().certificateAuthority(0).commonName("Eldetor Test CA").build()
    /**
     * Both the name and the loopback address are SANs, so hostname checks pass whether a test
     * reaches the origin through relay or through direct.
     */
    private val certificate = HeldCertificate.Builder().signedBy(ca).commonName("relay")
        .addSubjectAlternativeName("relay.eldetor.test").addSubjectAlternativeName("127.0.0.1").build()
    val pin = Fixtures.sha256(certificate.certificate.publicKey.encoded)
    val tls = HandshakeCertificates.Builder().heldCertificate(certificate, ca.certificate).build()
    val doh = DohStandIn()
    val dohServer = server(doh, https = false)
    val origin = ConfigurationOriginStandIn()
    val originServer = server(origin)

    fun server(dispatcher: Dispatcher, https: Boolean = true) = MockWebServer().apply {
        if (https) useHttps(tls.sslSocketFactory(), false)
        this.dispatcher = dispatcher
        start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /**
     * Runs after the property initialisers above, so dohServer is already listening when its URL
     * is read. The JVM builds its default SSLContext from these trust store properties on first
     * use. Any TLS client created before StandIns loads keeps the old trust store.
     */
    init {
        val file = File.createTempFile("eldetor-trust", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("ca", ca.certificate)
            file.outputStream().use { store(it, "changeit".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("eldetor.doh.servers", dohServer.url("/dns-query").toString())
        // This record lasts for the whole run, as do the names tests add, so any test can resolve
        // relay.
        doh.records["relay.eldetor.test"] = listOf(DohStandIn.Record("A", "127.0.0.1", 60))
    }

    /** The endpoint behind the origin stand-in, by name or by address. */
    fun relay(pin: ByteArray = this.pin) = Fixtures.Endpoint("relay.eldetor.test", originServer.port, pin)
    fun direct(pin: ByteArray = this.pin) = Fixtures.Endpoint("127.0.0.1", originServer.port, pin)

    /** Publishes a configuration on both stand-ins under `name`. */
    fun publish(name: String, configuration: Pair<String, ByteArray>) {
        // The TXT record under name is replaced, but serve adds the body alongside older ones, so
        // earlier bodies stay fetchable by their hash.
        doh.records[name] = listOf(DohStandIn.Record("TXT", configuration.first))
        origin.serve(configuration.second)
    }
}
