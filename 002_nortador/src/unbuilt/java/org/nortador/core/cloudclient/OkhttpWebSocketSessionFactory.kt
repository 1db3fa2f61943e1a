package org.nortador.core.cloudclient

import okhttp3.OkHttpClient
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Both parameters have defaults, so a no-argument instance uses defaultHttpClient() and a
 * class-named logger.
 */
class OkhttpWebSocketSessionFactory(
    private val httpClient: OkHttpClient = defaultHttpClient(),
    private val log: Logger = LoggerFactory.getLogger(OkhttpWebSocketSessionFactory::class.java)
) : WebSocketSessionFactory {

    override suspend fun webSocketSession(requestBuilder: suspend RequestBuilder.() -> Unit): WebSocketSession {
        return httpClient.webSocketSession(requestBuilder, log)
    }
}
