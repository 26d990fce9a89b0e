/*
 * Produces the ordered API endpoint list for the launcher. endpoints must run off the main thread
 * and holds the object lock while it works. It configures the relay schedule with the RSA root
 * key, builds one binary discovery runtime on first use and resolves a snapshot. It then primes
 * the DNS layer with the snapshot's endpoints and any remembered addresses, and returns the
 * endpoints in a weighted random order. The shared OkHttpClient uses that DNS, bypasses proxies,
 * times out after three seconds and follows no redirects.
 */
package com.eldetor.app.network

import android.content.Context
import android.os.Looper

import java.net.Proxy
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmStatic

import okhttp3.OkHttpClient

object LauncherDiscovery {
  private const val ROOT_PUBLIC_KEY =
    "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAui/epE1lhU/WqZZLQnjYIdCNF58bv8To4PnqWnQ09PpAmvzsNqb7S0asZQfceZ792FbPxkfJAN7ceJF1vxf9q6IqZimSL+hThLKupIpP95DUbqornVXv8cvmobnTv6n18pAk18ywgRJ1rPgLLtCEJQS6N+uUj1fnRupCPt9AP5Wm59crnbhoahac4vCIilqyulA5JZNQ9+OuQZZT+Yv2KoGcV1MdJJ6zpXauSC5tbZ79MZrlA2Q8F/Jk8V50Jw6ONzXiq/hHA1R+X7CDrjJw/XxhPrLVV/AbHt4n1FwVxfFYAqubrOF6DXqttJ7RpDvttQ8fkFbl670CobCmnQLnPUclYIFOA99egRjQJuNTGsW6NCJb5BJpWROdk0+bZ6uW4hVB+d35bUD4JBgsvHmEX8ZkAHkurn9UxBlAea8tuPVZiTePwOj+PWQj6Bfo+GVfO/bpBbjGK/hVZgPZZjy9QWBzMyVpSZZRbuksfFLY415AN8I7b6C/KnXen8BpTIu1AgMBAAE="
  private const val DISCOVERY_PUBLIC_KEY = "NqIyKvq+Ege/3P0/tqVK5nFjziw77wbdQS9VEteoOsk="
  private const val DISCOVERY_DOMAINS = "_discovery.discovery-one.example,_discovery.discovery-two.example"

  private val doh = DohResolver()
  private val apiDns = StartupApiDns(doh)
  /**
   * With redirects off, a response cannot move a request to a host the DNS layer was not prepared
   * for.
   */
  private val client: OkHttpClient = OkHttpClient.Builder()
    .proxy(Proxy.NO_PROXY)
    .dns(apiDns)
    .connectTimeout(3, TimeUnit.SECONDS)
    .readTimeout(3, TimeUnit.SECONDS)
    .followRedirects(false)
    .followSslRedirects(false)
    .build()
  /**
   * Created on the first endpoints call and reused afterwards, guarded by the same lock.
   */
  private var binaryRuntime: DiscoveryBinaryRuntime? = null

  @JvmStatic
  @Throws(
    TransportPolicyChangedException::class,
    NoSuchAlgorithmException::class,
    InvalidKeySpecException::class,
  )
  fun endpoints(context: Context, force: Boolean): Array<String> {
    // The main looper thread is refused so that network work never blocks it; threads without a
    // looper pass.
    if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
      throw TransportPolicyChangedException()
    }
    return synchronized(this) {
      check(DISCOVERY_PUBLIC_KEY.isNotBlank()) { "缺少新版发现公钥" }
      // The root key is parsed from X.509 DER on every call.
      val key = KeyFactory.getInstance("RSA").generatePublic(
        X509EncodedKeySpec(Base64.getDecoder().decode(ROOT_PUBLIC_KEY)),
      )
      RelayScheduleRuntime.configure(context, key)
      // The context from the first call is the one the runtime keeps.
      val runtime = binaryRuntime ?: DiscoveryBinaryRuntime(
        context = context,
        key = Base64.getDecoder().decode(DISCOVERY_PUBLIC_KEY),
        names = DISCOVERY_DOMAINS.split(','),
        doh = doh,
      ).also { binaryRuntime = it }
      val snapshot = runtime.resolve(force)
      apiDns.prepare(
        snapshot.document.endpoints,
        if (force) {
          emptyMap()
        } else {
          runtime.addresses(snapshot.digest)
        },
        force,
        snapshot.digest,
      ) { endpoint, addresses ->
        runtime.rememberAddress(snapshot.digest, endpoint, addresses)
      }
      // A fresh SecureRandom supplies each index in [0, exclusiveBound) for the weighted ordering.
      EndpointBalance.order(
        snapshot.document.endpoints,
        "",
        weights = RelayScheduleRuntime.weights(snapshot.document.endpoints),
      ) { exclusiveBound ->
        SecureRandom().nextInt(exclusiveBound)
      }.toTypedArray()
    }
  }

  @JvmStatic
  fun acceptSchedule(header: String?) {
    // Passes the header, which may be null, straight to the relay schedule.
    RelayScheduleRuntime.offer(header)
  }

  @JvmStatic
  fun client(): OkHttpClient = client
}
