package org.nortador.diagnostics.network

import io.ktor.client.HttpClient

/** Gives checkers an HTTP client (set up by the app, e.g. proxy-aware) whose timeouts are [timeoutMs]. */
interface HttpClientBuilder {
    fun getClient(timeoutMs: Long): HttpClient
}
