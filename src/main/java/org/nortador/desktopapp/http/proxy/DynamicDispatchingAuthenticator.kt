/*
 * Implements an OkHttp authenticator that hands each challenge to a delegate chosen by its scheme
 * name, keyed in lowercase. The Builder collects delegates. The constructor copies those that also
 * implement CachingAuthenticator into a second map, which serves preemptive authenticateWithState
 * calls. authenticate answers server challenges through the first challenge whose scheme has a
 * delegate, and it calls the optional credentials-update handler when that delegate returns null
 * or no scheme matches. updateAuthenticator replaces or removes a delegate in both maps at
 * runtime.
 */
package org.nortador.desktopapp.http.proxy

import com.burgstaller.okhttp.digest.CachingAuthenticator
import mu.KotlinLogging
import okhttp3.Authenticator
import okhttp3.Challenge
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import java.util.Locale

class DynamicDispatchingAuthenticator(
    private val authenticatorRegistry: MutableMap<String, Authenticator>,
    private val credentialsUpdateHandler: (() -> Unit)?
) : CachingAuthenticator {
    private val logger = KotlinLogging.logger { }

    // Auxiliary map
    private val cachingRegistry: MutableMap<String, CachingAuthenticator> = mutableMapOf<String, CachingAuthenticator>()

    init {
        authenticatorRegistry.forEach { (scheme, authenticator) ->
            if (authenticator is CachingAuthenticator) {
                cachingRegistry[scheme] = authenticator
            }
        }
        logAuthenticators()
    }

    fun updateAuthenticator(scheme: String, authenticator: Authenticator?) {
        // Uses the same default-locale lowercasing as Builder.with and the lookup in authenticate,
        // so keys match; for example, "Digest" becomes "digest".
        val schemeToCompare = scheme.lowercase(Locale.getDefault())

        // Remove old authenticators
        val old = authenticatorRegistry.remove(schemeToCompare)
        cachingRegistry.remove(schemeToCompare)

        // If new one is defined, register it
        if (authenticator != null) {
            authenticatorRegistry[schemeToCompare] = authenticator
            if (authenticator is CachingAuthenticator) {
                cachingRegistry[schemeToCompare] = authenticator
            }
        }

        logger.debug { "Updated authenticator: scheme = $schemeToCompare, old = $old, new = $authenticator" }
        logAuthenticators()
    }

    private fun isRealChallenges(challenges: Collection<Challenge>): Boolean {
        // True if at least one challenge is not OkHttp's preemptive proxy marker; an empty
        // collection gives false.
        return challenges.any { it.scheme != "OkHttp-Preemptive" }
    }

    override fun authenticate(route: Route?, response: Response): Request? {
        val challenges = response.challenges()
        logger.debug { "Trying to authenticate with route = $route, previous_response = $response" }

        // Execute authentication flow if challenges are not preemptive
        if (isRealChallenges(challenges)) {
            // Challenges are tried in response order, and the first one with a registered delegate
            // decides the result, even a null one. For example, with [Negotiate, Basic] and only
            // "basic" registered, Negotiate is skipped and Basic is used.
            for (challenge in challenges) {
                val scheme = challenge.scheme
                val authenticator = authenticatorRegistry[scheme.lowercase(Locale.getDefault())]
                if (authenticator != null) {
                    val request = authenticator.authenticate(route, response)
                    logger.debug { "Authenticating with scheme = $scheme, route = $route, previous_response = $response, request = $request" }
                    // A null request makes OkHttp stop retrying this response, so the handler is
                    // asked for new credentials first.
                    if (request == null) {
                        logger.debug { "Requesting updated credentials. Error authenticating with scheme = $scheme, route = $route, previous_response = $response." }
                        credentialsUpdateHandler?.invoke()
                    }
                    return request
                } else {
                    logger.debug { "No authenticator found for scheme = $scheme, route = $route, previous_response = $response" }
                }
            }
            // Reached only when no challenge scheme had a delegate.
            logger.debug { "Requesting updated credentials. No authenticator found for any challenge for route = $route, previous_response = $response." }
            // Force request for new credentials
            credentialsUpdateHandler?.invoke()
        }

        // All challenges are preemptive
        if (challenges.isNotEmpty() && !isRealChallenges(challenges)) {
            logger.debug { "Ignoring preemptively authentication: $challenges" }
        }

        return null
    }

    override fun authenticateWithState(route: Route?, request: Request?): Request? {
        // The map keeps insertion order, so delegates are tried in registration order and the
        // first non-null request wins; updateAuthenticator removes and reinserts, so an updated
        // scheme moves to the end.
        for ((scheme, authenticator) in cachingRegistry) {
            logger.debug { "Trying to pre-authenticate with scheme = $scheme, route = $route, request = $request" }
            val authRequest = authenticator.authenticateWithState(route, request)
            if (authRequest != null) {
                logger.debug { "Pre-authenticated with scheme = $scheme, route = $route, request = $request, authRequest = $authRequest" }
                return authRequest
            }
        }
        logger.debug { "No pre-authentication succeeded while trying to pre-authenticate with route = $route, request = $request" }
        return null
    }

    private fun logAuthenticators() {
        logger.debug { "DynamicDispatchingAuthenticator authenticators: ${authenticatorRegistry.map { it.key }.joinToString(", ")}" }
        logger.debug { "DynamicDispatchingAuthenticator cachingAuthenticators: ${cachingRegistry.map { it.key }.joinToString(", ")}" }
    }

    class Builder {
        private val registry = mutableMapOf<String, Authenticator>()
        private var credentialsUpdateHandler: (() -> Unit)? = null

        fun with(scheme: String, authenticator: Authenticator): Builder {
            // Registering the same scheme twice, in any case, keeps the last delegate.
            registry[scheme.lowercase(Locale.getDefault())] = authenticator
            return this
        }

        fun withCredentialsUpdateHandler(
            handler: () -> Unit
        ): Builder {
            credentialsUpdateHandler = handler
            return this
        }

        fun build(): DynamicDispatchingAuthenticator {
            // The handler may be null, in which case authentication failures are only logged.
            return DynamicDispatchingAuthenticator(registry, credentialsUpdateHandler)
        }
    }
}
