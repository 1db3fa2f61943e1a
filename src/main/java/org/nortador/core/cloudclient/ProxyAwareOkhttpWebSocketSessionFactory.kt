package org.nortador.core.cloudclient

import okhttp3.OkHttpClient
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Gives the OkHttp client to use for the next connection, set up for the proxy found at that time.
 */
fun interface ProxyAwareHttpClientBuilder {
    fun getClient(): OkHttpClient
}

/**
 * Asks [httpClientBuilder] for a client on every connection attempt, so a reconnect follows
 * proxy changes.
 */
class ProxyAwareOkhttpWebSocketSessionFactory(
    private val httpClientBuilder: ProxyAwareHttpClientBuilder,
    private val log: Logger = LoggerFactory.getLogger(ProxyAwareOkhttpWebSocketSessionFactory::class.java)
) : WebSocketSessionFactory {

    override suspend fun webSocketSession(requestBuilder: suspend RequestBuilder.() -> Unit): WebSocketSession =
        httpClientBuilder.getClient().webSocketSession(requestBuilder, log)
}
