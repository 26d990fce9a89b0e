/*
 * Defines the failures raised by discovery and transport. All of them extend IOException, so
 * callers and OkHttp paths that catch IOException receive them too.
 */
package com.eldetor.app.network

import java.io.IOException

/**
 * A route or its certificate failed the signed transport policy. `code` names the rule.
 */
class TransportSecurityException(val code: String, val originId: String, val revision: Long) :
    IOException("$code origin=$originId revision=$revision")

class TransportConfigurationException : IOException("configuration rejected")

/**
 * The runtime tests expect this from a forced resolve when the servers are down or only an older
 * revision is published.
 */
class ServiceDiscoveryUnavailableException : IOException("no valid discovery record")

class TransportPolicyChangedException : IOException("discovery refused on this thread")
